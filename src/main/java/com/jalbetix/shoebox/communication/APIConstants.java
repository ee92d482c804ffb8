package com.jalbetix.shoebox.communication;

import org.joda.time.Duration;

public class APIConstants {

    public static final String APP_TOKEN = "YOUR_APP_TOKEN";

    /**
     * The system property shoebox.endpoint points both bases at another server, such as the API
     * stand-in on loopback.
     */
    public static final String ENDPOINT = System.getProperty( "shoebox.endpoint", "http://api.ancestry.com/" );
    public static final String ENDPOINT_TLS = System.getProperty( "shoebox.endpoint", "https://api.ancestry.com/" );

    /**
     * Lifetime of the tree list cache before a background refresh.
     */
    public static final Duration STANDARD_CACHE_LIFETIME = Duration.standardHours(6);
    /**
     * Lifetime of cached place suggestions, since place names rarely change.
     */
    public static final Duration EXTENDED_CACHE_LIFETIME = Duration.standardDays(10);

    /**
     * true gives the TLS base; false gives the plain HTTP base.
     */
    public static String getEndpoint( boolean irTLS ) {
        return irTLS ? ENDPOINT_TLS : ENDPOINT;
    }
}
