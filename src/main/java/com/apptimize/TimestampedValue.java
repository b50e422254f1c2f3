/*
 * An immutable pairing of a Date and a String. It is created through the package-visible
 * constructor and read through getters.
 */
package com.apptimize;

import java.util.Date;

public class TimestampedValue
{

    private TimestampedValue(Date date, String value)
    {
        this.date = date;
        this.value = value;
    }

    TimestampedValue(Date date, String value, TimestampedValueAccess access)
    {
        this(date, value);
    }

    public Date getDate()
    {
        // Returns the stored Date object itself, not a copy.
        return date;
    }

    public String getValue()
    {
        return value;
    }

    private final Date date;
    private final String value;

}
