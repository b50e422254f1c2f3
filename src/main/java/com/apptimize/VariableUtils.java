package com.apptimize;

/** Name and value of a declared dynamic variable, as the dashboard is told them. */
class VariableUtils {

    static String getName(ApptimizeVar variable) {
        return VarAccessor.getName(variable);
    }

    /** The value the app declared for the variable (its default). */
    static Object getValue(ApptimizeVar variable) {
        return VarAccessor.getDefaultValue(variable);
    }
}
