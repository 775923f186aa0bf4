package com.obvario.audiojack;

/** Frame type 0x82 from the reader. */
public class Result {

    Result(byte[] frame) {
    }
}
