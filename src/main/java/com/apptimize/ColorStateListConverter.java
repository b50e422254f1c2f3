/*
 * Adapts ColorStateList to the JSON color converter, using only the list's default color.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ColorJsonConverter<ColorStateList> {
    @Override
    protected ColorStateList fromComponents(int r, int g, int b) {
        // Color.rgb makes the color fully opaque, so the result is a single-color list with alpha
        // 255.
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    @Override
    protected int[] toComponents(ColorStateList value) {
        int color = value.getDefaultColor();
        // The order red, green, blue, alpha matches the indices 0 to 3 that the base class reads.
        return new int[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
    }

    @Override
    public Class<ColorStateList> getEntityType() {
        return ColorStateList.class;
    }
}
