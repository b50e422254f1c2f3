/*
 * Declares a named variable of int type by passing TYPE_INT and every other argument to
 * NamedVariable unchanged.
 */
package com.apptimize;

public class IntVariable extends NamedVariable {
    public IntVariable(String name, Integer value, boolean returnsDefault,
                       PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(name, TYPE_INT, value, returnsDefault, enabledWhen, disabledWhen);
    }
}
