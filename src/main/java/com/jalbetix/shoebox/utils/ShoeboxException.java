/*
 * A checked exception for the app that carries a message and, through the second constructor, a
 * cause.
 */
package com.jalbetix.shoebox.utils;

public class ShoeboxException extends Exception {
	private static final long	serialVersionUID	= 1L;

	public ShoeboxException(String detailMessage) {
		super(detailMessage);
	}

	public ShoeboxException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
