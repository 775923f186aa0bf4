/*
 * Raised when a card's reply to a transmitted APDU is marked failed.
 */
package com.obvario.audiojack;

public class CardTimeoutException extends ReaderException {

    CardTimeoutException(String message) {
        super(message);
    }
}
