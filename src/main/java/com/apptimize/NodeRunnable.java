package com.apptimize;

/**
 * Runnable which updates a node on behalf of its owner.
 */
class NodeRunnable implements Runnable {

    final ViewModel node;
    final NodeOwner outer;

    NodeRunnable(NodeOwner VncHotTasks, ViewModel node) {
        outer = VncHotTasks;
        this.node = node;
    }

    @Override
    public void run() {
        node.update();
    }
}
