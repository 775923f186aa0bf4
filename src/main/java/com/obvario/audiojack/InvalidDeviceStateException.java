/*
 * ReaderException subtype carrying only a message; only this package constructs it.
 */
package com.obvario.audiojack;

public class InvalidDeviceStateException extends ReaderException {

    InvalidDeviceStateException(String message) {
        super(message);
    }
}
