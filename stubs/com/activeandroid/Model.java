/*
 * Stand-in for ActiveAndroid (a small replacement over Android's SQLite): a row of its class's
 * table (see {@link TableInfo}); save() inserts it or updates it by its id, delete() removes it.
 */
package com.activeandroid;

public abstract class Model {
	private Long mId;

	void setId(Long id) {
		mId = id;
	}

	public final Long save() {
		TableInfo table = TableInfo.of(getClass());
		if (mId == null) {
			// Uses insertOrThrow, unlike ActiveAndroid's save, which calls insert and gets -1 on
			// failure.
			mId = TableInfo.db().insertOrThrow("\"" + table.name() + "\"", null, table.values(this));
		} else {
			TableInfo.db().update("\"" + table.name() + "\"", table.values(this), "Id = ?",
					new String[] { String.valueOf(mId) });
		}
		return mId;
	}

	public final void delete() {
		if (mId != null) {
			TableInfo.db().delete("\"" + TableInfo.of(getClass()).name() + "\"", "Id = ?",
					new String[] { String.valueOf(mId) });
			mId = null;
		}
	}
}
