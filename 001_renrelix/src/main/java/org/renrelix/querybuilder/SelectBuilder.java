package org.renrelix.querybuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a SELECT statement. A column or table given again is not repeated; the conditions are
 * joined by AND in the order given.
 */
public class SelectBuilder {
	private final Set<String> columns = new LinkedHashSet<String>();
	private final Set<String> tables = new LinkedHashSet<String>();
	private final List<String> conditions = new ArrayList<String>();

	public SelectBuilder select(String column) {
		columns.add(column);
		return this;
	}

	public SelectBuilder from(String table) {
		tables.add(table);
		return this;
	}

	/**
	 * The conditions that follow, through and(), go to the WHERE clause.
	 */
	public SelectBuilder where() {
		return this;
	}

	public SelectBuilder and(String condition) {
		conditions.add(condition);
		return this;
	}

	public String toSql() {
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns))
				.append(" FROM ").append(String.join(", ", tables));
		if (!conditions.isEmpty())
			sql.append(" WHERE ").append(String.join(" AND ", conditions));
		return sql.toString();
	}
}
