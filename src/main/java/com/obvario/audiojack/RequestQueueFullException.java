/*
 * Raised when the reader refuses to queue an outgoing command.
 */
package com.obvario.audiojack;

public class RequestQueueFullException extends ReaderException {

    RequestQueueFullException(String message) {
        super(message);
    }
}
