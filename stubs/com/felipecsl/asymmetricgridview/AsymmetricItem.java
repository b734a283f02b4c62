// Stands for com.felipecsl.asymmetricgridview.AsymmetricItem: an item's size in grid columns and rows.
package com.felipecsl.asymmetricgridview;

public interface AsymmetricItem {
    int getColumnSpan();

    int getRowSpan();
}
