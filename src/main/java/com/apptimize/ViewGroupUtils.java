/*
 * Static helper that reports whether a ViewGroup clips its children to its bounds.
 */
package com.apptimize;

import android.view.ViewGroup;

class ViewGroupUtils {
  public static boolean isClipChildren(ViewGroup viewGroup) {
    return viewGroup.getClipChildren();
  }
}
