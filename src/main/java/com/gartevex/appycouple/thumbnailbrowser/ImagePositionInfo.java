/*
 * Holds where an image sits in the grid: its row, its index within that row and its index within
 * its column.
 */
package com.gartevex.appycouple.thumbnailbrowser;

//position of an image within the grid layout
class ImagePositionInfo implements Cloneable {
    public int  row;
    public int  positionInRow;
    public int  positionInColum;

    ImagePositionInfo(int row, int positionInRow, int positionInColum) {
        this.row = row;
        this.positionInRow = positionInRow;
        this.positionInColum = positionInColum;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {

        // All three fields are primitives, so the inherited shallow clone copies them fully.
        return super.clone();
    }
}
