package com.jalbetix.shoebox.sharing;

/**
 * Where an upload can be shared.
 */
public enum ShareType {
    FACEBOOK, TWITTER, EMAIL
}
