package com.apptimize;

/** A drawable known by its description. */
public class DrawableBase {

    private final String description;

    public DrawableBase(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
