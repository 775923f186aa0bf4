/*
 * Holds the card's ATR and derives from it the protocols that both card and reader support, the
 * card state, and the PPS to propose. update must follow setAtr; clear resets these fields but not
 * ptsData's mode or PPS bytes.
 */
package com.obvario.audiojack;

/** The ATR of the card, its protocols and the parameters to use. */
final class ResponseBuffer {

    /**
     * Indexed by TA1's high nibble (FI) and low nibble (DI); a zero entry makes fits false.
     */
    private static final int[] FI = { 372, 372, 558, 744, 1116, 1488, 1860, 0,
            0, 512, 768, 1024, 1536, 2048, 0, 0 };
    private static final int[] DI = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0,
            0, 0, 0, 0 };

    private final CardStateTracker tracker;
    private final PtsData ptsData = new PtsData();
    private byte[] atr;
    private int supportedProtocols;
    private int activeProtocol;
    private int pps0;
    private int pps1;

    ResponseBuffer(CardStateTracker tracker) {
        this.tracker = tracker;
    }

    void clear() {
        atr = null;
        supportedProtocols = activeProtocol = pps0 = pps1 = 0;
    }

    void setAtr(byte[] atr) {
        this.atr = atr;
    }

    byte[] getAtr() {
        return atr;
    }

    /** Parses the ATR, sets the card state and the PPS to propose. */
    void update() {
        // Used when the ATR has no TA1, giving F 372 and D 1.
        int ta1 = 0x11;
        int ta2 = -1;
        int protocols = 0;
        int i = 1;
        int level = 0;
        int y;
        do {
            y = atr[i++] & 0xFF;
            // Level 0 is T0, whose low nibble is not a protocol; at later levels only T=0 and T=1
            // set bits.
            if (level++ > 0 && (y & 0x0F) < 2) {
                protocols |= 1 << (y & 0x0F);
            }
            if ((y & 0x10) != 0) {
                if (level == 1) {
                    ta1 = atr[i] & 0xFF;
                } else if (level == 2) {
                    ta2 = atr[i] & 0xFF;
                }
                i++;
            }
            // Skips TB and TC when bits 5 and 6 mark them present; an ATR shorter than its
            // indicators claim throws ArrayIndexOutOfBoundsException.
            i += ((y >> 5) & 1) + ((y >> 6) & 1);
        } while ((y & 0x80) != 0);
        supportedProtocols = (protocols == 0 ? AudioJackReader.PROTOCOL_T0
                : protocols) & tracker.protocols;

        int f = FI[ta1 >> 4];
        int d = DI[ta1 & 0x0F];
        // For example, maxClock 4000 with TA1 0x11 gives 4000000 * 1 / 372 = 10752, which must not
        // exceed maxRate.
        boolean fits = f > 0 && d > 0
                && tracker.maxClock * 1000L * d / f <= tracker.maxRate;
        if (ta2 >= 0) {
            // TA2 gives the specific mode and its protocol
            activeProtocol = 1 << (ta2 & 0x0F);
            ptsData.pps1 = (ta2 & 0x10) == 0 && fits ? ta1 : 0x11;
            tracker.setState(AudioJackReader.CARD_SPECIFIC);
        } else {
            ptsData.pps1 = ptsData.getMode() == 1 && fits ? ta1 : 0x11;
            tracker.setState(AudioJackReader.CARD_NEGOTIABLE);
        }
        // PPS0 flags PPS1 only when PPS1 differs from the default 0x11.
        ptsData.pps0 = ptsData.pps1 == 0x11 ? 0 : 0x10;
    }

    int getSupportedProtocols() {
        return supportedProtocols;
    }

    PtsData getPtsData() {
        return ptsData;
    }

    void setActiveProtocol(int activeProtocol) {
        this.activeProtocol = activeProtocol;
    }

    int getActiveProtocol() {
        return activeProtocol;
    }

    void setPps0(int pps0) {
        this.pps0 = pps0;
    }

    void setPps1(int pps1) {
        this.pps1 = pps1;
    }
}
