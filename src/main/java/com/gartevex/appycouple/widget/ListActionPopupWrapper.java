/*
 * Shows a list of choices in a popup anchored to a view and reports the chosen item view to a
 * listener. The adapter must be set first: setAdapter installs a forwarding callback on it, and
 * show reads it to fill a ListView and to size the popup. The selectDisplayPopup field is shared
 * by every path that can close the popup. This covers the adapter callback, a list row click, a
 * touch outside and the dismiss listener. A non-null value means a popup is showing, which keeps
 * show from opening a second one and keeps the listener from firing twice.
 */
package com.gartevex.appycouple.widget;

import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.felipecsl.asymmetricgridview.Utils;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.R;

public class ListActionPopupWrapper {

    public interface ListActionPopupListener {
        void onSelectItemView(View itemView);
    }

    public interface ListAdapterInterface extends ListAdapter {
        void setListActionPopupListener(ListActionPopupListener listActionPopupListener);
        void updateContents();
    }

    private ListActionPopupListener listener;
    private ListAdapterInterface mAdapter;

    private PopupWindow selectDisplayPopup;

    public ListAdapterInterface getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ListAdapterInterface adapter) {

        mAdapter = adapter;
        // Items selected through the adapter's own callback follow the same path as row clicks.
        // The listener fires and the popup closes only while a popup is showing.
        mAdapter.setListActionPopupListener(new ListActionPopupListener() {
            @Override
            public void onSelectItemView(View itemView) {

                // forward the callback
                if (selectDisplayPopup != null) {
                    if (listener != null) {
                        listener.onSelectItemView(itemView);
                    }
                    selectDisplayPopup.dismiss();
                    selectDisplayPopup = null;
                }
            }
        });
    }

    public void setListener(final ListActionPopupListener listener) {
        this.listener = listener;
    }

    public void show(final PermissionActivity activity, View anchorView) {

        // Calling show while a popup is already up does nothing.
        if (selectDisplayPopup == null) {

            PopupWindow popup = new PopupWindow(activity);

            ListView listView = new ListView(activity);
            GradientDrawable divider = new GradientDrawable(
                    GradientDrawable.Orientation.RIGHT_LEFT,
                    new int[]{0, 0xFFE3E3E3, 0});
            listView.setDivider(divider);
            listView.setDividerHeight(Utils.dpToPx(activity, 1));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (selectDisplayPopup != null) {
                        if (listener != null) {
                            listener.onSelectItemView(view);
                        }
                        selectDisplayPopup.dismiss();
                        selectDisplayPopup = null;
                    }
                }
            });

            //Inflate our header view, we need to specify the parent here because of how the View is inflated
            final LinearLayout header = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.display_list_header, listView, false);
            // Because of the header, the list's first row is not an adapter item.
            listView.addHeaderView(header);

            listView.setAdapter(mAdapter);
            // The contents are refreshed each time a new popup opens, and the refresh follows
            // setAdapter on the list view.
            mAdapter.updateContents();

            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clears the field however the popup closes, so the next show builds a fresh
                    // popup.
                    selectDisplayPopup = null;
                }
            });

            DisplayMetrics metrics = Utils.getDisplayMetrics(activity);
            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            // The screen diagonal in inches comes from pixel size and dpi. For example, 1080x1920
            // at 420 dpi is about 2.57 by 4.57 inches, a diagonal of about 5.2, which falls in the
            // else branch.
            double screenInches = Math.sqrt(xInches * xInches + yInches * yInches);
            int popupWidth = 10;
            if (screenInches >= 6.5) { // larger screens and tablets
                popupWidth = Utils.dpToPx(activity, 300);
            } else {
                // On smaller screens, popupWidth is reused as a 10 dp margin on each side. If 10
                // dp were 30 px, a 1080-px-wide screen would give 1080 - 60 = 1020 px.
                popupWidth = metrics.widthPixels - (2 * Utils.dpToPx(activity, popupWidth));
            }

            popup.setContentView(listView);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_corner_popup));
            popup.setWidth(popupWidth);
            popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // An outside touch closes the popup and is consumed. All other touches pass
                    // through to the list.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (selectDisplayPopup != null) {
                            selectDisplayPopup.dismiss();
                            selectDisplayPopup = null;
                        }

                        return true;
                    }

                    return false;
                }
            });
            popup.setOutsideTouchable(true);

            // approximate height
            final int approximateHeight = (mAdapter.getCount() + 1) * Utils.dpToPx(activity, 40);
            showLikeQuickAction(popup, anchorView, approximateHeight);
            // The field is set only after the popup is shown. Until then, the click and touch
            // paths treat it as not showing.
            selectDisplayPopup = popup;
        }
    }

    private void showLikeQuickAction(PopupWindow popup, View anchor, final int approximateHeight) {
        popup.setAnimationStyle(R.style.Animations_GrowFromBottom);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
        // The horizontal offset comes from the widths alone: an anchor 1080 px wide and a popup
        // 1020 px wide give x = 30.
        int x = (anchorRect.width() - popup.getWidth()) / 2;
        // Places the popup's top edge the estimated height above the anchor's bottom, clamped so
        // it never goes above the top of the screen.
        int y = Math.max(anchorRect.bottom - approximateHeight, 0);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
