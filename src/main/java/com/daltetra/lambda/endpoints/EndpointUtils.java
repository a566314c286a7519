/*
 * Turns a text cell into a Long, Double or Boolean according to its java.sql.Types code, and keeps
 * other types as text; empty text of a numeric or boolean type becomes null.
 */
package com.daltetra.lambda.endpoints;

import java.sql.Types;

public class EndpointUtils {
    /**
     * Converts a table cell to the Java value of its SQL type (java.sql.Types). Without a type, or
     * for non-numeric, non-boolean types, the text itself is returned.
     */
    public static Object getSQLValue(String value, Integer sqlType) {
        if (value == null || sqlType == null) return value;
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                // Text that is not a whole number, such as "1.5", makes Long.parseLong throw
                // NumberFormatException.
                return value.isEmpty() ? null : Long.parseLong(value);
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return value.isEmpty() ? null : Double.parseDouble(value);
            case Types.BIT:
            case Types.BOOLEAN:
                // True for "1", for "t" or "T", or for "true" in any case; "yes" or "0" give
                // false.
                return value.isEmpty() ? null : (Boolean) (value.equals("1") || value.equalsIgnoreCase("t") || Boolean.parseBoolean(value));
            default:
                return value;
        }
    }
}
