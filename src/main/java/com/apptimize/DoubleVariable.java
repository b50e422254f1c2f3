/*
 * A NamedVariable holding a Double value under the TYPE_DOUBLE type tag.
 */
package com.apptimize;

public class DoubleVariable extends NamedVariable {
    public DoubleVariable(String name, Double value, boolean returnsDefault,
                          PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(name, TYPE_DOUBLE, value, returnsDefault, enabledWhen, disabledWhen);
    }
}
