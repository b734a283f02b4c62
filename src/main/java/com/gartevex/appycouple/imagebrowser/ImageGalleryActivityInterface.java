/*
 * Lets a gallery screen receive new image data and refresh its controls.
 */
package com.gartevex.appycouple.imagebrowser;

import org.json.JSONArray;

public interface ImageGalleryActivityInterface {
    void updateDataset(JSONArray imageData);
    void updateControls();
}
