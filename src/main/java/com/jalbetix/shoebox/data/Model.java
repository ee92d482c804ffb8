/*
 * Base class for data objects read from a Cursor, with one typed helper for reading a column by
 * name.
 */
package com.jalbetix.shoebox.data;

import android.database.Cursor;

import org.joda.time.DateTime;

public abstract class Model {

    /**
     * Returns null when the column is missing or holds SQL NULL, and for any class not listed
     * below. Booleans come from an int column and are true only for 1, so 2 reads as false.
     * DateTime treats the stored long as Joda milliseconds since the epoch.
     */
    protected <T> T getColumnValue(Cursor c, String column, Class<T> myClass) {
        int index = c.getColumnIndex(column);
        if (index == -1 || c.isNull(index)) {
            return null;
        }

        @SuppressWarnings("unchecked")
        T returnValue = null;

        if(myClass == Long.class){
            returnValue =  (T) (Long) c.getLong(index);
        }
        else if (myClass == Integer.class) {
            returnValue = (T) (Integer) c.getInt(index);
        }
        else if (myClass == Double.class) {
            returnValue = (T) (Double) c.getDouble(index);
        }
        else if (myClass == Float.class) {
            Float d = c.getFloat(index);
            returnValue = (T) d;
        } else if (myClass == String.class) {
            returnValue = (T) c.getString(index);
        } else if (myClass == DateTime.class) {
            Long timestamp = c.getLong(index);
            returnValue = (timestamp == null ? null : (T) new DateTime(timestamp));
        }
        else if (myClass == Boolean.class) {
            Integer b = c.getInt(index);
            returnValue = (b == null ? null : (T) (Boolean) (b == 1));
        }
        return returnValue;
    }

}
