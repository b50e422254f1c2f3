package com.apptimize;

import android.view.View;

/** After a node took a new state: brings its child nodes in line with the view's children. */
class RefreshTask implements Runnable {

    final ViewBinding binding;
    final View view;

    RefreshTask(ViewBinding binding, View view) {
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        if (binding.getViewRef().get() != view) return;
        binding.rebuildChildren();
    }
}
