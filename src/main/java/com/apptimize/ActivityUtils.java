package com.apptimize;

import android.graphics.Point;
import android.view.View;

import org.json.JSONObject;

class ActivityUtils {

    /** The screen position of the view's parent coordinate space: add the view's left/top to get its screen position. */
    static Point getScreenOffset(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /** The view's content description, or JSON null. */
    static Object describe(View view) {
        CharSequence description = view.getContentDescription();
        return description == null ? JSONObject.NULL : description.toString();
    }
}
