// Stands in for xUtils 2's Selector (part of its DbUtils, which no registry serves): an entity class
// and "column op ?" conditions joined by AND, with the values kept apart as bound parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
	private final Class<?> entityType;
	private final StringBuilder where = new StringBuilder();
	private final List<String> args = new ArrayList<>();

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		// Only plain comparisons pass, unlike xUtils, whose Selector also takes LIKE, IN and
		// BETWEEN.
		if (!column.matches("\\w+") || !op.matches("=|!=|<>|<|<=|>|>=")) {
			throw new IllegalArgumentException(column + " " + op);
		}
		if (where.length() > 0) where.append(" AND ");
		where.append('"').append(column).append("\" ").append(op).append(" ?");
		args.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
		return this;
	}

	public Selector and(String column, String op, Object value) {
		return where(column, op, value);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The WHERE clause without the keyword, or null when there is no condition. */
	public String getWhere() {
		return where.length() == 0 ? null : where.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[0]);
	}
}
