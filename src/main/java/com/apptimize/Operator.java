/*
 * Lists the operators a rule can name and maps a name to its constant.
 */
package com.apptimize;

/** Operators of an ExpressionRule; a rule names its operator by the constant's name. */
public enum Operator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_TRUE,
    MATCHES_ANY,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDEFINED,
    IS_DEFINED,
    IS_NULL,
    IS_NOT_NULL,
    EXISTS,
    NOT_EXISTS,
    IS_OPERATOR,
    IS_NOT_OPERATOR,
    UNKNOWN;

    /**
     * Unlike valueOf, an unmatched, wrongly cased or null name gives UNKNOWN instead of throwing;
     * the match is exact and case-sensitive.
     */
    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
