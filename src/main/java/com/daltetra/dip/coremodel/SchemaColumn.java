/*
 * One column of a Schema: a name and a type string, both public and unchecked.
 */
package com.daltetra.dip.coremodel;

public class SchemaColumn {
    public String name;
    /** string, boolean, tinyint, smallint, int, bigint, float, double, date */
    public String type;

    public String getName() {
        return name;
    }
}
