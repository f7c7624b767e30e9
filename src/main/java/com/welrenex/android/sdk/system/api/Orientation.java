/*
 * Four screen orientations, each labelled with its own constant name; the constructor's index
 * argument is not stored.
 */
package com.welrenex.android.sdk.system.api;

/**
 * Indicates screen Orientation.
 */
public enum Orientation
{
    PORTRAIT(0, "PORTRAIT"),
    LANDSCAPE(1, "LANDSCAPE"),
    REVERSE_PORTRAIT(2, "REVERSE_PORTRAIT"),
    REVERSE_LANDSCAPE(3, "REVERSE_LANDSCAPE");

    private String label;

    Orientation(int index, String label)
    {
        this.label = label;
    }

    public final String getLabel()
    {
        return this.label;
    }
}
