/*
 * Holds one frame's bytes; the array is stored as passed, uncopied.
 */
package com.obvario.audiojack;

final class CommandRequest {

    private byte[] frame;

    void setFrame(byte[] frame) {
        this.frame = frame;
    }

    byte[] getFrame() {
        return frame;
    }
}
