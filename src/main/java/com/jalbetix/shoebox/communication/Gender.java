/*
 * Gender options for a new person; PersonClient sends the constant name, MALE or FEMALE, as text.
 */
package com.jalbetix.shoebox.communication;

public enum Gender {
    MALE, FEMALE
}
