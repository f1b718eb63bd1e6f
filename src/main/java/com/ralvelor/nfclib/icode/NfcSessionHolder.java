/*
 * Holds the current NFC session for the whole process, so getInstance returns null until
 * initReader has run. Construction stores the modules and reads the card UID once from the
 * reader's protocol details. getUid returns that same UID until initReader runs again, and
 * getApduHandler exposes the transceive module as the APDU handler.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;

final class NfcSessionHolder {
    private static NfcSessionHolder instance;
    private final CustomModules modules;
    private final byte[] uid;

    private NfcSessionHolder(final CustomModules modules) {
        this.modules = modules;
        this.uid = this.modules.getTransceive().getReader().getProtocolDetails().uid;
    }

    static void initReader(final CustomModules customModules) {
        NfcSessionHolder.instance = new NfcSessionHolder(customModules);
    }

    static NfcSessionHolder getInstance() {
        return NfcSessionHolder.instance;
    }

    final IApduHandler getApduHandler() {
        return this.modules.getTransceive();
    }

    final byte[] getUid() {
        return this.uid;
    }

    public final CustomModules getModules() {
        return this.modules;
    }
}
