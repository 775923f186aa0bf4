package com.obvario.audiojack;

/** The card state and the reader's limits (clock in kHz, rates in bps). */
final class CardStateTracker {

    final int protocols;
    final int maxClock;
    final int maxRate;
    private int state;

    CardStateTracker(int protocols, int maxSlot, int defaultClock, int maxClock,
            int defaultRate, int maxRate, int maxIfsd) {
        this.protocols = protocols;
        this.maxClock = maxClock;
        this.maxRate = maxRate;
    }

    void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }
}
