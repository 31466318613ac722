package com.a885.osight.base07;

import java.util.ArrayDeque;

/**
 * Mode changes waiting for gimAssist's poll task, which applies one a tick with setMode.
 */
class CommandQueue {
    private final ArrayDeque<Integer> pending = new ArrayDeque<Integer>();

    void add(int mode) {
        pending.add(mode);
    }

    boolean hasPending() {
        return !pending.isEmpty();
    }

    int next() {
        return pending.poll();
    }
}
