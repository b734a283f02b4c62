// Stands for com.felipecsl.asymmetricgridview.AsymmetricRecyclerView: a RecyclerView of grid rows laid out by a LinearLayoutManager.
package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class AsymmetricRecyclerView extends RecyclerView {
    private int requestedColumnCount = 1;
    private int requestedHorizontalSpacing = 0;

    public AsymmetricRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setRequestedColumnCount(int requestedColumnCount) {
        this.requestedColumnCount = requestedColumnCount;
    }

    public int getRequestedColumnCount() {
        return requestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int requestedHorizontalSpacing) {
        this.requestedHorizontalSpacing = requestedHorizontalSpacing;
    }

    public int getRequestedHorizontalSpacing() {
        return requestedHorizontalSpacing;
    }

    /** Width of one column: the view's width (the screen's before it is laid out) less padding and spacing, split by the column count. */
    public int getColumnWidth() {
        int width = getWidth() > 0 ? getWidth() : Utils.getScreenWidth(getContext());
        int available = width - getPaddingLeft() - getPaddingRight() - (requestedColumnCount - 1) * requestedHorizontalSpacing;
        return available / requestedColumnCount;
    }

    public int getDividerHeight() {
        return 0;
    }

    public boolean isDebugging() {
        return false;
    }

    public void fireOnItemClick(int position, View view) {
    }

    public boolean fireOnItemLongClick(int position, View view) {
        return false;
    }
}
