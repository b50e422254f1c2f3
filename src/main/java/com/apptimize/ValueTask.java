package com.apptimize;

import android.view.View;

/** The app called a tracked setter: puts the pending value of that property back on the view. */
class ValueTask implements Runnable {

    final ViewBinding binding;
    final MethodFinder property;
    final View view;

    ValueTask(ViewBinding binding, MethodFinder property, View view) {
        this.binding = binding;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        if (!binding.pendingValues.containsKey(property)) return;
        boolean originalUpdating = binding.updating;
        binding.updating = true;
        try {
            property.setValue(view, binding.pendingValues.get(property));
        } finally {
            binding.updating = originalUpdating;
        }
    }
}
