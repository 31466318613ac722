package com.a885.osight.base07;

/**
 * The start-up sequence that gimAssist's poll task steps once a second: it leaves state 0 at
 * the first step, warms up in state 2 while the sensor windows fill, and from the
 * WARMUP_STEPS-th step on stays in state 1, where rendering runs.
 */
class StateMachine {
    static final int RUNNING = 1;
    static final int WARMUP_STEPS = 3;

    private int state = 0;
    private int steps;

    StateMachine(gimAssist owner) {
    }

    int getState() {
        return state;
    }

    void advance() {
        if (state != RUNNING) {
            state = ++steps >= WARMUP_STEPS ? RUNNING : 2;
        }
    }
}
