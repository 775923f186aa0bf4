package com.obvario.audiojack;

import java.util.Arrays;

/**
 * Track data of a swiped card: the data starts with the track 1 and track 2
 * lengths, and the encrypted tracks end it.
 */
public abstract class TrackData {

    private final int track1Length;
    private final int track2Length;
    private final byte[] trackData;

    TrackData(byte[] frame, int trackDataOffset) {
        track1Length = frame[4] & 0xFF;
        track2Length = frame[5] & 0xFF;
        trackData = Arrays.copyOfRange(frame, trackDataOffset, frame.length - 2);
    }

    /**
     * Gets the track 1 length.
     * 
     * @return the length of track 1 in the decrypted track data.
     */
    public int getTrack1Length() {
        return track1Length;
    }

    /**
     * Gets the track 2 length.
     * 
     * @return the length of track 2, which follows track 1 in the decrypted
     *         track data.
     */
    public int getTrack2Length() {
        return track2Length;
    }

    /**
     * Gets the encrypted track data.
     * 
     * @return the encrypted track data.
     */
    public byte[] getTrackData() {
        return trackData;
    }
}
