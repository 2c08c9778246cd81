/*
 * Stand-in for ActiveAndroid (a small replacement over Android's SQLite): a model class's table,
 * read from its @Table/@Column annotations, made with an
 * "Id" key the first time it is used; moves field values to and from rows.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

	private final String name;
	private final Class<? extends Model> type;
	private final List<Field> fields = new ArrayList<Field>();
	private final List<String> columns = new ArrayList<String>();

	private TableInfo(Class<? extends Model> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		name = table != null ? table.name() : type.getSimpleName();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				if (column != null) {
					f.setAccessible(true);
					fields.add(f);
					columns.add(column.name());
				}
			}
		}
	}

	static synchronized void forget() {
		TABLES.clear();
	}

	/** The table of this model class, created in the database when first asked for. */
	public static synchronized TableInfo of(Class<? extends Model> type) {
		TableInfo info = TABLES.get(type);
		if (info == null) {
			info = new TableInfo(type);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + info.name
					+ "\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (int i = 0; i < info.fields.size(); i++) {
				sql.append(", \"").append(info.columns.get(i)).append("\" ")
						.append(sqlType(info.fields.get(i).getType()));
			}
			ActiveAndroid.getDatabase().execSQL(sql.append(")").toString());
			TABLES.put(type, info);
		}
		return info;
	}

	public String name() {
		return name;
	}

	public static SQLiteDatabase db() {
		return ActiveAndroid.getDatabase();
	}

	private static String sqlType(Class<?> t) {
		if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
			return "REAL";
		}
		if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class) {
			return "INTEGER";
		}
		return "TEXT";
	}

	ContentValues values(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < fields.size(); i++) {
				Object v = fields.get(i).get(model);
				String col = columns.get(i);
				if (v == null) {
					values.putNull(col);
				} else if (v instanceof Boolean) {
					values.put(col, (Boolean) v ? 1 : 0);
				} else if (v instanceof Float || v instanceof Double) {
					values.put(col, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					values.put(col, ((Number) v).longValue());
				} else {
					// Every other value is stored as its toString text, unlike ActiveAndroid,
					// which stores a Model field as its id and a Date as a number through its
					// serializer.
					values.put(col, v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** The models of the cursor's rows. */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> load(Cursor cursor) {
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				// Always a new instance, unlike ActiveAndroid, which gives back the cached object
				// for an id it has already loaded.
				T model = (T) type.getDeclaredConstructor().newInstance();
				model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
				for (int i = 0; i < fields.size(); i++) {
					int col = cursor.getColumnIndex(columns.get(i));
					if (col >= 0 && !cursor.isNull(col)) {
						fields.get(i).set(model, read(cursor, col, fields.get(i).getType()));
					}
				}
				list.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private static Object read(Cursor c, int col, Class<?> t) {
		if (t == int.class || t == Integer.class) {
			return c.getInt(col);
		} else if (t == long.class || t == Long.class) {
			return c.getLong(col);
		} else if (t == short.class || t == Short.class) {
			return c.getShort(col);
		} else if (t == byte.class || t == Byte.class) {
			return (byte) c.getInt(col);
		} else if (t == boolean.class || t == Boolean.class) {
			return c.getInt(col) != 0;
		} else if (t == float.class || t == Float.class) {
			return c.getFloat(col);
		} else if (t == double.class || t == Double.class) {
			return c.getDouble(col);
		}
		// Any other field type is read back as text, unlike ActiveAndroid, which turns the text
		// into an enum or loads a Model by its id.
		return c.getString(col);
	}
}
