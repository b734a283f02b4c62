package com.gartevex.appycouple.thumbnailbrowser;

/**
 * Size of a grid cell in columns and rows.
 */
class ColumnRowSpan {
    private final int columnSpan;
    private final int rowSpan;

    ColumnRowSpan(int columnSpan, int rowSpan) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
    }

    int getColumnSpan() {
        return columnSpan;
    }

    int getRowSpan() {
        return rowSpan;
    }
}
