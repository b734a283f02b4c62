/*
 * Adapts an Android Display to the ScreenDeviceEntry contract, reading its id and name from it on
 * each call.
 */
package com.gartevex.appycouple.externalscreens;

import android.view.Display;

import org.json.JSONException;
import org.json.JSONObject;

public class MiracastScreenDeviceEntry implements ScreenDeviceEntry {
    private Display display;

    public MiracastScreenDeviceEntry(Display display) {
        this.display = display;
    }

    @Override
    public String getId() {
        // Returns the display id as a decimal string, so 7 gives "7"; with a null display the id
        // is "0", the same as Display.DEFAULT_DISPLAY.
        Integer deviceId = 0;
        if (this.display != null) {
            deviceId = this.display.getDisplayId();
        }
        return deviceId.toString();
    }

    @Override
    public String getName() {
        String name = "";
        if (this.display != null) {
            name = this.display.getName();
        }
        return name;
    }

    public Display getDisplay() {
        return this.display;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Only the name comes from the display; hostname and port are always the literal
            // string "undefined".
            jsonObject.put("displayname", getName());
            jsonObject.put("hostname", "undefined");
            jsonObject.put("port", "undefined");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
