/*
 * ReaderException subtype carrying only a message; only this package constructs it.
 */
package com.obvario.audiojack;

public class ReaderNotStartedException extends ReaderException {

    ReaderNotStartedException(String message) {
        super(message);
    }
}
