// Stands for com.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter: the app's item adapter, which also tells each item's spans.
package com.felipecsl.asymmetricgridview;

import android.support.v7.widget.RecyclerView;

public abstract class AGVRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public abstract AsymmetricItem getItem(int position);
}
