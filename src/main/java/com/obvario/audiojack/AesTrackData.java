package com.obvario.audiojack;

/** Track data under the AES key (frame type 0x50). */
public class AesTrackData extends TrackData {

    AesTrackData(byte[] frame) {
    }
}
