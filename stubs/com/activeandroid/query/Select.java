/*
 * Stand-in for ActiveAndroid (a small replacement over Android's SQLite): the start of a query,
 * new Select().from(cls)…
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
	public From from(Class<? extends Model> table) {
		return new From(table);
	}
}
