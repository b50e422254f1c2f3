package com.apptimize;

/**
 * Runnable which updates a node on behalf of its owner.
 */
class NodeRunnable implements Runnable {

    final ViewModel node;
    final NodeOwner owner;

    NodeRunnable(NodeOwner owner, ViewModel node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.update();
    }
}
