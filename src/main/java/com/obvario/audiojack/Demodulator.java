package com.obvario.audiojack;

/**
 * The inverse of the phone's modulator: the level changes at every bit
 * boundary and mid-bit when a bit repeats; a bit's last half is its inverse.
 * Start bit 0, 8 data bits LSB first, even parity.
 */
final class Demodulator {

    private int level;
    private int run;
    private int bit = -1;
    private int value;
    private boolean half;

    Integer demodulate(int sample) {
        if (sample == level) {
            run++;
            return null;
        }
        int last = level;
        int length = run;
        level = sample;
        run = 1;
        boolean whole = length >= 12;
        if (length > 24) {
            bit = -1;
        } else if (bit < 0) {
            // A whole bit at level 1 is the start bit after the idle 1s
            if (whole && last == 1) {
                bit = 0;
                value = 0;
                half = false;
            }
        } else if (!whole && !half) {
            half = true;
        } else if (whole && half) {
            bit = -1;
        } else {
            half = false;
            int b = 1 - last;
            if (bit < 8) {
                value |= b << bit++;
            } else {
                bit = -1;
                if (((Integer.bitCount(value) + b) & 1) == 0) {
                    return value;
                }
            }
        }
        return null;
    }
}
