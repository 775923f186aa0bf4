/*
 * Raised when a failed card reply reports the card absent.
 */
package com.obvario.audiojack;

public class RemovedCardException extends ReaderException {

    RemovedCardException(String message) {
        super(message);
    }
}
