/*
 * A node that forwards each node it accepts to two visitors in turn, first then second, ignoring
 * what each visit returns.
 */
package com.apptimize;

public class ConfigPair extends AbstractConfigNode {
    protected ConfigVisitor first;
    protected ConfigVisitor second;

    public ConfigPair(ConfigVisitor first, ConfigVisitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(ConfigNode node) {
        node.acceptVisitor(first);
        node.acceptVisitor(second);
    }
}
