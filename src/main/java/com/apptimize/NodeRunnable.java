package com.apptimize;

/**
 * Runnable which updates a node on behalf of its owner.
 */
class NodeRunnable implements Runnable {

    final ViewModel node;
    final NodeOwner outer;

    NodeRunnable(NodeOwner owner, ViewModel node) {
        outer = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.update();
    }
}
