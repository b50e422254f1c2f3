package com.apptimize;

import android.content.res.Resources;

/**
 * Can convert values between pixels and dp.
 *
 * <p>Both input and output values to {@link #toJson} (pixels to dp) and {@link #fromJson} (dp to pixels) are {@link Number}
 */
public class DensityConverter implements JsonConverter<Number, Number> {
  private float density;

  /**
   * Constructor for converter that uses a specific density as a scaling factor.
   */
  public DensityConverter(float density) {
    this.density = density;
  }

  /**
   * Returns converter for regular density of current device.
   */
  public static DensityConverter forDensity(Resources res) {
    return new DensityConverter(res.getDisplayMetrics().density);
  }

  /**
   * Returns converter for scaled pixel density of current device.
   */
  public static DensityConverter forScaledDensity(Resources res) {
    return new DensityConverter(res.getDisplayMetrics().scaledDensity);
  }

  @Override
  public Number toJson(Number pixels) {
    return (int)(pixels.intValue() / density + 0.5f);
  }

  @Override
  public Number fromJson(Number dp) {
    return (int)(dp.intValue() * density + 0.5f);
  }

  @Override
  public Class<Number> getJsonType() {
    return Number.class;
  }

  @Override
  public Class<Number> getEntityType() {
    return Number.class;
  }

}
