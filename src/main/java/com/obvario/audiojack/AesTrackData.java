package com.obvario.audiojack;

/**
 * Track data under the AES key (frame type 0x50): the track lengths, then the
 * tracks encrypted with the key set by {@link AudioJackReader#setAesKey(byte[])}.
 */
public class AesTrackData extends TrackData {

    AesTrackData(byte[] frame) {
        super(frame, 6);
    }
}
