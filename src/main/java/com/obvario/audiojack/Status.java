package com.obvario.audiojack;

/** Frame type 0x80 from the reader. */
public class Status {

    private final int batteryLevel;
    private final int sleepTimeout;

    Status(byte[] frame) {
        batteryLevel = frame[4] & 0xFF;
        sleepTimeout = frame[5] & 0xFF;
    }

    /**
     * Gets the battery level.
     * 
     * @return the battery level in percent.
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Gets the sleep timeout.
     * 
     * @return the sleep timeout that was set with
     *         {@link AudioJackReader#setSleepTimeout(int)}.
     */
    public int getSleepTimeout() {
        return sleepTimeout;
    }
}
