/*
 * Unchecked exception for serial-port failures, so callers such as the reader thread need not
 * declare or catch it.
 */
package org.welvidor.app;

public class ComConnectionException extends RuntimeException {
    public ComConnectionException() {
        super();
    }

    public ComConnectionException(Throwable t) {
        super(t);
    }

    public ComConnectionException(String message) {
        super(message);
    }

    public ComConnectionException(String message, Throwable t) {
        super(message, t);
    }
}
