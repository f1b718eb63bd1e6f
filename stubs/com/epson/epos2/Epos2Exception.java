package com.epson.epos2;

/**
 * Small replacement of the vendor's ePOS2 SDK (not on Maven Central): the error of a printer
 * call, carrying its error status.
 */
public class Epos2Exception extends Exception {
    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("ePOS2 error status " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
