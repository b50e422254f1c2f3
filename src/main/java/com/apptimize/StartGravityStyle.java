/*
 * Reads and writes only the horizontal, start/end-aware bits of a TextView's gravity, using one
 * mask for both directions so read and write cover the same bits.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

/** The horizontal (start/end) part of a TextView's gravity. */
class StartGravityStyle extends GravityStyle {

    StartGravityStyle(Void marker) {
    }

    @Override
    public Integer getValue(TextView view) {
        return view.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    @Override
    public void setValue(TextView view, Integer value) {
        setGravityBits(view, value, Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }
}
