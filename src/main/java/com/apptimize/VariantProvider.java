/*
 * Gives two lists of ExpressionRule, one for enabled and one for disabled rules.
 */
package com.apptimize;

import java.util.List;

public interface VariantProvider {

    List<ExpressionRule> getEnabled();

    List<ExpressionRule> getDisabled();

}
