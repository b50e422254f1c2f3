package com.apptimize;

import java.util.List;

/** A chain of executors: the first one and the chain of the rest (null stands for the empty chain). */
final class ExecutorGroup<T> {
    private final T executor;
    private final ExecutorGroup<T> input;

    private ExecutorGroup(T executor, ExecutorGroup<T> input) {
        this.executor = executor;
        this.input = input;
    }

    static <T> ExecutorGroup<T> of(List<T> executors) {
        ExecutorGroup<T> group = null;
        for (int i = executors.size() - 1; i >= 0; i--) {
            group = new ExecutorGroup<T>(executors.get(i), group);
        }
        return group;
    }

    T getExecutor() {
        return executor;
    }

    ExecutorGroup<T> getInput() {
        return input;
    }
}
