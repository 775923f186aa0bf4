// A small replacement of the jPOS JCEHandlerException: the checked exception that JCEHandler throws.
package org.jpos.security.jceadapter;

public class JCEHandlerException extends Exception {

    public JCEHandlerException(Throwable cause) {
        super(cause);
    }
}
