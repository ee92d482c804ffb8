package com.jalbetix.shoebox.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a photo file as the raw body of one POST (Content-Type image/jpeg) and gives back the
 * response body. The transfer runs on the thread that calls waitForResult.
 */
public class FileUploader {
	private static final String TAG = FileUploader.class.getSimpleName();
	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT_MS = 30000;

	public interface ProgressListener {
		void progressChanged(int percent);
	}

	/**
	 * isNetworkError() is true when the connection failed, false when the server answered with an
	 * error status.
	 */
	public static class FileUploadException extends Exception {
		private final boolean networkError;

		public FileUploadException(String message, Throwable cause, boolean networkError) {
			super(message, cause);
			this.networkError = networkError;
		}

		public boolean isNetworkError() {
			return networkError;
		}
	}

	private final String url;
	private final File file;
	private final ProgressListener listener;

	public FileUploader(String url, File file, ProgressListener listener) {
		this.url = url;
		this.file = file;
		this.listener = listener;
	}

	/**
	 * Blocks until the server has answered. Progress goes to the listener each time the whole
	 * percentage sent changes.
	 */
	public String waitForResult() throws FileUploadException {
		HttpURLConnection connection = null;
		int status;
		try {
			long length = file.length();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "image/jpeg");
			// A fixed length streams the file instead of buffering it all in memory.
			connection.setFixedLengthStreamingMode((int) length);

			try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
				byte[] buffer = new byte[BUFFER_SIZE];
				long sent = 0;
				int lastPercent = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					sent += read;
					int percent = (int) (sent * 100 / length);
					if (percent != lastPercent && listener != null) {
						listener.progressChanged(percent);
						lastPercent = percent;
					}
				}
				out.flush();
			}

			status = connection.getResponseCode();
			if (status >= 200 && status < 300) {
				return readAll(connection.getInputStream());
			}
			InputStream error = connection.getErrorStream();
			String body = error != null ? readAll(error) : "";
			Log.d(TAG, "Upload answered " + status + ": " + body);
		} catch (IOException e) {
			throw new FileUploadException("Upload failed: " + e.getMessage(), e, true);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		throw new FileUploadException("Upload failed with HTTP status " + status, null, false);
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
