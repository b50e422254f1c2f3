/*
 * Base for Integer-to-TextView mappers, with shared start and end instances.
 */
package com.apptimize;

import android.widget.TextView;

public abstract class GravityStyle implements ValueMapper<Integer, TextView> {

  static void setGravityBits(TextView view, int bits, int mask) {
    int oldGravity = view.getGravity();
    // Bits outside mask survive: old 0x33, bits 0x05 and mask 0x07 give 0x35.
    view.setGravity((oldGravity & ~mask) | (bits & mask));
  }

  public static final GravityStyle startGravity = new StartGravityStyle(null);

  public static final GravityStyle endGravity = new EndGravityStyle(null);


}
