/*
 * Raised when the card rejects the PPS parameters sent to it.
 */
package com.obvario.audiojack;

public class UnsupportedCardException extends ReaderException {

    UnsupportedCardException(String message) {
        super(message);
    }
}
