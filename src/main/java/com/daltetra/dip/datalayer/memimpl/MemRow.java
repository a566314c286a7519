/*
 * Stores cells by column index and grows on write, so rows created before a column was added still
 * work. Deleting only marks the row.
 */
package com.daltetra.dip.datalayer.memimpl;

import java.util.ArrayList;
import java.util.List;

/** A row of a MemTable: string cells, null when empty. */
public class MemRow {
    private final List<String> values = new ArrayList<>();
    private boolean deleted;

    public String get(MemColumn column) {
        // A column past the row's end reads as null, the same as an unset cell.
        return column.index < values.size() ? values.get(column.index) : null;
    }

    public void set(MemColumn column, String value) {
        // Pads with nulls up to the index. For example, setting index 3 on an empty row gives
        // [null, null, null, value].
        while (values.size() <= column.index) {
            values.add(null);
        }
        values.set(column.index, value);
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only sets the flag; the row stays in MemTable.rows, so readers must check isDeleted.
     */
    public void delete() {
        deleted = true;
    }
}
