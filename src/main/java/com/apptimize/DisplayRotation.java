/*
 * Returns the rotation of the given display by calling Display.getRotation().
 */
package com.apptimize;

import android.view.Display;

class DisplayRotation {
    public static int getRotation(Display defaultDisplay) {
        return defaultDisplay.getRotation();
    }
}
