package com.epson.epos2.printer;

/**
 * Small replacement of the vendor's ePOS2 SDK (not on Maven Central): the state of a Printer's
 * connection (Printer.TRUE / Printer.FALSE) and the error status of its last failed call.
 */
public class PrinterStatusInfo {
    private final int connection;
    private final int online;
    private final int errorStatus;

    PrinterStatusInfo(int connection, int online, int errorStatus) {
        this.connection = connection;
        this.online = online;
        this.errorStatus = errorStatus;
    }

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    @Override
    public String toString() {
        return "connection: " + connection + ", online: " + online + ", errorStatus: " + errorStatus;
    }
}
