/*
 * Shares one photo fetched from a URL, or several cached photos, through the Android share
 * chooser, after checking that external storage is mounted and asking the activity for
 * write-storage permission. The public entry points only check storage and request the permission;
 * the permission listener then calls a private worker, which writes copies under a folder named by
 * a string resource inside the public Pictures directory and hands their URIs to an ACTION_SEND or
 * ACTION_SEND_MULTIPLE chooser. Each share runs FileHelper.cleanFolder on that folder before
 * writing its copies. The class keeps no per-share state; one instance is reached through get().
 */
package com.gartevex.appycouple.service;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.gartevex.appycouple.MainApplication;
import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.PhotoController;
import com.gartevex.appycouple.R;
import com.gartevex.appycouple.helpers.FileHelper;
import com.gartevex.appycouple.helpers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareImageController
{
    /**
     * The tag reads "UploadImageController", so log lines from both controllers share one tag.
     */
    private static final String LOG_TAG = "UploadImageController";

    private static ShareImageController _instance = null;
    /**
     * Request code given to PermissionActivity.requestPermissions; each listener compares it with
     * the code of a result to tell its own result from others, and both share paths use this same
     * value.
     */
    private static final int REQUEST_SHARE_WRITE_EXTERNAL_STORAGE = 11;


    /**
     * Lazy singleton: the field is checked without a lock, and only while it is still null does
     * the call enter the synchronized getSync, which checks again so two racing callers get one
     * instance.
     */
    public static ShareImageController get()
    {
        if(_instance == null)
        {
            _instance = getSync();
        }

        return _instance;
    }

    private static synchronized ShareImageController getSync()
    {
        if(_instance == null)
        { //re-check within synch block

            _instance = new ShareImageController();
        }

        return _instance;
    }


    /**
     * url, subject and body are captured by the permission listener, so the download and the
     * chooser happen only when the permission result arrives, not during this call. A null subject
     * or body later leaves that extra off the intent.
     */
    public void sharePhoto(final PermissionActivity activity, final String url, final String subject, final String body, final PhotoController photoController){

        Log.d(LOG_TAG, "sharePhoto:[" + url + "][" + subject + "][" + body + "]");

        String state = Environment.getExternalStorageState();

        // When storage is not mounted, no permission is requested and the user only sees the
        // toast.
        if( ! Environment.MEDIA_MOUNTED.equals(state)){
            // The SD card is not available
            Toast.makeText(activity, activity.getString(R.string.sdcardrequired), Toast.LENGTH_SHORT).show();
        }else {
            activity.requestPermissions(REQUEST_SHARE_WRITE_EXTERNAL_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionActivity.PermissionListener() {
                @Override
                public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
                    // For a foreign request code the listener returns false and does nothing; for
                    // its own code it returns true whether or not access was granted.
                    if (requestCode == REQUEST_SHARE_WRITE_EXTERNAL_STORAGE) {
                        // Only one permission is requested, so index 0 holds its name and result.
                        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            sharePhotoInt(activity, url, subject, body, photoController);
                        } else {
                            Toast.makeText(activity, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    } else {
                        return false;
                    }

                }
            });
        }
    }

    /**
     * Builds a subject from the couple's first names, then passes it to the four-argument
     * overload, which checks storage again and asks for the permission.
     */
    public void sharePhotos(final PermissionActivity activity, final Set<JSONObject> photosToUpload, final PhotoController photoController){
        String state = Environment.getExternalStorageState();

        if( ! Environment.MEDIA_MOUNTED.equals(state)){
            // The SD card is not available
            Toast.makeText(activity, activity.getString(R.string.sdcardrequired), Toast.LENGTH_SHORT).show();
        }else {
            //build subject
            String subject;

            try {

                MainApplication appContext = (MainApplication) activity.getApplicationContext();

                // Spouse 0 fills the first format argument and spouse 1 the second; names "A" and
                // "B" give String.format(sharedimagesubject, "A", "B").
                JSONObject profile1 = appContext.getSpouse(0);
                JSONObject profile2 = appContext.getSpouse(1);

                // A null profile gives an empty name, but a profile without "firstname" makes
                // getString throw JSONException, which aborts the share below.
                String partnerName = (profile1 == null? "" : profile1.getString("firstname"));
                String myName = (profile2 == null? "" : profile2.getString("firstname"));


                // If either name is empty, the fixed no-data subject is used instead of the
                // formatted one.
                if(partnerName.equals("") || myName.equals("")){
                    subject = activity.getString(R.string.sharedimagesubject_nodata);
                }else {
                    subject = String.format(activity.getString(R.string.sharedimagesubject), partnerName, myName);
                }
            }catch (JSONException ex){
                Log.e(LOG_TAG, "An error occured getting image information to share", ex);
                Toast.makeText(activity, activity.getString(R.string.sharedimageerror), Toast.LENGTH_SHORT).show();

                return;
            }

            sharePhotos(activity, photosToUpload, photoController, subject);
        }

    }


    /**
     * The caller fixes the subject here; storage is checked again because this overload can also
     * be called directly.
     */
    public void sharePhotos(final PermissionActivity activity, final Set<JSONObject> photosToUpload, final PhotoController photoController, final String subject){

        String state = Environment.getExternalStorageState();

        if( ! Environment.MEDIA_MOUNTED.equals(state)){
            // The SD card is not available
            Toast.makeText(activity, activity.getString(R.string.sdcardrequired), Toast.LENGTH_SHORT).show();
        }else {
            activity.requestPermissions(REQUEST_SHARE_WRITE_EXTERNAL_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionActivity.PermissionListener() {
                @Override
                public boolean onResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (requestCode == REQUEST_SHARE_WRITE_EXTERNAL_STORAGE) {
                        if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                            sharePhotosInt(activity, photosToUpload, photoController, subject);
                        } else {
                            Toast.makeText(activity, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    } else {
                        return false;
                    }

                }
            });
        }

    }

    /**
     * Runs from the permission listener. Body text is built only for exactly one photo; with zero
     * or several photos it is the empty string.
     */
    private void sharePhotosInt(final PermissionActivity activity, final Set<JSONObject> photosToUpload, final PhotoController photoController, final String subject){

        String body;
        ArrayList<Uri> uris = new ArrayList<Uri>();


        if(photosToUpload.size() == 1){

            // A Set has no index, so toArray()[0] takes its single element.
            body = formatTestBodyForPhoto(activity, (JSONObject)photosToUpload.toArray()[0]);
        }else {
            body = "";
        }

        String sharingTmpFolder = getSharingTmpFolder(activity);

        // The clean runs before this share writes any copy, so it only acts on files left by
        // earlier shares.
        FileHelper.cleanFolder(activity, sharingTmpFolder);

        //create a copy of the photos in order to share them
        try {

            // A photo without "pid" throws JSONException and stops the whole share, including
            // photos already copied; an IOException on one photo only skips that photo, so the
            // chooser can open with fewer URIs than photos selected.
            for (JSONObject photo : photosToUpload) {

                Integer photoId = photo.getInt("pid");

                try {
                    FileInputStream inFileStream = new FileInputStream(RemoteImageCache.get().getCachedImageFullFilename(photoId));
                    // The copy goes to Pictures/<sharing folder>/photo_<pid>.jpg; pid 42 gives
                    // photo_42.jpg, so each photo of one share gets its own file.
                    String outFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + sharingTmpFolder + File.separator + "photo_" + photoId + ".jpg";
                    File outFile = new File(outFilename);
                    FileOutputStream outFileStream = new FileOutputStream(outFile.toString());


                    FileHelper.copyFile(inFileStream, outFileStream);

                    inFileStream.close();
                    outFileStream.close();

                    Uri tempUri = Uri.parse("file://" + outFile.toString());
                    uris.add(tempUri);

                } catch (IOException ex) {
                    Log.e(LOG_TAG, "An error occured saving photo for intent receivers", ex);
                    Toast.makeText(activity, activity.getString(R.string.sharedimageerror), Toast.LENGTH_SHORT).show();

                }

            }
        } catch (JSONException ex){
            Log.e(LOG_TAG, "An error occured getting image information to share", ex);
            Toast.makeText(activity, activity.getString(R.string.sharedimageerror), Toast.LENGTH_SHORT).show();

            return;
        }

        sharePhotos(activity, uris, body, subject);
    }



    /**
     * Downloads the image at url into one fixed file whose name starts with a dot, in the sharing
     * folder, and shares it with ACTION_SEND. A result of zero or less from
     * PhotoController.fetchImage counts as a failed download and only shows a toast.
     */
    private void sharePhotoInt(PermissionActivity activity, String url, String subject, String body, final PhotoController photoController){

        String sharingTmpFolder = getSharingTmpFolder(activity);

        FileHelper.cleanFolder(activity, sharingTmpFolder);

        String outFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator+ sharingTmpFolder + File.separator+ ".ac_photo.jpg";
        File tempPhotoFile = new File(outFilename);


        if(tempPhotoFile != null && PhotoController.fetchImage(url, tempPhotoFile) > 0) {
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/jpeg");


            Uri imageUri = Uri.fromFile(tempPhotoFile);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);

            if(subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            if(body != null) {
                intent.putExtra(Intent.EXTRA_TEXT, body);
            }
            // createChooser makes the system show the app picker each time, titled with the
            // share_photo_with string.
            activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.share_photo_with)));
        }else{
            // A granted share runs on the page's bridge thread, so the toast goes to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, activity.getResources().getString(R.string.failed_to_fetch_photo), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }


    /**
     * Builds one ACTION_SEND_MULTIPLE intent for all copies. The body goes into EXTRA_TEXT as a
     * one-element string list and is added even when empty; an empty URI list still opens the
     * chooser.
     */
    private void sharePhotos(PermissionActivity activity,  ArrayList<Uri> uriList, String bodyString, String subjectString){

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/jpeg");


        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.putExtra(Intent.EXTRA_SUBJECT, subjectString);


        ArrayList<String> extra_text = new ArrayList<String>();
        extra_text.add(bodyString);
        intent.putStringArrayListExtra(Intent.EXTRA_TEXT, extra_text);

        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sharedimageintenttitle)));

    }


    /**
     * Joins title, subtitle, content and description with newlines, skipping fields that are
     * missing or empty; title "T", subtitle "" and content "C" give "T\nC". The newline is written
     * before each later field, so with no title the text starts with "\n". On any exception the
     * text built so far is returned after an error toast.
     */
    private String formatTestBodyForPhoto(PermissionActivity activity, JSONObject photoData){

        String body = "";

        try {
            String value;

            if (photoData.has("title")) {
                value = photoData.getString("title");
                if (!value.equals("")) {
                    body += value;
                }
            }

            if (photoData.has("subtitle")) {
                value = photoData.getString("subtitle");
                if (!value.equals("")) {
                    body += "\n" + value;
                }
            }

            if (photoData.has("content")) {
                value = photoData.getString("content");
                if (!value.equals("")) {
                    body += "\n" + value;
                }
            }

            if (photoData.has("description")) {
                value = photoData.getString("description");
                if (!value.equals("")) {
                    body += "\n" + value;
                }
            }
        }catch (Exception ex){
            Log.e(LOG_TAG, "An error occured getting image information to share", ex);
            Toast.makeText(activity, activity.getString(R.string.sharedimageerror), Toast.LENGTH_SHORT).show();
        }

        return body;
    }


    /**
     * The folder name is a string resource; both share paths put it under the public Pictures
     * directory and pass it to FileHelper.cleanFolder.
     */
    private String getSharingTmpFolder(PermissionActivity activity){
        return activity.getResources().getString(R.string.sharing_tmp_media_path_name);
    }

}
