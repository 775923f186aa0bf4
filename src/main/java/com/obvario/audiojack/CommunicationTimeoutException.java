/*
 * Raised when no reply frame arrives before a command's timeout.
 */
package com.obvario.audiojack;

public class CommunicationTimeoutException extends ReaderException {

    CommunicationTimeoutException(String message) {
        super(message);
    }
}
