/*
 * Adapts a JSON array of photos into tiles for an asymmetric grid RecyclerView. Grid positions
 * repeat in cycles of 14 photos, spread over four fixed tile patterns. getItem turns a position
 * into column and row spans, and getImageLayoutPosition turns a photo id into a cell in the
 * pattern tables. Binding asks RemoteImageCache for a thumbnail sized to the tile's spans, then
 * shows it (or the loading bitmap) with a progress bar and a selection mark. Until setGalleryData
 * supplies data, the adapter reports zero items.
 */
package com.gartevex.appycouple.thumbnailbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.felipecsl.asymmetricgridview.AGVRecyclerViewAdapter;
import com.felipecsl.asymmetricgridview.AsymmetricItem;
import com.felipecsl.asymmetricgridview.Utils;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.imagebrowser.ImageGalleryImp;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.widget.MarkableImageView;
import com.gartevex.appycouple.widget.ThumbnailBrowserView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailGalleryAdapter extends AGVRecyclerViewAdapter {

    /**
     * Tag used for every Log.e call in the adapter.
     */
    private static final String LOG_TAG = "AsymmetricGridArrayAdapter";

    @Override
    public int getItemCount() {
        // Returning 0 with no data lets the grid lay out before setGalleryData is called.
        return galleryData == null ? 0 : galleryData.length();
    }

    @Override
    public AsymmetricItem getItem(int position) {
        // Looked up first, so a row without a "pid" yields an item carrying -1.
        int photoId = getPhotoId(position);

        ThumbnailLayout thumbnailLayout = null;

        // One full cycle of the four patterns holds 4+3+4+3 = 14 photos.
        int numOfImagesInAllLayouts = getNumberOfImagesInLayout(ThumbnailLayout.ThumbnailLayoutCount);

        // Example: position 20 gives 20 % 14 = 6. The loop skips the first pattern (6 - 4 = 2) and
        // stops in the second, at index 2.
        int imagePositionInLayout = position % numOfImagesInAllLayouts;

        // values() also yields the ThumbnailLayoutCount sentinel. A remainder below 14 is always
        // used up by the four real patterns before the loop reaches it.
        for (ThumbnailLayout layout : ThumbnailLayout.values())
        {
            if (imagePositionInLayout < getNumberOfImagesInLayout(layout))
            {
                thumbnailLayout = layout;
                break;
            }
            else {
                imagePositionInLayout -= getNumberOfImagesInLayout(layout);
            }
        }

        ThumbnailGalleryAdapterItem adapterItem;

        // The index within the pattern keys the span table, so it must stay below that pattern's
        // entry count.
        ColumnRowSpan columnRowSpan = imageSizesForLayout.get(thumbnailLayout).get(imagePositionInLayout);
        if (columnRowSpan != null)
        {
            adapterItem = new ThumbnailGalleryAdapterItem(columnRowSpan.getColumnSpan(), columnRowSpan.getRowSpan(), photoId);
        }
        else
        {
            Log.e(LOG_TAG, "Should never get here");
            // Falls back to a one-by-one tile so the grid can still place the item.
            adapterItem = new ThumbnailGalleryAdapterItem(1, 1, photoId);
        }

        return adapterItem;
    }

    /**
     * Holds the inflated tile layout, and itemView() hands it back without callers having to cast.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(GalleryThumbnailItemLayout itemView) {
            super(itemView);
        }
        GalleryThumbnailItemLayout itemView() {
            return (GalleryThumbnailItemLayout)itemView;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds only because onCreateViewHolder always builds this ViewHolder type.
        GalleryThumbnailItemLayout customLayout = ((ViewHolder)viewHolder).itemView();

        MarkableImageView imgView = customLayout.getImgView();

        JSONObject photoInfo = getPhotoInfo(position);
        Integer photoId = getPhotoId(position);
        updateImageViewWithPhoto(imgView, photoInfo, position);

        // The tag carries the photo id so later handlers can find which photo a view shows.
        imgView.setTag(photoId);

        // thumbnailSize is in dp. Converting it with the display metrics gives pixels, for example
        // 83 dp at density 3 is 249 px.
        int thumbnaiHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thumbnailSize, context.getResources().getDisplayMetrics());

        // The tile is forced to a square of one thumbnail size, and the image view then fills it
        // with a centre crop.
        customLayout.setLayoutParams(new RelativeLayout.LayoutParams(thumbnaiHeight, thumbnaiHeight));
        imgView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imgView.setPadding(0,0,0,0);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Inflated with attachToRoot false, because the RecyclerView attaches the holder's view
        // itself.
        GalleryThumbnailItemLayout customLayout =
                (GalleryThumbnailItemLayout) (LayoutInflater.from(context).inflate(R.layout.gallery_thumbnail_item, viewGroup, false));

        return new ViewHolder(customLayout);
    }

    protected Context context;
    private ImageGalleryImp galleryImpl;
    /**
     * Set to 4 in the constructor. The initial 1 holds only during construction.
     */
    protected Integer numColumns = 1;
    protected final Integer minThumbnailSize = 90;
    /**
     * In dp, and recomputed from screen width by the constructor, so the starting minimum is
     * replaced.
     */
    protected Integer thumbnailSize = minThumbnailSize;
    protected Integer thumbnailSpacing = 5;
    ThumbnailBrowserView thumbnailView;

    /**
     * The four tile patterns in cycle order. Their declaration order sets how positions are walked
     * in getItem and getImageLayoutPosition.
     */
    private enum  ThumbnailLayout{

        ThumbnailLayoutLargeSquareTwoSmallSquaresVerticalRectangle(0),
        ThumbnailLayoutSmallSquareHorizontalRectangleSmallSquare(1),
        ThumbnailLayoutVerticalRectangleLargeSquareTwoSmallSquares(2),
        ThumbnailLayoutTwoSmallSquaresHorizontalRectangle(3),
        /**
         * A sentinel, not a real pattern. Its count of 14 is the cycle length, and its value of 4
         * is the number of rows a cycle advances.
         */
        ThumbnailLayoutCount(4);

        private final int value;
        private static final Map<Integer,ThumbnailLayout> typesByValue = new HashMap<>();

        static {
            for (ThumbnailLayout type : ThumbnailLayout.values()) {
                typesByValue.put(type.value, type);
            }
        }

        ThumbnailLayout(int newValue) { value = newValue; }

        public int getValue() { return value; }

        /**
         * Returns null for any value that has no constant.
         */
        public static ThumbnailLayout forValue(int value) { return typesByValue.get(value); }
    }

    /**
     * Maps each pattern to its per-index spans. Each inner map must have exactly as many entries
     * as getNumberOfImagesInLayout returns for that pattern.
     */
    private static final Map<ThumbnailLayout, Map<Integer, ColumnRowSpan> > imageSizesForLayout = new HashMap<>();
    /**
     * Maps each pattern to a base cell per index. getImageLayoutPosition clones these entries, so
     * the shared static values are never shifted.
     */
    private static final Map<ThumbnailLayout, Map<Integer, ImagePositionInfo> > imagePositionsForLayout;

    static {
        //
        // construct image size for all layouts
        //
        imageSizesForLayout.put( ThumbnailLayout.ThumbnailLayoutLargeSquareTwoSmallSquaresVerticalRectangle,
                new HashMap<Integer, ColumnRowSpan>() {{
                    put(0, new ColumnRowSpan(2, 2));
                    put(1, new ColumnRowSpan(1, 1));
                    put(2, new ColumnRowSpan(1, 1));
                    put(3, new ColumnRowSpan(1, 2));
                }});

        imageSizesForLayout.put( ThumbnailLayout.ThumbnailLayoutSmallSquareHorizontalRectangleSmallSquare,
                new HashMap<Integer, ColumnRowSpan>() {{
                    put(0, new ColumnRowSpan(1, 1));
                    put(1, new ColumnRowSpan(2, 1));
                    put(2, new ColumnRowSpan(1, 1));
                }});

        imageSizesForLayout.put( ThumbnailLayout.ThumbnailLayoutVerticalRectangleLargeSquareTwoSmallSquares,
                new HashMap<Integer, ColumnRowSpan>() {{
                    put(0, new ColumnRowSpan(1, 2));
                    put(1, new ColumnRowSpan(2, 2));
                    put(2, new ColumnRowSpan(1, 1));
                    put(3, new ColumnRowSpan(1, 1));
                }});

        imageSizesForLayout.put( ThumbnailLayout.ThumbnailLayoutTwoSmallSquaresHorizontalRectangle,
                new HashMap<Integer, ColumnRowSpan>() {{
                    put(0, new ColumnRowSpan(1, 1));
                    put(1, new ColumnRowSpan(1, 1));
                    put(2, new ColumnRowSpan(2, 1));
                }});

        //
        // construct position for all layouts
        //

        imagePositionsForLayout = new HashMap<>();
        
        // The first argument in every entry of a pattern matches that pattern's value.
        imagePositionsForLayout.put( ThumbnailLayout.ThumbnailLayoutLargeSquareTwoSmallSquaresVerticalRectangle,
                new HashMap<Integer, ImagePositionInfo>() {{
                    put(0, new ImagePositionInfo(0, 0, 0));
                    put(1, new ImagePositionInfo(0, 1, 0));
                    put(2, new ImagePositionInfo(0, 1, 1));
                    put(3, new ImagePositionInfo(0, 2, 0));
                }});

        imagePositionsForLayout.put( ThumbnailLayout.ThumbnailLayoutSmallSquareHorizontalRectangleSmallSquare,
                new HashMap<Integer, ImagePositionInfo>() {{
                    put(0, new ImagePositionInfo(1, 0, 0));
                    put(1, new ImagePositionInfo(1, 1, 0));
                    put(2, new ImagePositionInfo(1, 2, 0));
                }});

        imagePositionsForLayout.put( ThumbnailLayout.ThumbnailLayoutVerticalRectangleLargeSquareTwoSmallSquares,
                new HashMap<Integer, ImagePositionInfo>() {{
                    put(0, new ImagePositionInfo(2, 0, 0));
                    put(1, new ImagePositionInfo(2, 1, 0));
                    put(2, new ImagePositionInfo(2, 2, 0));
                    put(3, new ImagePositionInfo(2, 2, 1));
                }});

        imagePositionsForLayout.put( ThumbnailLayout.ThumbnailLayoutTwoSmallSquaresHorizontalRectangle,
                new HashMap<Integer, ImagePositionInfo>() {{
                    put(0, new ImagePositionInfo(3, 0, 0));
                    put(1, new ImagePositionInfo(3, 1, 0));
                    put(2, new ImagePositionInfo(3, 2, 0));
                }});
    }

    /**
     * Null until setGalleryData is called. Methods other than getItemCount and getPosition index
     * into it without a null check.
     */
    private JSONArray galleryData = null;

    public Integer getNumColumns() {
        return numColumns;
    }

    public Integer getThumbnailSpacing() {
        return thumbnailSpacing;
    }

    /**
     * Stores the array as given, without copying it.
     */
    public void setGalleryData(JSONArray listData) {
        galleryData = listData;
    }

    public ThumbnailGalleryAdapter(Context context, ThumbnailBrowserView thumbnailView, int resource, ImageGalleryImp galleryImp)
    {
        this.context = context;
        this.galleryImpl = galleryImp;
        this.thumbnailView = thumbnailView;

        thumbnailSpacing = 5;

        // density is pixels per dp, so dividing widthPixels by it gives the screen width in dp.
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        float dpi = d.density;

        float screenWidth = d.widthPixels / dpi;

        numColumns = 4;
        // Example: 1080 px at density 3 is 360 dp. (360 - 5) / 4 = 88.75, truncated to 88, minus 5
        // gives 83 dp.
        thumbnailSize = (int)((screenWidth-thumbnailSpacing)/ numColumns) - thumbnailSpacing;
    }

    /**
     * Filled by enqueView with tile layouts taken out of their parents.
     */
    Set<GalleryThumbnailItemLayout> thumbnailViewSet = new HashSet<>();

    /**
     * Shows the bitmap or the cache's loading bitmap, marks the view if its photo is in the
     * selection, and toggles the progress bar of the tile that holds the view.
     */
    public void updateImageView(ImageView imgView, Bitmap bitmap, boolean isLoading, JSONObject photoInfo) {

        Bitmap bitmapData = bitmap;

        // A null bitmap means nothing is cached yet, so the placeholder appears instead of a stale
        // image.
        if (bitmapData == null) {
            bitmapData = RemoteImageCache.get().getLoadingBitmap();
        }

        imgView.setImageBitmap(bitmapData);

        if (imgView != null && imgView instanceof MarkableImageView) {
            MarkableImageView markableImageView = (MarkableImageView)imgView;
            markableImageView.setChecked(galleryImpl.isPhotoInSelection(photoInfo));
        }

        // The progress bar is reached only through the parent tile. A view not yet attached to one
        // keeps whatever spinner state it had.
        if (imgView.getParent() != null && imgView.getParent() instanceof GalleryThumbnailItemLayout) {
            GalleryThumbnailItemLayout customLayout = (GalleryThumbnailItemLayout)imgView.getParent();

            ProgressBar progressBar = customLayout.getProgressBar();

            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Collects GalleryThumbnailItemLayout descendants of a recycled view into the shared set. A
     * null view is ignored.
     */
    public void enqueView(View convertView) {

        if (convertView != null) {
            Set<GalleryThumbnailItemLayout> dequeSet = findGalleryThumbnailItemLayout(convertView);

            thumbnailViewSet.addAll(dequeSet);
        }
    }

    /**
     * Example: a pid found at position 20 is in cycle 1, so rowNumber is 4. Index 6 lands in the
     * second pattern at index 2, and the clone of ImagePositionInfo(1, 2, 0) has its row raised by
     * 4. An unknown pid, or a failed clone, returns (-1, -1, -1).
     */
    public ImagePositionInfo getImageLayoutPosition(int photoId) {
        int position = getPosition(photoId);
        ImagePositionInfo imagePositionInfo = null;

        if (position >= 0) {

            int numOfImagesInAllLayouts = getNumberOfImagesInLayout(ThumbnailLayout.ThumbnailLayoutCount);

            // Each completed 14-photo cycle pushes later cells down by the sentinel's value of 4
            // rows.
            int rowNumber = (position / numOfImagesInAllLayouts) * ThumbnailLayout.ThumbnailLayoutCount.getValue();

            int positionInLayout = position % numOfImagesInAllLayouts;

            ThumbnailLayout thumbnailLayout = null;

            for (ThumbnailLayout layout : ThumbnailLayout.values()) {
                if (positionInLayout < getNumberOfImagesInLayout(layout)) {
                    thumbnailLayout = layout;
                    break;
                } else {
                    positionInLayout -= getNumberOfImagesInLayout(layout);
                }
            }

            try {
                // Cloning keeps the row offset from changing the static table entry that later
                // lookups share.
                imagePositionInfo = (ImagePositionInfo)imagePositionsForLayout.get(thumbnailLayout).get(positionInLayout).clone();

                imagePositionInfo.row += rowNumber;

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        if (imagePositionInfo == null) {
            imagePositionInfo = new ImagePositionInfo(-1, -1, -1);
        }
        return  imagePositionInfo;
    }

    /**
     * These counts must match the sizes of the inner maps in imageSizesForLayout. The sentinel
     * returns their sum.
     */
    private int getNumberOfImagesInLayout(ThumbnailLayout thumbnailLayout) {

        int numberOfImagesInLayout = 0;

        switch (thumbnailLayout) {

            case ThumbnailLayoutLargeSquareTwoSmallSquaresVerticalRectangle:
                numberOfImagesInLayout = 4;
                break;

            case ThumbnailLayoutSmallSquareHorizontalRectangleSmallSquare:
                numberOfImagesInLayout = 3;

                break;

            case ThumbnailLayoutVerticalRectangleLargeSquareTwoSmallSquares:
                numberOfImagesInLayout = 4;
                break;

            case ThumbnailLayoutTwoSmallSquaresHorizontalRectangle:
                numberOfImagesInLayout = 3;
                break;

            case ThumbnailLayoutCount:
                numberOfImagesInLayout = 14;
                break;

            default:
                Log.e(LOG_TAG, "Should never get here");
                break;
        }
        return numberOfImagesInLayout;
    }

    /**
     * Walks the view tree depth first. It does not look inside a matched tile, and it removes each
     * match from its parent before adding it to the result, so the tile can be reused elsewhere. A
     * non-ViewGroup yields an empty set.
     */
    private static Set<GalleryThumbnailItemLayout> findGalleryThumbnailItemLayout(View convertView) {

        Set<GalleryThumbnailItemLayout> enqueSet = new HashSet<>();

        if (convertView instanceof ViewGroup) {
            ViewGroup root = (ViewGroup) convertView;
            int childCount = root.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = root.getChildAt(i);

                if (childView instanceof GalleryThumbnailItemLayout) {
                    ViewGroup parentView = (ViewGroup) childView.getParent();
                    if (parentView != null) {
                        parentView.removeView(childView);
                    }
                    enqueSet.add((GalleryThumbnailItemLayout)childView);
                } else if (childView instanceof ViewGroup) {
                    Set<GalleryThumbnailItemLayout> subEnqueSet = findGalleryThumbnailItemLayout(childView);
                    enqueSet.addAll(subEnqueSet);
                }
            }
            return enqueSet;
        } else {
            return enqueSet;
        }
    }

    /**
     * Requests a thumbnail sized to the tile's spans and applies the result right away.
     */
    private void updateImageViewWithPhoto(ImageView imgView, JSONObject photoInfo, int position) {

        // A local holder lets the anonymous listener change a flag that the enclosing method
        // reads, since captured locals must be effectively final.
        class BooleanHolder {
            public boolean value;
        }

        final BooleanHolder isImageLoading = new BooleanHolder();
        isImageLoading.value = false;

        RemoteImageCache.RemoteImageCacheListener getImageListener = new RemoteImageCache.RemoteImageCacheListener() {

            @Override
            public void onAddToQueued(JSONObject photoInfo) {
                // Only the queue notice matters here. Success and failure callbacks are left empty
                // because the bitmap is taken from getThumbnail's return value.
                isImageLoading.value = true;
            }

            @Override
            public void onSuccess(JSONObject photoInfo, Bitmap bitmap, boolean fromCache) {
            }

            @Override
            public void onFailure(JSONObject photoInfo, Throwable ex) {
            }

        };

        // getItem is recomputed here so the requested bitmap size follows the same spans the grid
        // uses for this position.
        AsymmetricItem item = getItem(position);

        Bitmap bitmap = RemoteImageCache.get().getThumbnail(photoInfo,
                                                                    true,
                                                                getRowWidth(item),
                                                                getRowHeight(item),
                                                                    getImageListener);

        // The listener is removed right after the call, and the flag is read next. So the spinner
        // shows only if the queue notice arrived while getThumbnail was running.
        RemoteImageCache.get().removeListener(getImageListener);

        updateImageView(imgView,
                bitmap,
                isImageLoading.value,
                photoInfo);
    }

    int getRowHeightForPosition(int position) {
        AsymmetricItem item = getItem(position);
        return getRowHeight(item);
    }

    int getRowHeight(AsymmetricItem item) {
        return getRowHeight(item.getRowSpan());
    }

    /**
     * Example: column width 200 and divider 10 give rowSpan 2 a height of 2 * 200 + 1 * 10 = 410.
     * A span of 1 adds no divider.
     */
    int getRowHeight(int rowSpan) {
        int rowHeight = (thumbnailView.getColumnWidth() * rowSpan);
        return rowHeight + ((rowSpan - 1) * thumbnailView.getDividerHeight());
    }


    int getRowWidthForPosition(int position) {
        AsymmetricItem item = getItem(position);
        return getRowWidth(item);
    }

    int getRowWidth(AsymmetricItem item)
    {
        return getRowWidth(item.getColumnSpan());
    }

    /**
     * Same shape as the height formula but using horizontal spacing. The result is capped at the
     * screen width, so a wide span cannot ask for a bitmap wider than the screen.
     */
    protected int getRowWidth(int columnSpan) {
        int rowWidth = thumbnailView.getColumnWidth() * columnSpan;
        return Math.min(rowWidth + ((columnSpan - 1) * thumbnailView.getRequestedHorizontalSpacing()),
                Utils.getScreenWidth(context));
    }

    /**
     * Returns null when the entry is missing or is not an object. The exception is logged, not
     * thrown.
     */
    protected JSONObject getPhotoInfo(int position) {
        JSONObject photo = null;

        try {
            photo = galleryData.getJSONObject(position);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }

        return photo;
    }

    /**
     * Returns -1 when the entry or its "pid" cannot be read.
     */
    protected int getPhotoId(int position) {
        int pid = -1;

        try {
            pid = galleryData.getJSONObject(position).getInt("pid");
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON Exception getting photo item for grid adapter", e);
        }

        return pid;
    }

    /**
     * A linear search that returns the first index whose "pid" equals photoId, so with duplicates
     * the earliest entry wins. Entries without a readable pid are skipped.
     */
    protected Integer getPosition(int photoId)
    {
        Integer i = -1;

        JSONObject jsonObject;

        if (galleryData != null) {
            for (i=0 ; i < galleryData.length() ; i++) {
                try {
                    jsonObject = galleryData.getJSONObject(i);

                    try {
                        Integer itemPid = jsonObject.getInt("pid");
                        if (itemPid.equals(photoId)) {
                            return i;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no entry matches or no data has been set.
        return -1;
    }
}
