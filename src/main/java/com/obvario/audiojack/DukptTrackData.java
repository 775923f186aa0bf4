package com.obvario.audiojack;

/** Track data under DUKPT (frame type 0x51). */
public class DukptTrackData extends TrackData {

    DukptTrackData(byte[] frame) {
    }
}
