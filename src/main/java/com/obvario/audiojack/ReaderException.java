/*
 * Checked base of the reader's exceptions; package-private constructors keep creation inside this
 * package.
 */
package com.obvario.audiojack;

public class ReaderException extends Exception {

    ReaderException(String message) {
        super(message);
    }
}
