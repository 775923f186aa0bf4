/*
 * Accumulates a CRC over any number of update calls, most significant bit first; getValue reads
 * the running 16-bit value without resetting it.
 */
package com.obvario.audiojack;

/** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
final class CRC16 {

    private int crc = 0xFFFF;

    void update(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
    }

    long getValue() {
        return crc;
    }
}
