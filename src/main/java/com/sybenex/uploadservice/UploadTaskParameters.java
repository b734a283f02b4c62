package com.sybenex.uploadservice;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What an upload request passes to its task through the service intent.
 */
public class UploadTaskParameters implements Serializable {

	String id;
	String url;
	String method = "POST";
	String customUserAgent;
	int maxRetries;
	boolean autoDeleteFilesAfterSuccessfulUpload;
	boolean usesFixedLengthStreamingMode = true;
	private final ArrayList<UploadFile> files = new ArrayList<UploadFile>();

	public ArrayList<UploadFile> getFiles() {
		return files;
	}
}
