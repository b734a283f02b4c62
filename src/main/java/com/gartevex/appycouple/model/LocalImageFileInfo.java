/*
 * Holds a local image's Uri, an integer id and a publish flag, and carries them between Android
 * components as a Parcelable. CREATOR rebuilds an instance through the Parcel constructor. That
 * constructor reads the fields in the same order writeToParcel writes them: the Uri as a string,
 * then the int, then the flag as one byte.
 */
package com.gartevex.appycouple.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class LocalImageFileInfo implements Parcelable{

    public static final Parcelable.Creator<LocalImageFileInfo> CREATOR  = new Parcelable.Creator<LocalImageFileInfo>() {
        public LocalImageFileInfo createFromParcel(Parcel in) {
            return new LocalImageFileInfo(in);
        }
 
        public LocalImageFileInfo[] newArray(int size) {
            return new LocalImageFileInfo[size];
        }
    };	
	
	// Private fields
	private Uri fileUri;
	private int existingPID;
	private boolean publishPhoto;
	
	// Constructor
	public LocalImageFileInfo(Uri aFileUri, int aExistingPID, boolean aPublishPhoto) 
	{
        this.fileUri = aFileUri;
        this.existingPID = aExistingPID;
        this.publishPhoto = aPublishPhoto;
	}
	
    public LocalImageFileInfo(Parcel in) 
	{
        readFromParcel(in);
    }
	
	public Uri getFileUri() { return fileUri; }
	public int getExistingPID() { return existingPID; }
	public boolean isPublishPhoto() { return publishPhoto; }
	
	@Override
	public int describeContents() {
		return 0;
	}	
	
	private void readFromParcel(Parcel in)
	{
		// Reads must mirror the write order exactly, because swapping any pair would misread every
		// field after it.
		this.fileUri = Uri.parse(in.readString());
        this.existingPID = in.readInt();
        // Any nonzero byte reads as true, which matches the 1 or 0 written in writeToParcel.
        this.publishPhoto = in.readByte() != 0;
    }	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(fileUri.toString());
		dest.writeInt(existingPID);
        dest.writeByte((byte)(publishPhoto ? 1 : 0)); // if publishPhoto == true, byte == 1
	}
}
