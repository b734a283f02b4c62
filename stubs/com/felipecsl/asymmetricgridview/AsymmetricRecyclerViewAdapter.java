// Stands for com.felipecsl.asymmetricgridview.AsymmetricRecyclerViewAdapter: wraps the app's item adapter and shows its items as rows,
// each a horizontal LinearLayout of vertical LinearLayout columns holding the item views.
package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AsymmetricRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<AsymmetricRecyclerViewAdapter.RowHolder> {
    private final Context context;
    private final AsymmetricRecyclerView recyclerView;
    private final AGVRecyclerViewAdapter<T> wrappedAdapter;
    private final SparseArray<List<T>> freeHolders = new SparseArray<>();
    private List<List<List<Integer>>> rows;

    public AsymmetricRecyclerViewAdapter(Context context, AsymmetricRecyclerView recyclerView, AGVRecyclerViewAdapter<T> wrappedAdapter) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.wrappedAdapter = wrappedAdapter;
        rows = AdapterImpl.groupIntoRows(wrappedAdapter, recyclerView.getRequestedColumnCount());
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rows = AdapterImpl.groupIntoRows(AsymmetricRecyclerViewAdapter.this.wrappedAdapter,
                        AsymmetricRecyclerViewAdapter.this.recyclerView.getRequestedColumnCount());
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(LinearLayout rowView) {
            super(rowView);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout rowView = new LinearLayout(context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(rowView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RowHolder rowHolder, int rowIndex) {
        LinearLayout rowView = (LinearLayout) rowHolder.itemView;
        releaseItems(rowView);

        int columnWidth = recyclerView.getColumnWidth();
        int hSpacing = recyclerView.getRequestedHorizontalSpacing();
        int vSpacing = recyclerView.getDividerHeight();
        boolean firstColumn = true;
        for (List<Integer> column : rows.get(rowIndex)) {
            LinearLayout columnView = new LinearLayout(context);
            columnView.setOrientation(LinearLayout.VERTICAL);
            int colSpan = wrappedAdapter.getItem(column.get(0)).getColumnSpan();
            LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                    columnWidth * colSpan + (colSpan - 1) * hSpacing, ViewGroup.LayoutParams.WRAP_CONTENT);
            columnParams.leftMargin = firstColumn ? 0 : hSpacing;
            firstColumn = false;
            rowView.addView(columnView, columnParams);

            boolean firstItem = true;
            for (final int position : column) {
                AsymmetricItem item = wrappedAdapter.getItem(position);
                int viewType = wrappedAdapter.getItemViewType(position);
                List<T> free = freeHolders.get(viewType);
                T holder = (free != null && !free.isEmpty()) ? free.remove(free.size() - 1)
                        : wrappedAdapter.createViewHolder(columnView, viewType);
                wrappedAdapter.onBindViewHolder(holder, position);

                final View itemView = holder.itemView;
                itemView.setTag(new AdapterImpl.ViewState(item, holder));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recyclerView.fireOnItemClick(position, itemView);
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return recyclerView.fireOnItemLongClick(position, itemView);
                    }
                });

                int rowSpan = item.getRowSpan();
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, columnWidth * rowSpan + (rowSpan - 1) * vSpacing);
                itemParams.topMargin = firstItem ? 0 : vSpacing;
                firstItem = false;
                columnView.addView(itemView, itemParams);
            }
        }
    }

    @Override
    public void onViewRecycled(RowHolder rowHolder) {
        releaseItems((LinearLayout) rowHolder.itemView);
    }

    /** Takes the item views out of a row's columns and keeps their holders for reuse. */
    @SuppressWarnings("unchecked")
    private void releaseItems(LinearLayout rowView) {
        for (int c = 0; c < rowView.getChildCount(); c++) {
            ViewGroup columnView = (ViewGroup) rowView.getChildAt(c);
            for (int i = 0; i < columnView.getChildCount(); i++) {
                AdapterImpl.ViewState state = (AdapterImpl.ViewState) columnView.getChildAt(i).getTag();
                List<T> free = freeHolders.get(state.holder.getItemViewType());
                if (free == null) {
                    free = new ArrayList<>();
                    freeHolders.put(state.holder.getItemViewType(), free);
                }
                free.add((T) state.holder);
            }
            columnView.removeAllViews();
        }
        rowView.removeAllViews();
    }
}
