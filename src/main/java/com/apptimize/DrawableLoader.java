/*
 * Contract for turning drawables into URIs and back, releasing drawables no longer needed, and
 * exposing the Resources used; drawableToUri may throw URISyntaxException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface DrawableLoader {

    URI drawableToUri(Drawable drawable) throws URISyntaxException;

    Drawable loadDrawable(URI uri);

    void recycleDrawable(Drawable drawable);

    Resources getResources();

}
