/*
 * Collects select expressions, a table and conditions, and renders them into one SELECT string
 * only when toSQL gets a dialect.
 */
package com.daltetra.dip.sql.queries;

import java.util.ArrayList;
import java.util.List;

/** SELECT expressions [FROM table] [WHERE conditions joined by AND]. */
public class SelectQueryBuilder {
    private final List<ExpressionBuilder> selected = new ArrayList<>();
    private final List<ExpressionBuilder> conditions = new ArrayList<>();
    private String table;

    public SelectQueryBuilder select(ExpressionBuilder expr) {
        selected.add(expr);
        return this;
    }

    public SelectQueryBuilder from(String table) {
        this.table = table;
        return this;
    }

    public SelectQueryBuilder where(ExpressionBuilder condition) {
        conditions.add(condition);
        return this;
    }

    /**
     * Example in POSTGRESQL: select(column("a")).from("s.t").where(eqParam("id")) gives SELECT "a"
     * FROM "s"."t" WHERE "id" = ?.
     */
    public String toSQL(SQLDialect dialect) {
        List<String> parts = new ArrayList<>();
        selected.forEach(e -> parts.add(e.toSQL(dialect)));
        StringBuilder sb = new StringBuilder("SELECT ").append(String.join(", ", parts));
        // With no table the query has no FROM clause, as in SELECT 1.
        if (table != null) {
            sb.append(" FROM ").append(dialect.quoteIdentifier(table));
        }
        List<String> where = new ArrayList<>();
        conditions.forEach(e -> where.add(e.toSQL(dialect)));
        // Conditions keep the order in which they were added and are only joined by AND.
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(String.join(" AND ", where));
        }
        return sb.toString();
    }
}
