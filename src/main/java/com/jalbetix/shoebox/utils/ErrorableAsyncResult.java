package com.jalbetix.shoebox.utils;

/**
 * The result of a background task, or the exception that stopped it.
 */
public class ErrorableAsyncResult<T> {
	private T result;
	private Exception exception;

	public ErrorableAsyncResult(T result) {
		this.result = result;
	}

	public ErrorableAsyncResult(Exception exception) {
		this.exception = exception;
	}

	/**
	 * Throws the exception that stopped the task, if any.
	 */
	public T getResult() throws Exception {
		if (exception != null) {
			throw exception;
		}
		return result;
	}
}
