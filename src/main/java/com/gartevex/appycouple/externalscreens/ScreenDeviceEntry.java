/*
 * Contract each discovered screen meets: string id, display name, JSON form.
 */
package com.gartevex.appycouple.externalscreens;

import org.json.JSONObject;

public interface ScreenDeviceEntry {
    String getId();
    String getName();

    JSONObject toJSON();
}
