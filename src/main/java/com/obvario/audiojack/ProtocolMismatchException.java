/*
 * ReaderException subtype carrying only a message; only this package constructs it.
 */
package com.obvario.audiojack;

public class ProtocolMismatchException extends ReaderException {

    ProtocolMismatchException(String message) {
        super(message);
    }
}
