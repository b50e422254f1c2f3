/*
 * Style visitor that adds styles to the list it was given. Stylesheets add theirs through
 * collectStyles, entries add their own style, and both visits return true.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends StyleVisitor {
  final MetaData metaData;
  final List styles;

  StyleCollector(MetaData metaData, List styles) {
    this.metaData = metaData;
    this.styles = styles;
  }

  @Override
  public boolean visitStyleSheet(StringUtils styleSheet) {
    styleSheet.collectStyles(styles);
    return true;
  }

  @Override
  public boolean visitStyleEntry(StyleEntry styleEntry) {
    styles.add(styleEntry.getStyle());
    return true;
  }
}
