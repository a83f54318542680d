/*
 * A checked exception, with a message and optional cause, that the helper's billing calls used by
 * GIB can throw.
 */
package com.dalralor;

public class GIBException extends Exception {

    private static final long serialVersionUID = 1L;

    public GIBException(String message) {
        super(message);
    }

    public GIBException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
