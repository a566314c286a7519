/*
 * Dialects differ here only in the character that quotes identifiers.
 */
package com.daltetra.dip.sql.queries;

/** How a database writes its SQL: here, how identifiers are quoted. */
public enum SQLDialect {
    POSTGRESQL("\""),
    MYSQL("`");

    private final String quote;

    SQLDialect(String quote) {
        this.quote = quote;
    }

    /** Quotes each dot-separated part, so that schema.table stays two names. */
    public String quoteIdentifier(String name) {
        StringBuilder sb = new StringBuilder();
        // The dot is escaped because split takes a regular expression.
        for (String part : name.split("\\.")) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            // A quote inside a name is doubled: in MYSQL, a`b.c becomes `a``b`.`c`.
            sb.append(quote).append(part.replace(quote, quote + quote)).append(quote);
        }
        return sb.toString();
    }
}
