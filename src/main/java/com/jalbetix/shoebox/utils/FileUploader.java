package com.jalbetix.shoebox.utils;

import java.io.File;

public class FileUploader {
	public interface ProgressListener {
		void progressChanged(int percent);
	}

	public static class FileUploadException extends Exception {
		public boolean isNetworkError() {
			return false;
		}
	}

	public FileUploader(String url, File file, ProgressListener listener) {
	}

	public String waitForResult() throws FileUploadException {
		return null;
	}
}
