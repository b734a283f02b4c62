/*
 * Feeds a list with the screen devices reported by ShareScreenManager, preceded by a synthetic
 * "Off" entry, and shows a checkmark on each row whose device is presenting. updateContents
 * rebuilds the items from the manager. getView binds each row, tags it with the device id and
 * forwards clicks to the listener given through setListActionPopupListener. The "Off" row is
 * checked whenever the manager reports no active presentation.
 */
package com.gartevex.appycouple.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartevex.appycouple.R;
import com.gartevex.appycouple.externalscreens.ScreenDeviceEntry;
import com.gartevex.appycouple.externalscreens.ShareScreenManager;
import com.gartevex.appycouple.widget.ListActionPopupWrapper;

import java.util.ArrayList;

import org.json.JSONObject;

public class DisplayListAdapter extends ArrayAdapter<ScreenDeviceEntry> implements ListActionPopupWrapper.ListAdapterInterface {

    /**
     * Id of the synthetic "Off" row; getView stores it as that row's view tag like any real device
     * id.
     */
    public static final String fakeOffDeviceId = "off";

    // Declare Variables
    final Context mContext;
    /**
     * Receives row clicks; while it is null, clicks do nothing.
     */
    private ListActionPopupWrapper.ListActionPopupListener listener;

    /**
     * Placeholder entry used for the "Off" row; getView recognises it by its type rather than by
     * its id, and it carries only an id and a name.
     */
    private class FakeDeviceEntry implements ScreenDeviceEntry {

        private String deviceId;
        private String deviceName;

        FakeDeviceEntry(String deviceId, String deviceName) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
        }

        @Override
        public String getId() {
            return deviceId;
        }

        @Override
        public String getName() {
            return deviceName;
        }

        @Override
        public JSONObject toJSON() {
            return null;
        }
    }

    public DisplayListAdapter(Context context) {
        super(context, R.layout.display_list_item);
        mContext = context;
    }

    @Override
    public void setListActionPopupListener(ListActionPopupWrapper.ListActionPopupListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = view;

        if (itemView == null) {
            Activity activity = (Activity) mContext;
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflation happens only when no recycled view is passed in; mContext must be an
            // Activity or the cast throws ClassCastException.
            itemView = inflater.inflate(R.layout.display_list_item, null);
        }

        ScreenDeviceEntry device = getItem(position);
        // The tag holds the device id, so the view handed to the listener identifies the chosen
        // device.
        itemView.setTag(device.getId());
        // A new click listener is set on every bind, replacing any listener a recycled row had. It
        // reads the field at click time, so a listener set later still takes effect.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelectItemView(v);
                }
            }
        });

        // Get the name and update the text field
        TextView tv = (TextView)itemView.findViewById(R.id.display_name);
        tv.setText(device.getName());

        // Update the checkmark
        boolean isPresentingOnDevice = false;
        ImageView checkmark = (ImageView)itemView.findViewById(R.id.display_checkmark);
        // For the "Off" row the checkmark inverts the presentation state: with no active
        // presentation it is checked, while a device row is checked only when the manager reports
        // that device as presenting.
        if (device instanceof FakeDeviceEntry) {
            isPresentingOnDevice = !ShareScreenManager.get().hasActivePresentation();
        }
        else {
            isPresentingOnDevice = ShareScreenManager.get().isPresentingOnDevice(device.getId());
        }
        checkmark.setVisibility(isPresentingOnDevice ? View.VISIBLE : View.GONE);

        return itemView;
    }

    @Override
    public void updateContents() {
        // Clearing first keeps repeated calls from duplicating rows.
        clear();
        ArrayList<ScreenDeviceEntry> deviceList = ShareScreenManager.get().getDevices();
        FakeDeviceEntry offEntry = new FakeDeviceEntry(fakeOffDeviceId, "Off");
        // Inserting at index 0 places "Off" first, above every real device.
        deviceList.add(0, offEntry);
        addAll(deviceList);
    }
}
