/*
 * Wraps a Sam4sPrint connection. OpenPrinter creates it on first use and opens it at the given
 * address on port 6001, reporting failure as false; print then sends a prepared builder.
 */
package com.solnebex.printer;

import com.zenvavia.printer.Sam4sBuilder;
import com.zenvavia.printer.Sam4sPrint;

public class Sam4sPrinter {

    Sam4sPrint mSam4sPrinter;

    public boolean OpenPrinter(String printerIp) {

        if (mSam4sPrinter == null) {

            mSam4sPrinter = new Sam4sPrint();
        }
        try {
            Sam4sBuilder builder = new Sam4sBuilder("Gcube-102", 0);

            mSam4sPrinter.openPrinter(0, printerIp, 6001);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * OpenPrinter must have run first; otherwise the field is null and this throws
     * NullPointerException.
     */
    public void print(Sam4sBuilder builder) throws Exception {
        mSam4sPrinter.sendData(builder);
    }
}
