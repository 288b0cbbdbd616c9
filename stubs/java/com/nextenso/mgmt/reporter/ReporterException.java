/*
 * Stand-in for the management platform's reporter error.
 */
package com.nextenso.mgmt.reporter;

public class ReporterException extends Exception {
    public ReporterException(String message, Throwable cause) {
        super(message, cause);
    }
}
