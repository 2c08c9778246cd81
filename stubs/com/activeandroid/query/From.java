/*
 * Stand-in for ActiveAndroid (a small replacement over Android's SQLite): a query on one model's
 * table; the where clause takes its values as SQL parameters ("?").
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public class From {
	private final Class<? extends Model> type;
	private String where;
	private String[] args = new String[0];
	private String orderBy;

	From(Class<? extends Model> type) {
		this.type = type;
	}

	public From where(String clause, Object... values) {
		where = clause;
		args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			args[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
		}
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public <T extends Model> List<T> execute() {
		return query(null);
	}

	public <T extends Model> T executeSingle() {
		List<T> list = query("1");
		return list.isEmpty() ? null : list.get(0);
	}

	private <T extends Model> List<T> query(String limit) {
		TableInfo table = TableInfo.of(type);
		StringBuilder sql = new StringBuilder("SELECT * FROM \"" + table.name() + "\"");
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}
		return table.load(TableInfo.db().rawQuery(sql.toString(), args));
	}
}
