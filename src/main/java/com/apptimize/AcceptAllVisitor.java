/*
 * A config visitor whose two accept overloads return true for every audience config and every
 * rule.
 */
package com.apptimize;

final class AcceptAllVisitor extends AbstractConfigVisitor<AcceptAllVisitor> {
    AcceptAllVisitor(ConfigVisitor delegate) {
        super(delegate);
    }

    @Override
    public boolean accept(AudienceConfig audienceConfig) {
        return true;
    }

    @Override
    public boolean accept(Rule rule) {
        return true;
    }
}
