package com.apptimize;

/**
 * A dynamic variable the app declares: name, type and default value (and, for a file, the file's id).
 * Its current value is read with PropertiesUtils.getVariable (Apptimize.getInstance()).
 */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;
    final String fileId;

    ApptimizeVar(String name, String type, T defaultValue, String fileId) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.fileId = fileId;
        VariableRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, NamedVariable.TYPE_STRING, defaultValue, null);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, NamedVariable.TYPE_INT, defaultValue, null);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, NamedVariable.TYPE_DOUBLE, defaultValue, null);
    }

    /** A file variable: the value is the location of the file the variant chose, the default the app's own. */
    public static ApptimizeVar<String> createFile(String name, String fileId, String defaultValue) {
        return new ApptimizeVar<String>(name, NamedVariable.TYPE_FILE, defaultValue, fileId);
    }
}
