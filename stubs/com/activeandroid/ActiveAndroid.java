/*
 * Stand-in for ActiveAndroid (a small replacement over Android's SQLite): opens the app's
 * database "ActiveAndroid.db"; each model's table is created there on first use.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
	private static SQLiteOpenHelper helper;

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		if (helper != null) {
			helper.close();
		}
		TableInfo.forget();
		helper = new SQLiteOpenHelper(context.getApplicationContext(), "ActiveAndroid.db", null, 1) {
			// Unlike ActiveAndroid, which creates the models' tables here, this stub leaves
			// onCreate empty.
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	static synchronized SQLiteDatabase getDatabase() {
		if (helper == null) {
			throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
		}
		return helper.getWritableDatabase();
	}
}
