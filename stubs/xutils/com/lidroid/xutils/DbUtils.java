// Stands in for xUtils 2's DbUtils, which no registry serves: keeps an entity class's non-static,
// non-@Transient fields (int, long, boolean, float, double, String) in a SQLite table named by
// @Table, created on first use with "id" INTEGER PRIMARY KEY AUTOINCREMENT. Values are always bound
// as parameters; column names come from the fields.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {
	private static final String DB_NAME = "launcher3d.db";
	private static final Map<String, DbUtils> opened = new HashMap<>();
	private final SQLiteDatabase db;
	private final Set<Class<?>> created = new HashSet<>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance per database file, reopened if it was closed. */
	public static synchronized DbUtils create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getPath();
		DbUtils utils = opened.get(path);
		if (utils == null || !utils.db.isOpen()) {
			utils = new DbUtils(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			opened.put(path, utils);
		}
		return utils;
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> rows = query((Class<T>) selector.getEntityType(), selector.getWhere(), selector.getArgs(), "1");
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> List<T> findAll(Class<T> type) throws DbException {
		return query(type, null, null, null);
	}

	/** Writes every column of the row with the entity's id. */
	public void update(Object entity) throws DbException {
		try {
			db.update(table(entity.getClass()), values(entity), "\"id\" = ?", new String[]{idField(entity.getClass()).get(entity).toString()});
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** Inserts the entity as a new row and writes the row's new id into its id field. */
	public boolean saveBindingId(Object entity) throws DbException {
		try {
			long id = db.insertOrThrow(table(entity.getClass()), null, values(entity));
			Field f = idField(entity.getClass());
			if (f.getType() == long.class) f.setLong(entity, id); else f.setInt(entity, (int) id);
			return true;
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** Deletes the row with the entity's id. */
	public void delete(Object entity) throws DbException {
		try {
			db.delete(table(entity.getClass()), "\"id\" = ?", new String[]{idField(entity.getClass()).get(entity).toString()});
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private <T> List<T> query(Class<T> type, String where, String[] args, String limit) throws DbException {
		List<T> rows = new ArrayList<>();
		// Rows always come back ordered by id, unlike xUtils, where order follows only a
		// Selector's orderBy.
		try (Cursor c = db.query(table(type), null, where, args, null, null, "\"id\"", limit)) {
			while (c.moveToNext()) {
				T row = type.getDeclaredConstructor().newInstance();
				for (Field f : columns(type)) {
					int i = c.getColumnIndex(f.getName());
					if (i < 0 || c.isNull(i)) continue;
					Class<?> t = f.getType();
					f.set(row, t == int.class ? (Object) c.getInt(i) : t == long.class ? (Object) c.getLong(i)
							: t == boolean.class ? (Object) (c.getInt(i) != 0) : t == float.class ? (Object) c.getFloat(i)
							: t == double.class ? (Object) c.getDouble(i) : c.getString(i));
				}
				rows.add(row);
			}
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException(e);
		}
		return rows;
	}

	/** The table name, creating the table the first time this instance sees the class. */
	private synchronized String table(Class<?> type) throws DbException {
		Table t = type.getAnnotation(Table.class);
		String name = t != null ? t.name() : type.getSimpleName();
		if (created.add(type)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(name)
					.append("\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(type)) {
				if (!f.getName().equals("id")) sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f));
			}
			try {
				db.execSQL(sql.append(')').toString());
			} catch (SQLException e) {
				created.remove(type);
				throw new DbException(e);
			}
		}
		return name;
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		// Only fields declared on the class itself are stored, unlike xUtils, which also collects
		// its superclasses' fields.
		for (Field f : type.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Transient.class)) continue;
			f.setAccessible(true);
			fields.add(f);
		}
		return fields;
	}

	private static String sqlType(Field f) throws DbException {
		Class<?> t = f.getType();
		// Only these six field types are accepted, and any other throws, unlike xUtils, whose
		// column converters also handle boxed numbers, Date and byte[] among others.
		if (t == int.class || t == long.class || t == boolean.class) return "INTEGER";
		if (t == float.class || t == double.class) return "REAL";
		if (t == String.class) return "TEXT";
		throw new DbException("unsupported field type: " + f);
	}

	private static Field idField(Class<?> type) throws DbException {
		try {
			// Only a field named id is used here, unlike xUtils, which first looks for an @Id
			// field and then falls back to _id.
			Field f = type.getDeclaredField("id");
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new DbException(e);
		}
	}

	/** Every column but id, which the table assigns. */
	private static ContentValues values(Object entity) throws DbException, IllegalAccessException {
		ContentValues cv = new ContentValues();
		for (Field f : columns(entity.getClass())) {
			if (f.getName().equals("id")) continue;
			Object v = f.get(entity);
			if (v == null) cv.putNull(f.getName());
			else if (v instanceof Boolean) cv.put(f.getName(), (Boolean) v ? 1 : 0);
			else if (v instanceof Integer) cv.put(f.getName(), (Integer) v);
			else if (v instanceof Long) cv.put(f.getName(), (Long) v);
			else if (v instanceof Float) cv.put(f.getName(), (Float) v);
			else if (v instanceof Double) cv.put(f.getName(), (Double) v);
			else cv.put(f.getName(), (String) v);
		}
		return cv;
	}
}
