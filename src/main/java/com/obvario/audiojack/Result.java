package com.obvario.audiojack;

/** Frame type 0x82 from the reader. */
public class Result {

    private final int errorCode;

    Result(byte[] frame) {
        errorCode = frame[4] & 0xFF;
    }

    /**
     * Gets the error code.
     * 
     * @return the error code: 0 if the command succeeded.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
