/*
 * Tests the upload service's HTTP tasks against a JDK HttpServer on a free loopback port. The
 * handler counts every request in attempts and closes the first failFirst exchanges without an
 * answer. Later requests have their body and Content-Length recorded and get answerCode with the
 * body "done". A broadcast receiver turns errors and completions into text in events. upload()
 * starts a request, runs the started service, and waits for the first event.
 */
package com.gartevex.appycouple.service;

import static com.gartevex.appycouple.service.UploadTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sybenex.uploadservice.BinaryUploadTask;
import com.sybenex.uploadservice.HttpUploadTask;
import com.sybenex.uploadservice.MultipartUploadRequest;
import com.sybenex.uploadservice.UploadServiceBroadcastReceiver;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload task against a local server that fails the first attempts, then answers. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	private HttpServer http;
	private final AtomicInteger attempts = new AtomicInteger();
	private volatile int failFirst;
	private volatile int answerCode = 200;
	/**
	 * The fields written by the server thread and read by the test thread are volatile.
	 */
	private volatile byte[] received;
	private volatile String contentLength;
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private File file;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, and url() reads the chosen one back.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			// Every request is counted, including the dropped ones; with failFirst 2, attempts 1
			// and 2 fail and attempt 3 is answered.
			if (attempts.incrementAndGet() <= failFirst) {
				exchange.close();
				return;
			}
			received = exchange.getRequestBody().readAllBytes();
			contentLength = exchange.getRequestHeaders().getFirst("Content-Length");
			// The length 4 is the byte count of "done".
			exchange.sendResponseHeaders(answerCode, 4);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write("done".getBytes());
			}
		});
		http.start();
		new UploadServiceBroadcastReceiver() {
			@Override
			public void onError(String uploadId, Exception exception) {
				events.add("error");
			}

			@Override
			public void onCompleted(String uploadId, int code, byte[] body) {
				// A completion is recorded as its code and body, for example "200 done".
				events.add(code + " " + new String(body));
			}
		}.register(app());
		file = new File(app().getCacheDir(), "photo.jpg");
		Files.write(file.toPath(), "0123456789".getBytes());
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	private void upload(MultipartUploadRequest request, int maxRetries) throws Exception {
		// The content type is sent as given, which the multipart check below relies on.
		request.addFileToUpload(file.getPath(), "file", "photo.jpg", "images/jpeg")
				.setAutoDeleteFilesAfterSuccessfulUpload(true)
				.setMaxRetries(maxRetries)
				.startUpload();
		runStartedUploads();
		waitFor(() -> !events.isEmpty());
	}

	private String url() {
		return "http://localhost:" + http.getAddress().getPort() + "/upload";
	}

	@Test
	public void failedAttemptsAreRetriedAndTheFileIsDeletedAfterSuccess() throws Exception {
		failFirst = 2;
		upload(new MultipartUploadRequest(app(), url()), 2);
		assertEquals("200 done", events.get(0));
		// maxRetries 2 allows 1 + 2 = 3 attempts, and the third succeeds.
		assertEquals(3, attempts.get());
		assertTrue(new String(received).contains("name=\"file\"; filename=\"photo.jpg\"\r\nContent-Type: images/jpeg\r\n\r\n0123456789\r\n"));
		// With auto-delete set, the file is removed after a successful upload.
		assertFalse(file.exists());
	}

	@Test
	public void errorAfterTheLastRetryKeepsTheFile() throws Exception {
		failFirst = 9;
		upload(new MultipartUploadRequest(app(), url()), 1);
		assertEquals("error", events.get(0));
		// maxRetries 1 allows 2 attempts; both are dropped, so the result is an error and the file
		// stays.
		assertEquals(2, attempts.get());
		assertTrue(file.exists());
	}

	@Test
	public void serverRefusalIsACompletionWithItsCodeAndKeepsTheFile() throws Exception {
		answerCode = 500;
		upload(new MultipartUploadRequest(app(), url()), 3);
		// A 500 answer arrives as a completion, not an error, with one attempt and no retry, and
		// the file is not deleted.
		assertEquals("500 done", events.get(0));
		assertEquals(1, attempts.get());
		assertTrue(file.exists());
	}

	@Test
	public void binaryTaskSendsTheFileAsTheRawBody() throws Exception {
		upload(new MultipartUploadRequest(app(), url()) {
			@Override
			protected Class<? extends HttpUploadTask> getTaskClass() {
				// Switching the task class sends the file as the raw body: the 10 bytes
				// "0123456789" with Content-Length 10.
				return BinaryUploadTask.class;
			}
		}, 0);
		assertEquals("200 done", events.get(0));
		assertArrayEquals("0123456789".getBytes(), received);
		assertEquals("10", contentLength);
	}
}
