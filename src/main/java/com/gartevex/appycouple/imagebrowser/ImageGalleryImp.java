/*
 * Keeps the gallery screen's selection and option flags and carries out actions on the selected
 * photos: saving them to the public Pictures folder, sharing, deleting after confirmation, and
 * editing a single photo in FeatherActivity. updateData reads the wedding, guest and both spouses
 * from MainApplication to work out the viewer type, which canEditPhotoSelection then uses, while
 * setGalleryData fills the flags the screen reads back through the getters. Adding, removing and
 * clearing selections, and the end of a save, call back to the gallery interface through a weak
 * reference so it can refresh its controls. A confirmed delete hands the gallery a rebuilt dataset
 * instead. Editing starts an activity under ACTION_REQUEST_FEATHER, and the owner must pass its
 * result to onActivityResult for the edited image to be uploaded.
 */
package com.gartevex.appycouple.imagebrowser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.aviary.android.feather.headless.utils.MegaPixels;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.FileHelper;
import com.gartevex.appycouple.helpers.Log;
import com.gartevex.appycouple.model.GalleryType;
import com.gartevex.appycouple.model.ViewerType;
import com.gartevex.appycouple.service.RemoteImageCache;
import com.gartevex.appycouple.service.ShareImageController;
import com.gartevex.appycouple.widget.AlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGalleryImp {
    /**
     * Request code for the editor activity; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int ACTION_REQUEST_FEATHER = 1;
    private static final String LOG_TAG = "GalleryImp";
    /**
     * Request code for the storage permission request; both permission listeners return false for
     * results with any other code.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 10;

    /**
     * Weak, so this object does not keep the gallery alive; every callback checks get() for null
     * before calling it.
     */
    WeakReference<ImageGalleryActivityInterface> gallery;
    /**
     * JSONObject keeps Object's equals and hashCode, so membership is by instance: remove,
     * contains and the delete filtering only match the same objects that were added.
     */
    private Set<JSONObject> selectedPhotos = new HashSet<>();
    private JSONObject wedding, guest, spouse1, spouse2;
    /**
     * These defaults hold until setGalleryData runs; slideshow is the only option on by default.
     */
    private Boolean editEnabled = false,
            social = false,
            airplayEnabled = false,
            slideshowEnabled = true,
            shareEnabled = false;
    private GalleryType galleryType = GalleryType.GalleryTypeDefault;
    private ViewerType viewerType;

    public ImageGalleryImp(ImageGalleryActivityInterface galleryActivity) {
        gallery = new WeakReference<>(galleryActivity);
        // Loads viewer data at once, so viewerType is set before any getter or edit check can run.
        updateData();
    }

    /*
     * Update wedding data, used when wedding info is updated.
     */
    public void updateData() {
        MainApplication appContext = MainApplication.get();

        RemoteImageCache.get().cleanBadUrlSet();

        wedding = appContext.getWedding();
        guest = appContext.getGuest();
        spouse1 = appContext.getSpouse(0);
        spouse2 = appContext.getSpouse(1);
        // Starts from the least privileged type and is raised only for an approved guest; a parse
        // failure part way through leaves it here.
        viewerType = ViewerType.ViewerTypeUnapprovedGuest;
        if (wedding != null) {
            try {
                boolean approved = guest.getBoolean("approved");
                if (approved) {
                    int gid = guest.getInt("gid");
                    int s1gid = spouse1.getInt("gid");
                    int s2gid = spouse2.getInt("gid");
                    // A guest is admin when its gid matches either spouse's gid. For example,
                    // guest gid 7 with spouse gids 7 and 9 gives ViewerTypeAdmin, and guest gid 8
                    // gives ViewerTypeApprovedGuest.
                    if (gid == s1gid || gid == s2gid) {
                        viewerType = ViewerType.ViewerTypeAdmin;
                    } else {
                        viewerType = ViewerType.ViewerTypeApprovedGuest;
                    }
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to parse guest data.", e);
            }
        }
    }

    /**
     * Read the gallery options from the data object.
     * @param galleryDataObj Gallery data holding the options
     */
    public void setGalleryData(JSONObject galleryDataObj) {
        try {
            // An option whose key is absent falls back to its default rather than keeping its
            // earlier value. A value that cannot be read as a boolean throws, which stops parsing
            // and leaves the later options as they were.
            editEnabled = galleryDataObj.has("editable") ? galleryDataObj.getBoolean("editable") : false;
            social = galleryDataObj.has("social") ? galleryDataObj.getBoolean("social") : false;
            airplayEnabled = galleryDataObj.has("airplay") ? galleryDataObj.getBoolean("airplay") : false;
            slideshowEnabled = galleryDataObj.has("slideshow") ? galleryDataObj.getBoolean("slideshow") : true;
            shareEnabled = galleryDataObj.has("share") ? galleryDataObj.getBoolean("share") : false;
            // galleryType is the only option that keeps its earlier value when its key is absent.
            if (galleryDataObj.has("galleryType")) {
                galleryType = GalleryType.forValue(galleryDataObj.getString("galleryType"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Failed to parse gallery data.", e);
        }
    }

    public GalleryType getGalleryType() {
        return galleryType;
    }

    public ViewerType getViewerType() {
        return viewerType;
    }

    public boolean isEditEnabled() {
        return editEnabled;
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    public boolean isSocial() {
        return social;
    }

    public boolean isSlideshowEnabled() {
        return slideshowEnabled;
    }

    public boolean isAirplayEnabled() {
        return airplayEnabled;
    }

    /*
     * Add photo data object to the selection set.
     */
    public void addPhotoToSelection(JSONObject photoData) {
        selectedPhotos.add(photoData);
        // Requests the photo into the local cache, which savePhotoSelection and editPhoto later
        // read by pid.
        RemoteImageCache.get().loadImageFromServerIfNeeded(photoData, true);
        notifyUpdateControls();
    }

    /*
     * Remove photo data object from the selection set.
     */
    public void removePhotoFromSelection(JSONObject photoData) {
        selectedPhotos.remove(photoData);
        notifyUpdateControls();
    }

    /*
     * Clear photo selections
     */
    public void clearPhotoSelection() {
        clearPhotoSelection(true);
    }

    /*
     * Clear photo selections
     */
    public void clearPhotoSelection(boolean updateControls) {
        // The set is emptied either way; callers pass false when they refresh the screen
        // themselves.
        selectedPhotos.clear();
        if (updateControls) {
            notifyUpdateControls();
        }
    }

    public boolean isPhotoInSelection(JSONObject photoData) {
        return selectedPhotos.contains(photoData);
    }

    /**
     * Admins may edit any non-empty selection, and an approved guest only when each selected
     * photo's gid matches the guest's own. With guest gid 5, photos with gids 5 and 5 are
     * editable, but 5 and 6 are not. An empty selection, a null guest or an unapproved viewer
     * gives false, and photos whose gid cannot be read do not block editing.
     */
    public boolean canEditPhotoSelection() {
        boolean hasEditPermissions = false;

        if (guest != null && selectedPhotos.size() > 0) {
            if (viewerType == ViewerType.ViewerTypeAdmin) {
                hasEditPermissions = true;
            }
            else if (viewerType == ViewerType.ViewerTypeApprovedGuest) {
                try {
                    // Starts true and is cleared by the first photo owned by another guest.
                    hasEditPermissions = true;
                    int gid = guest.getInt("gid");

                    for (JSONObject object : selectedPhotos) {
                        try {
                            // Cannot edit any item with different gid than current guest.
                            int ownerId = object.getInt("gid");
                            if (gid != ownerId) {
                                hasEditPermissions = false;
                                break;
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Error reading guest persmissions data. Editing permissions are disabled by default and rechecked on server.", e);
                        }
                    }
                } catch (JSONException e) {
                    // Without the guest's own gid no comparison can be made, so editing is
                    // refused.
                    hasEditPermissions = false;
                    Log.e(LOG_TAG, "Error reading guest persmissions data. Editing permissions are disabled by default and rechecked on server.", e);
                }
            }
        }

        return hasEditPermissions;
    }

    /*
     * Perform save operation on selection. Updates after operation.
     */
    public void savePhotoSelection(final PermissionActivity activity) {
        // Without mounted external storage nothing is saved, but controls are still refreshed.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(activity, activity.getString(R.string.sdcardrequired), Toast.LENGTH_SHORT).show();
            notifyUpdateControls();
        }
        else {
            activity.requestPermissions(REQUEST_WRITE_EXTERNAL_STORAGE,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionActivity.PermissionListener() {
                @Override
                public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
                        // Only the first entry is checked, since exactly one permission was
                        // requested.
                        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            String mediaPathName = activity.getResources().getString(R.string.media_path_name);
                            // The target folder is the public Pictures directory plus
                            // media_path_name; mkdirs creates any missing parent folders.
                            String outputFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + mediaPathName;
                            File outputFolder = new File(outputFolderName);
                            outputFolder.mkdirs();
                            Set<String> outputFileNames = new HashSet<>();
                            boolean allSaved = true;

                            // Stops at the first photo that fails to save.
                            for (JSONObject photoData : selectedPhotos) {
                                try {
                                    Integer pid = photoData.getInt("pid");
                                    String filePath = photoData.getString("filename");
                                    // Keeps the last path segment as the output name; for example,
                                    // "a/b/photo.jpg" gives "photo.jpg".
                                    String filename = filePath.split("/")[filePath.split("/").length - 1];

                                    File outFile = new File(outputFolder, filename);
                                    // Copies from the cached full-size file for this pid, so the
                                    // photo needs to be in RemoteImageCache, which
                                    // addPhotoToSelection requests.
                                    FileHelper.copyFile(RemoteImageCache.get().getCachedImageFullFilename(pid), outFile.toString());

                                    outputFileNames.add(outFile.getAbsolutePath());
                                    // Skips the failure handling below, which is reached only from
                                    // the catch branches.
                                    continue;
                                } catch (JSONException e) {
                                    Log.e(LOG_TAG, "Error getting photo information for saving", e);
                                    Toast.makeText(activity, activity.getString(R.string.saveimageerror), Toast.LENGTH_SHORT).show();
                                } catch (FileNotFoundException e) {
                                    Log.e(LOG_TAG, "File not found exception, cannot save", e);
                                    Toast.makeText(activity, activity.getString(R.string.saveimageerror), Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "IO exception, cannot save", e);
                                    Toast.makeText(activity, activity.getString(R.string.saveimageerror), Toast.LENGTH_SHORT).show();
                                }
                                // The selection is a HashSet with no set order, so which photos
                                // were copied before a failure is not predictable; those copies
                                // stay on disk and are still scanned below.
                                allSaved = false;
                                break;
                            }

                            // Registers the new files with the media scanner. The listener is
                            // called for each scanned path, not on the UI thread, so each refresh
                            // is posted back to the UI thread.
                            if (outputFileNames.size() > 0) {
                                MediaScannerConnection.scanFile(activity,
                                        outputFileNames.toArray(new String[outputFileNames.size()]),
                                        null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        notifyUpdateControls();
                                                    }
                                                });
                                            }
                                        });
                            }
                            else {
                                // With nothing saved there is no scan to wait for, so controls
                                // refresh at once.
                                notifyUpdateControls();
                            }

                            // The success toast shows only when no copy failed, which includes an
                            // empty selection.
                            if (allSaved) {
                                Toast.makeText(activity, activity.getString(R.string.gallery_save), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.permissions_not_granted), Toast.LENGTH_SHORT).show();
                            notifyUpdateControls();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /*
     * Share the selected photos.
     */
    public void sharePhotoSelection(PermissionActivity activity, PhotoController photoController) {
        ShareImageController.get().sharePhotos(activity, selectedPhotos, photoController);
    }

    /**
     * Confirms with singular or plural wording based on the selection size. On OK it deletes each
     * selected photo by pid through the PhotoController, then gives the gallery a copy of
     * galleryData without the selected objects.
     */
    public void deletePhotoSelection(PermissionActivity activity,
                                     final PhotoController photoController,
                                     final JSONArray galleryData) {
        String title;
        if (selectedPhotos.size() == 1) {
            title = activity.getString(R.string.confirmdeletephototitle);
        }
        else {
            title = activity.getString(R.string.confirmdeletephotostitle);
        }

        AlertDialogBuilder.showAlertDialog(activity, title,
                selectedPhotos.size() == 1 ?
                activity.getString(R.string.confirmdeletephoto) :
                activity.getString(R.string.confirmdeletephotos),
                new AlertDialogBuilder.AlertDialogListener() {
            @Override
            public void onOk() {
                // A photo with no readable pid is not sent for deletion, but it is still left out
                // of the new list below.
                for (JSONObject object : selectedPhotos) {
                    try {
                        int pid = object.getInt("pid");
                        photoController.deletePhoto(pid);
                    } catch (JSONException e) {
                    }
                }

                // Remove selected from dataset and popluate new array.
                ArrayList<JSONObject> list = new ArrayList<>();
                if (galleryData != null) {
                    int len = galleryData.length();

                    for (int j = 0; j < len; ++j) {
                        try {
                            JSONObject photoData = galleryData.getJSONObject(j);
                            // Matches by instance, so this removes only the very objects that were
                            // added to the selection from this array.
                            if (!selectedPhotos.contains(photoData)) {
                                list.add(photoData);
                            }
                        } catch (JSONException e) {

                        }
                    }
                }
                JSONArray newGalleryData = new JSONArray(list);

                // Cleared only after filtering, which needs the selection; the dataset is updated
                // here, but updateControls is not called.
                selectedPhotos.clear();
                notifyDataSetChanged(newGalleryData);
            }

            @Override
            public void onCancel() {
                // no-op
            }
        });
    }

    /**
     * Launch the Aviary editor for the single selected photo.
     */
    public void editPhoto(final PermissionActivity activity) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(activity, activity.getString(R.string.sdcardrequired), Toast.LENGTH_SHORT).show();
        }
        else if (selectedPhotos.size() == 1) {
            // With exactly one photo selected, toArray()[0] is that photo; with zero or several
            // selected, nothing happens.
            JSONObject object = (JSONObject) selectedPhotos.toArray()[0];
            try {
                final int pid = object.getInt("pid");
                Log.d(LOG_TAG, "Menu edit pressed for pid [" + String.valueOf(pid) + "]");

                activity.requestPermissions(REQUEST_WRITE_EXTERNAL_STORAGE,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new PermissionActivity.PermissionListener() {
                    @Override
                    public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
                        boolean rv = false;
                        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
                            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                Uri photoUri = Uri.parse("file://" + RemoteImageCache.get().getCachedImageFullFilename(pid));
                                editPhotoWithAviary(photoUri, activity);
                            } else {
                                Toast.makeText(activity, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                            }
                            rv = true;
                        }
                        return rv;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.editimageerror), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Take activity result and finish the requested operation.
     * @param requestCode result request code
     * @param resultCode result code
     * @param intent data result from activity
     */
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent,
                                 JSONObject photoData,
                                 PermissionActivity activity,
                                 PhotoController photoController) {

        switch (requestCode) {
            case ACTION_REQUEST_FEATHER:
                // Nothing is uploaded when the editor returns no intent or no data URI.
                if (null != intent) {
                    final Uri photoUri = intent.getData();
                    if (photoUri != null) {
                        Log.d(LOG_TAG, "Saving Aviary edited photo [" + photoUri.toString() + "]");
                        try {
                            // Puts the edited photo's pid on the intent before passing it on; if
                            // pid cannot be read, the intent goes on without it and the upload
                            // step still runs.
                            int pid = photoData.getInt("pid");
                            intent.putExtra("pid", pid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The intent, carrying the editor's output URI, goes to the take handler
                        // first, and the upload handler runs after it.
                        photoController.handlePhotoTakeActivityResult(activity, intent, false);
                        photoController.handlePhotoUploadActivityResult(activity);
                    }
                }
                break;
        }
    }

    /**
     * Get number of items selected.
     * @return Number of selected photos.
     */
    public int getSelectedPhotosCount() {
        return selectedPhotos.size();
    }

    // Notifies gallery to update controls after selection or edit has been performed.
    private void notifyUpdateControls() {
        if (gallery.get() != null) {
            gallery.get().updateControls();
        }
    }

    // Notifies gallery to update the dataset.
    private void notifyDataSetChanged(JSONArray newGalleryData) {
        if (gallery.get() != null) {
            gallery.get().updateDataset(newGalleryData);
        }
    }

    /*
     * Helper method to handle launching the Aviary Image Editing API.
     */
    private void editPhotoWithAviary(Uri uri, PermissionActivity activity) {
        Intent newIntent = new Intent(activity, FeatherActivity.class);
        newIntent.setData(uri);
        newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET");
        // Asks the editor for JPEG output at the app's configured quality and passes the ordinal
        // of MegaPixels.Mp5 as the high-resolution size; the result returns through
        // onActivityResult under ACTION_REQUEST_FEATHER.
        newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
        newIntent.putExtra("output-quality", activity.getResources().getInteger(R.integer.default_bitmap_compression));
        newIntent.putExtra("output-hires-megapixels", MegaPixels.Mp5.ordinal());
        newIntent.putExtra("effect-enable-fast-preview", true);
        activity.startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
    }
}
