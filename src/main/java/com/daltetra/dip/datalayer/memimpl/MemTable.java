/*
 * Keeps columns and rows in two public lists. Columns are found by a linear name search, and a new
 * column gets the next index. MemRow uses that index as the position of the cell.
 */
package com.daltetra.dip.datalayer.memimpl;

import java.util.ArrayList;
import java.util.List;

/** An in-memory table: the items of a prediction query, one row per item. */
public class MemTable {
    public final List<MemColumn> columnsList = new ArrayList<>();
    public final List<MemRow> rows = new ArrayList<>();

    /**
     * Exact, case-sensitive match; returns null when the name is absent.
     */
    public MemColumn getColumn(String name) {
        for (MemColumn column : columnsList) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public MemColumn getOrCreateColumn(String name) {
        MemColumn column = getColumn(name);
        if (column == null) {
            // The new index is the current column count, so the first column gets 0 and indexes
            // stay distinct as long as columns are only added.
            column = new MemColumn(name, columnsList.size());
            columnsList.add(column);
        }
        return column;
    }

    /**
     * The row is appended before it holds any value, so it reads null for every column until set.
     */
    public MemRow newRow() {
        MemRow row = new MemRow();
        rows.add(row);
        return row;
    }
}
