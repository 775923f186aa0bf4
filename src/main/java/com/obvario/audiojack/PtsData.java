package com.obvario.audiojack;

/** PPS0 flags and PPS1 (Fi/Di); mode 0 uses the default parameters, 1 the card's. */
final class PtsData {

    private int mode;
    int pps0;
    int pps1;

    void setMode(int mode) {
        this.mode = mode;
    }

    int getMode() {
        return mode;
    }

    int getPps0() {
        return pps0;
    }

    int getPps1() {
        return pps1;
    }
}
