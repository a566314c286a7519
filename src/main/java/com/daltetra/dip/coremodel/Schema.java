/*
 * An ordered, mutable list of columns; getColumns returns the live list, not a copy.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

public class Schema {
    public List<SchemaColumn> columns = new ArrayList<>();

    public List<SchemaColumn> getColumns() {
        return columns;
    }
}
