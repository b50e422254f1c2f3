package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the configuration tree: for each node it tells its listeners, checks with its own accept
 * methods (by default: every listener allows the node) whether to enter it, lets the delegate visit it
 * and goes on into the node's children.
 */
abstract class AbstractConfigVisitor<T extends AbstractConfigVisitor<T>> extends ConfigVisitor {
    final ConfigVisitor delegate;
    final List<ConfigListener> listeners = new ArrayList<>();
    private final ConfigCallback broadcaster = new ListenerBroadcaster(this, null);
    private ConfigNode current;

    AbstractConfigVisitor(ConfigVisitor delegate) {
        this.delegate = delegate;
    }

    @SuppressWarnings("unchecked")
    public T add(ConfigListener listener) {
        listeners.add(listener);
        return (T) this;
    }

    public void visit(ConfigNode node) {
        ConfigNode parent = current;
        current = node;
        broadcaster.dispatch(node);
        if (node.acceptVisitor(this) && node.acceptVisitor(delegate)) {
            for (ConfigNode child : node.getVariants()) {
                visit(child);
            }
        }
        for (ConfigListener listener : listeners) {
            listener.onConfigLeft(node);
        }
        current = parent;
    }

    private boolean allowed() {
        for (ConfigListener listener : listeners) {
            if (!listener.allows(current)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean accept(Rule rule) {
        return allowed();
    }

    @Override
    public boolean accept(AudienceConfig audienceConfig) {
        return allowed();
    }

    @Override
    public boolean accept(Variant variant) {
        return allowed();
    }
}
