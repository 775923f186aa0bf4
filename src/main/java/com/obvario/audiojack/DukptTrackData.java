package com.obvario.audiojack;

import java.util.Arrays;

/**
 * Track data under DUKPT (frame type 0x51): the track lengths, the 10-byte
 * KSN, then the encrypted tracks.
 */
public class DukptTrackData extends TrackData {

    private final byte[] ksn;

    DukptTrackData(byte[] frame) {
        super(frame, 16);
        ksn = Arrays.copyOfRange(frame, 6, 16);
    }

    /**
     * Gets the key serial number.
     * 
     * @return the 10-byte KSN.
     */
    public byte[] getKsn() {
        return ksn;
    }
}
