/*
 * Adapts AsymmetricRecyclerView for thumbnails. It keeps its own divider height and always turns
 * debugging off. Item clicks and long clicks from the parent class are routed to a single optional
 * listener.
 */
package com.gartevex.appycouple.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.felipecsl.asymmetricgridview.AsymmetricRecyclerView;

public class ThumbnailBrowserView extends AsymmetricRecyclerView {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);

        /**
         * The return value tells the parent class whether the long click was consumed.
         */
        boolean onItemLongClick(int position, View view);
    }

    /**
     * Starts at zero, so there is no divider gap until setDividerHeight is called. The parent
     * class reads the value through getDividerHeight.
     */
    private int dividerHeight = 0;
    private OnItemClickListener onItemClickListener = null;

    public ThumbnailBrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isDebugging() {
        return false;
    }

    @Override
    public int getDividerHeight() {
        return dividerHeight;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public void fireOnItemClick(int position, View view) {
        if (this.onItemClickListener != null) {
            this.onItemClickListener.onItemClick(position, view);
        }
    }

    @Override
    public boolean fireOnItemLongClick(int position, View view) {
        if (this.onItemClickListener != null) {
            return this.onItemClickListener.onItemLongClick(position, view);
        }

        // With no listener set, long clicks are reported as not consumed.
        return false;
    }
}
