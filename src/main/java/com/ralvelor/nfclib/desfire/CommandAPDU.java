/*
 * Builds a short-form command APDU from fixed class, instruction and parameter bytes plus an
 * optional header and data set through chained setters, then serializes it in one pass with
 * getBytes.
 */
package com.ralvelor.nfclib.desfire;

import java.io.ByteArrayOutputStream;

/**
 * Command APDU as per ISO 7816-4: CLA INS P1 P2 [Lc, command header, command data] Le.
 */
class CommandAPDU {

    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private final byte le;
    private byte[] commandHeader;
    private byte[] commandData;

    CommandAPDU(final byte cla, final byte ins, final byte p1, final byte p2) {
        // The four-argument form always sends Le 0x00.
        this(cla, ins, p1, p2, (byte) 0x00);
    }

    CommandAPDU(final byte cla, final byte ins, final byte p1, final byte p2, final byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    byte getIns() {
        return ins;
    }

    byte[] getCommandHeader() {
        return commandHeader;
    }

    CommandAPDU setCommandHeader(final byte[] commandHeader) {
        this.commandHeader = commandHeader;
        return this;
    }

    byte[] getCommandData() {
        return commandData;
    }

    CommandAPDU setCommandData(final byte[] commandData) {
        this.commandData = commandData;
        return this;
    }

    /**
     * @return the APDU bytes to send to the PICC
     */
    byte[] getBytes() {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(cla);
        apdu.write(ins);
        apdu.write(p1);
        apdu.write(p2);
        // Lc counts header and data together, and with both null or empty no Lc byte is written.
        // For example, a 1-byte header and 2 bytes of data give Lc 3 and 4 + 1 + 3 + 1 = 9 bytes.
        int lc = (commandHeader == null ? 0 : commandHeader.length) + (commandData == null ? 0 : commandData.length);
        if (lc > 0) {
            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so Lc is one
            // short-form byte.
            apdu.write(lc);
            if (commandHeader != null) {
                apdu.write(commandHeader, 0, commandHeader.length);
            }
            if (commandData != null) {
                apdu.write(commandData, 0, commandData.length);
            }
        }
        // Le is appended on every path, including when no Lc or data was written.
        apdu.write(le);
        return apdu.toByteArray();
    }
}
