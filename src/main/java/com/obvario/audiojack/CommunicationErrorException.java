/*
 * Raised when slot status, power-off or escape replies are marked failed.
 */
package com.obvario.audiojack;

public class CommunicationErrorException extends ReaderException {

    CommunicationErrorException(String message) {
        super(message);
    }
}
