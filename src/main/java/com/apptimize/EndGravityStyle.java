/*
 * Reads and writes only the vertical gravity bits of a TextView.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

/** The vertical part of a TextView's gravity. */
class EndGravityStyle extends GravityStyle {

    EndGravityStyle(Void marker) {
    }

    @Override
    public Integer getValue(TextView view) {
        // For example, a gravity of Gravity.BOTTOM | Gravity.RIGHT gives Gravity.BOTTOM.
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Override
    public void setValue(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.VERTICAL_GRAVITY_MASK);
    }
}
