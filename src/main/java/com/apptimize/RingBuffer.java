/*
 * A fixed-size circular buffer whose add, snapshot and drain methods all synchronize on the buffer
 * itself. add writes at writeIndex and wraps to 0 when the end is reached; from then on the buffer
 * is marked filled and each new item overwrites the oldest one. snapshot copies the items in order
 * from oldest to newest. drain calls snapshot and then reset under the same reentrant lock, so no
 * add can slip in between them.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private boolean filled = false;
    private Object[] items;
    private int writeIndex = 0;

    public RingBuffer(int bufferCapacity) {
        // The capacity is fixed here; with a capacity of 0 the first add throws an out-of-bounds
        // exception.
        this.items = new Object[bufferCapacity];
    }

    public synchronized void add(T item) {
        this.items[this.writeIndex] = item;
        this.writeIndex++;
        if (this.writeIndex == this.items.length) {
            this.filled = true;
            this.writeIndex = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> snapshot() {
        boolean loopGuardEnabled = Dispatcher.loopGuardEnabled;
        ArrayList<T> result = new ArrayList<>();
        // This branch covers the cases without wraparound: the buffer is not yet full, or it is
        // full and the write position has just returned to 0, so storage order already runs from
        // oldest to newest.
        if (!this.filled || this.writeIndex == 0) {
            int size = this.filled ? this.items.length : this.writeIndex;
            int index = 0;
            while (index != size) {
                result.add((T) this.items[index]);
                index++;
                if (loopGuardEnabled) {
                    break;
                }
            }
            if (!loopGuardEnabled) {
                return result;
            }
        }
        // Oldest entries start at the write position and wrap around to the newest one.
        int index = this.writeIndex;
        while (true) {
            if (index == this.writeIndex - 1) {
                break;
            }
            if (index == this.items.length) {
                index = 0;
                if (index == this.writeIndex - 1 && !loopGuardEnabled) {
                    break;
                }
            }
            result.add((T) this.items[index]);
            index++;
            if (loopGuardEnabled) {
                break;
            }
        }
        // The newest item sits just before writeIndex and is appended after the loop, which stops
        // one position short of it.
        result.add((T) this.items[this.writeIndex - 1]);
        return result;
    }

    /**
     * Only resets the indexes; the old references stay in the array until new adds overwrite them.
     */
    private synchronized void reset() {
        this.writeIndex = 0;
        this.filled = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> snapshot;
        snapshot = snapshot();
        reset();
        return snapshot;
    }
}
