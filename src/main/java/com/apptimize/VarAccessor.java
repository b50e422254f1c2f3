/*
 * Static getters that give package code the default value, name, type and file id fields of an
 * ApptimizeVar, with the default returned as an Object.
 */
package com.apptimize;

/** Reads the declaration of an ApptimizeVar. */
final class VarAccessor {
    static <T> Object getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    static <T> String getName(ApptimizeVar<T> var) {
        return var.name;
    }

    static <T> String getType(ApptimizeVar<T> var) {
        return var.type;
    }

    static <T> String getFileId(ApptimizeVar<T> var) {
        return var.fileId;
    }
}
