// Stands for com.felipecsl.asymmetricgridview.AdapterImpl: groups items into rows of columns by their spans; ViewState tags each placed item view.
package com.felipecsl.asymmetricgridview;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class AdapterImpl {
    private AdapterImpl() {
    }

    /** Tag of a placed item view: its item and the wrapped adapter's holder of the view. */
    public static class ViewState {
        private final AsymmetricItem item;
        final RecyclerView.ViewHolder holder;

        ViewState(AsymmetricItem item, RecyclerView.ViewHolder holder) {
            this.item = item;
            this.holder = holder;
        }

        public AsymmetricItem getItem() {
            return item;
        }
    }

    /**
     * Rows, each a list of columns, each a list of item positions stacked top to bottom. A row is as
     * tall as its first item; an item stacks under the previous one when it has the same column span
     * and still fits the row's height, else it opens a new column while the row has width left.
     */
    static List<List<List<Integer>>> groupIntoRows(AGVRecyclerViewAdapter<?> adapter, int numColumns) {
        List<List<List<Integer>>> rows = new ArrayList<>();
        List<List<Integer>> row = null;
        List<Integer> column = null;
        int rowHeight = 0, usedWidth = 0, columnSpan = 0, columnHeight = 0;
        for (int position = 0; position < adapter.getItemCount(); position++) {
            AsymmetricItem item = adapter.getItem(position);
            int colSpan = item.getColumnSpan(), rowSpan = item.getRowSpan();
            if (row != null && colSpan == columnSpan && columnHeight + rowSpan <= rowHeight) {
                column.add(position);
                columnHeight += rowSpan;
                continue;
            }
            if (row == null || usedWidth + colSpan > numColumns || rowSpan > rowHeight) {
                row = new ArrayList<>();
                rows.add(row);
                rowHeight = rowSpan;
                usedWidth = 0;
            }
            column = new ArrayList<>();
            column.add(position);
            row.add(column);
            usedWidth += colSpan;
            columnSpan = colSpan;
            columnHeight = rowSpan;
        }
        return rows;
    }
}
