/*
 * Holds a format string and its argument array as given; the static getFormat and getArgs read
 * them back.
 */
package com.apptimize;

class FormattedString {
  private String format;
  private Object[] args;
  public FormattedString(final String inFormat, final Object[] inArgs) {
    format = inFormat;
    args = inArgs;
  }

  static String getFormat(FormattedString formattedString) {
    return formattedString.format;
  }

  static Object[] getArgs(FormattedString formattedString) {
    return formattedString.args;
  }
}
