/*
 * A NamedVariable fixed to TYPE_STRING, passing every other argument unchanged to the base
 * constructor.
 */
package com.apptimize;

public class StringVariable extends NamedVariable {
    public StringVariable(String name, String value, boolean returnsDefault,
                          PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(name, TYPE_STRING, value, returnsDefault, enabledWhen, disabledWhen);
    }
}
