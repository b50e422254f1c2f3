package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ColorJsonConverter<ColorStateList> {
    @Override
    protected ColorStateList fromComponents(int r, int g, int b) {
        return ColorStateList.valueOf(Color.rgb(r, g, b));
    }

    @Override
    protected int[] toComponents(ColorStateList value) {
        int c = value.getDefaultColor();
        return new int[]{Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c)};
    }

    @Override
    public Class<ColorStateList> getEntityType() {
        return ColorStateList.class;
    }
}
