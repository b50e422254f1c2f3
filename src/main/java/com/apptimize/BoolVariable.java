package com.apptimize;

/** A code-block variable: its value is the name of the test method the variant runs. */
public class BoolVariable extends NamedVariable {
    public BoolVariable(String name, String methodName, boolean returnsDefault,
                        PrimaryVariableSet enabledWhen, SecondaryVariableSet disabledWhen) {
        super(name, TYPE_BOOL, methodName, returnsDefault, enabledWhen, disabledWhen);
    }

    public String getMethodName() {
        return (String) getValue();
    }
}
