package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A style sheet: an ordered list of styles. */
class StringUtils {
    private final List<Object> styles;

    StringUtils(List<?> styles) {
        this.styles = Collections.unmodifiableList(new ArrayList<Object>(styles));
    }

    /** Adds this sheet's styles to the list. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void collectStyles(List out) {
        out.addAll(styles);
    }
}
