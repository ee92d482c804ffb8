package com.jalbetix.shoebox.communication;

/**
 * Holds an error's type and message as two plain strings.
 */
public class APIError {
    // TODO: Do something with the API error

    public String type;
    public String message;
}
