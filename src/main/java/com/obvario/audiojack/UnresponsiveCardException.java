/*
 * Raised when powering a card on returns a failed reply.
 */
package com.obvario.audiojack;

public class UnresponsiveCardException extends ReaderException {

    UnresponsiveCardException(String message) {
        super(message);
    }
}
