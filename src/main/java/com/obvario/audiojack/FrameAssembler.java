/*
 * Reassembles frames one byte at a time. Bytes before STX are dropped, and each complete frame is
 * returned as a fresh copy while the count resets for the next frame.
 */
package com.obvario.audiojack;

import java.util.Arrays;

/** Collects STX 0x23, LEN (2 bytes, big endian), then LEN bytes: TYPE, DATA, CRC. */
final class FrameAssembler {

    private final byte[] buffer = new byte[3 + 512];
    private int count;
    private int total;

    byte[] append(int b) {
        if (count == 0 && b != 0x23) {
            return null;
        }
        buffer[count++] = (byte) b;
        if (count == 3) {
            // LEN counts TYPE, DATA and CRC; for example, LEN 0x0005 gives a total of 8, and
            // totals under 6 or over 515 restart the search.
            total = 3 + ((buffer[1] & 0xFF) << 8 | buffer[2] & 0xFF);
            if (total < 6 || total > buffer.length) {
                count = 0;
            }
        } else if (count == total) {
            count = 0;
            return Arrays.copyOf(buffer, total);
        }
        return null;
    }
}
