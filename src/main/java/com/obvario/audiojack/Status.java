package com.obvario.audiojack;

/** Frame type 0x80 from the reader. */
public class Status {

    Status(byte[] frame) {
    }
}
