/*
 * A column of a MemTable, known by name and by its fixed index into each MemRow's values; only its
 * package can create one.
 */
package com.daltetra.dip.datalayer.memimpl;

public class MemColumn {
    private final String name;
    final int index;

    MemColumn(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }
}
