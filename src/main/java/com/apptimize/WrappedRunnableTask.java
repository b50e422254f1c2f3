package com.apptimize;

/** Runs a wrapped UI runnable with the current thread marked as the running dispatcher thread. */
class WrappedRunnableTask implements Runnable {
    final RunnableWrapper wrapper;

    WrappedRunnableTask(RunnableWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public void run() {
        wrapper.dispatcher.runLogged(wrapper.runnable);
    }
}
