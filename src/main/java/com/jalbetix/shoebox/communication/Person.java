/*
 * A tree person as returned by the people lookup and sent as attachment tags; identity is the
 * person ID alone, and the display text adds the life span when present.
 */
package com.jalbetix.shoebox.communication;

import com.google.gson.annotations.SerializedName;

public class Person {
    public String name;
    public String personId;

    /**
     * This JSON key is exactly "Date"; the other fields get upper camel case names from the shared
     * naming policy.
     */
    @SerializedName("Date")
    public String lifeSpan;
    public float[] point;

    /**
     * Starts true, so only people whose data sets it false get an upload assigned as default photo
     * by PersonClient.
     */
    public boolean hasDefaultPhoto = true;

    public Person() {}

    public Person( String irName, String irPersonId ) {
        name = irName;
        personId = irPersonId;
    }

    @Override
    public String toString() {
        // For example, name "Ann" with lifeSpan "1900-1980" shows as "Ann (1900-1980)"; a null or
        // empty lifeSpan shows the name alone.
        if ( lifeSpan != null && lifeSpan.length() > 0 ) {
            return name + " (" + lifeSpan + ")";
        } else {
            return name;
        }
    }

    @Override
    public boolean equals( Object o ) {
        if ( !( o instanceof Person ) ) {
            return false;
        } else {
            Person p = ( Person )o;
            // Two persons are equal when their IDs match, whatever their names or life spans.
            return p.personId.equals( personId );
        }
    }
}
