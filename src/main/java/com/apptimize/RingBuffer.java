package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private boolean filled = false;
    private Object[] items;
    private int writeIndex = 0;

    public RingBuffer(int bufferCapacity) {
        this.items = new Object[bufferCapacity];
    }

    public synchronized void add(T position) {
        this.items[this.writeIndex] = position;
        this.writeIndex++;
        if (this.writeIndex == this.items.length) {
            this.filled = true;
            this.writeIndex = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> snapshot() {
        boolean loopGuardEnabled = Dispatcher.loopGuardEnabled;
        ArrayList<T> arrayList = new ArrayList<>();
        if (!this.filled || this.writeIndex == 0) {
            int i = this.filled ? this.items.length : this.writeIndex;
            int i2 = 0;
            while (i2 != i) {
                arrayList.add((T) this.items[i2]);
                i2++;
                if (loopGuardEnabled) {
                    break;
                }
            }
            if (!loopGuardEnabled) {
                return arrayList;
            }
        }
        // Oldest entries start at the write position and wrap around to the newest one.
        int i3 = this.writeIndex;
        while (true) {
            if (i3 == this.writeIndex - 1) {
                break;
            }
            if (i3 == this.items.length) {
                i3 = 0;
                if (i3 == this.writeIndex - 1 && !loopGuardEnabled) {
                    break;
                }
            }
            arrayList.add((T) this.items[i3]);
            i3++;
            if (loopGuardEnabled) {
                break;
            }
        }
        arrayList.add((T) this.items[this.writeIndex - 1]);
        return arrayList;
    }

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
