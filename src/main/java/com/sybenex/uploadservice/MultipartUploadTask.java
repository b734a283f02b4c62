/*
 * Writes the upload's files as one multipart/form-data body. Each file becomes a part made of its
 * header bytes, the file's bytes and a CRLF, and the body ends with the closing boundary line.
 * getBodyLength must count exactly the bytes writeBody sends, so both build the headers through
 * partHeader and closing.
 */
package com.sybenex.uploadservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

/**
 * Sends the files as parts of a multipart/form-data body.
 */
public class MultipartUploadTask extends HttpUploadTask {

	private static final String NEW_LINE = "\r\n";

	/**
	 * Made once per task from the clock, so the Content-Type header, every part header and the
	 * closing line share one boundary.
	 */
	private final String boundary = "-------UploadServiceBoundary" + System.nanoTime();

	@Override
	protected void setupHttpUrlConnection(HttpURLConnection connection) throws IOException {
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	private byte[] partHeader(UploadFile file) throws UnsupportedEncodingException {
		return ("--" + boundary + NEW_LINE
				+ "Content-Disposition: form-data; name=\"" + file.paramName + "\"; filename=\"" + file.fileName + "\"" + NEW_LINE
				+ "Content-Type: " + file.contentType + NEW_LINE + NEW_LINE).getBytes("UTF-8");
	}

	private byte[] closing() throws UnsupportedEncodingException {
		return ("--" + boundary + "--" + NEW_LINE).getBytes("UTF-8");
	}

	@Override
	protected long getBodyLength() throws UnsupportedEncodingException {
		long length = closing().length;
		for (UploadFile file : params.getFiles()) {
			// NEW_LINE.length() counts chars, which equals its UTF-8 byte count because CR and LF
			// are ASCII. For example, a 100-byte file with a 150-byte header adds 100 + 150 + 2 =
			// 252.
			length += partHeader(file).length + file.length() + NEW_LINE.length();
		}
		return length;
	}

	@Override
	protected void writeBody() throws IOException {
		for (UploadFile file : params.getFiles()) {
			writeBytes(partHeader(file));
			writeStream(file.getStream());
			writeBytes(NEW_LINE.getBytes("UTF-8"));
		}
		writeBytes(closing());
	}
}
