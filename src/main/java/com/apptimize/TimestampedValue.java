package com.apptimize;

import java.util.Date;

public class TimestampedValue
{

    private TimestampedValue(Date date, String s)
    {
        this.date = date;
        value = s;
    }

    /* synthetic */ TimestampedValue(Date date, String s, TimestampedValueAccess access)
    {
        this(date, s);
    }

    public Date getDate()
    {
        return date;
    }

    public String getValue()
    {
        return value;
    }

    private final Date date;
    private final String value;

}
