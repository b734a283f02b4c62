/*
 * Uploads the first file in the task parameters as the raw request body, adding no extra
 * connection setup; the body length is that file's length.
 */
package com.sybenex.uploadservice;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class BinaryUploadTask extends HttpUploadTask {

	@Override
	protected void setupHttpUrlConnection(HttpURLConnection connection) throws IOException {
	}

	@Override
	protected long getBodyLength() throws UnsupportedEncodingException {
		return params.getFiles().get(0).length();
	}

	@Override
	protected void writeBody() throws IOException {
		writeStream(params.getFiles().get(0).getStream());
	}
}
