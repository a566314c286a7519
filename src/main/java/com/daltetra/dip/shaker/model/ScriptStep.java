/*
 * Applies a model's preparation script to an in-memory table, changing cells or marking rows
 * deleted in place. A Script hands the same table to each of its steps in file order, so an
 * earlier fill can change which rows a later removal matches.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data preparation engine: a step of a model's preparation script, with the two
 * step kinds that change a row or remove it.
 * - FillEmptyWithValue: sets "value" in "column" where the cell is empty.
 * - RemoveRowsOnValue: removes the rows whose "column" holds one of "values".
 */
public class ScriptStep {
    public String type;
    public String column;
    public String value;
    public List<String> values = new ArrayList<>();

    /** Loads the class at start. */
    public static void loadClass() {
    }

    public void process(MemTable table) {
        MemColumn col = table.getOrCreateColumn(column);
        for (MemRow row : table.rows) {
            // Rows deleted by an earlier step or row are skipped, so later steps neither refill
            // nor re-examine them.
            if (row.isDeleted()) {
                continue;
            }
            String cell = row.get(col);
            // The type is checked per row, so an unknown type throws only when a live row is
            // reached; a table with no live rows passes silently.
            switch (type) {
                case "FillEmptyWithValue":
                    if (cell == null || cell.isEmpty()) {
                        row.set(col, value);
                    }
                    break;
                case "RemoveRowsOnValue":
                    // Matching is exact string equality; a null cell is never removed, even when
                    // values holds a null.
                    if (cell != null && values.contains(cell)) {
                        row.delete();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown preparation step type: " + type);
            }
        }
    }

    /** A preparation script, read from a model's preparation.json; its steps run in order. */
    public static class Script {
        public List<ScriptStep> steps = new ArrayList<>();

        public void process(MemTable table) {
            for (ScriptStep step : steps) {
                step.process(table);
            }
        }
    }
}
