package com.gartevex.appycouple.thumbnailbrowser;

import com.felipecsl.asymmetricgridview.AsymmetricItem;

/**
 * A photo's cell in the thumbnail grid: its spans and its photo id.
 */
class ThumbnailGalleryAdapterItem implements AsymmetricItem {
    private final int columnSpan;
    private final int rowSpan;
    private final int itemId;

    ThumbnailGalleryAdapterItem(int columnSpan, int rowSpan, int itemId) {
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        this.itemId = itemId;
    }

    @Override
    public int getColumnSpan() {
        return columnSpan;
    }

    @Override
    public int getRowSpan() {
        return rowSpan;
    }

    public int getItemId() {
        return itemId;
    }
}
