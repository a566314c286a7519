/*
 * SQL fragments are lambdas that render only when given a dialect, so one expression can be
 * written for several databases.
 */
package com.daltetra.dip.sql.queries;

/** A piece of SQL, written in a dialect. */
public interface ExpressionBuilder {
    String toSQL(SQLDialect dialect);

    class ExpressionBuilderFactory {
        public ExpressionBuilder cst(int value) {
            return dialect -> Integer.toString(value);
        }

        public ExpressionBuilder column(String name) {
            return dialect -> dialect.quoteIdentifier(name);
        }

        /** name = ?, for a value bound as a JDBC parameter. */
        public ExpressionBuilder eqParam(String column) {
            // Only the column is quoted; the value stays out of the SQL text.
            return dialect -> dialect.quoteIdentifier(column) + " = ?";
        }
    }
}
