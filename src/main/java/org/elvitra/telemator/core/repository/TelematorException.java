/*
 * Checked error from Telemator calls carrying an HRESULT code; the message-only constructor sets
 * it to 0.
 */
package org.elvitra.telemator.core.repository;

public class TelematorException extends Exception {
    private final int hResult;

    public TelematorException(final String message) {
        this(0, message);
    }

    public TelematorException(final int hResult, final String message) {
        super(message);
        this.hResult = hResult;
    }

    public int gethResult() {
        return hResult;
    }
}
