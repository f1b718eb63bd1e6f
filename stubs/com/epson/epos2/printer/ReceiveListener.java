package com.epson.epos2.printer;

/**
 * Small replacement of the vendor's ePOS2 SDK (not on Maven Central): told when a job sent with
 * Printer.sendData has been delivered.
 */
public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
