package com.sybenex.uploadservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A file to upload, with the form field name, file name and content type it is sent under.
 */
public class UploadFile implements Serializable {

	final String path;
	final String paramName;
	final String fileName;
	final String contentType;

	UploadFile(String path, String paramName, String fileName, String contentType) {
		this.path = path;
		this.paramName = paramName;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	public long length() {
		return new File(path).length();
	}

	public InputStream getStream() throws FileNotFoundException {
		return new FileInputStream(path);
	}
}
