package com.apptimize;

/** How ViewKey.compare treats names that the compared key lacks. */
public class ComparisonOptions {

    /** When true a name missing from the other key is skipped; by default it is a mismatch. */
    boolean partial;
}
