/*
 * Small file utilities: taking the last path segment, two ways to copy bytes, and emptying or
 * creating a folder under the shared Pictures directory. copyfile(File, File) logs I/O errors and
 * returns normally; the String-based copyFile passes them to the caller.
 */
package com.gartevex.appycouple.helpers;

import android.os.Environment;
import android.widget.Toast;

import com.gartevex.appycouple.PermissionActivity;
import com.gartevex.appycouple.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    private static final String LOG_TAG = "FileHelper";

    public static String getFilenameFromPath(String path) {
        String filename;

        if( path == null ) {
            filename = null;
        } else {
            // Example: "a/b/c.jpg" gives "c.jpg". A path with no slash is returned whole, and
            // "a/b/" gives "b" because split drops trailing empty strings.
            String[] filepathParts = path.split("/");
            filename = filepathParts[filepathParts.length-1];
        }

        return filename;
    }

    public static void copyfile(File srFile, File dtFile) {
        try{
            if(!dtFile.exists()) {
                dtFile.createNewFile();
            }
            InputStream in = new FileInputStream(srFile);
            OutputStream out = new FileOutputStream(dtFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[4096];
            int len;
            // Copies in 4 KB chunks until read returns no more bytes.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        } catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, "File not found for copy", ex);
        } catch (IOException e) {
            Log.e(LOG_TAG, "IO Exception copy", e);
        }
    }

    public static void copyFile(String inFile, String outFile) throws IOException {
        InputStream inFileStream  = new FileInputStream(inFile);
        OutputStream outFileStream = new FileOutputStream(outFile);

        copyFile(inFileStream, outFileStream);

        inFileStream.close();
        outFileStream.close();
    }

    /**
     * Copies until end of stream (-1). It closes neither stream, so the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * If the folder is missing, it is created, and a toast reports failure. If it exists as a
     * directory, each direct child is deleted; non-empty subdirectories stay, because File.delete
     * removes only empty directories.
     */
    public static void cleanFolder(PermissionActivity activity, String folderName) {
        // Check directory if exists.  If so, remove all files from it.  If not, create it.
        File photoPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
        if(!photoPath.exists()) {
            if(!photoPath.mkdirs()) {
                Toast.makeText(activity,
                        activity.getResources().getString(R.string.unable_to_create_directory),
                        Toast.LENGTH_SHORT).show();
            }
        } else if( photoPath.isDirectory() ) {
            // Remove all files from this folder
            String[] children = photoPath.list();
            // list() returns null on an I/O error, which is treated here as an empty folder.
            if (children == null) children = new String[0];
            Log.e("", "Files "+children.length);
            for (int i = 0; i < children.length; i++) {
                new File(photoPath, children[i]).delete();
            }
        }
    }

}
