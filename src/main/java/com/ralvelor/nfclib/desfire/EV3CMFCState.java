package com.ralvelor.nfclib.desfire;

/**
 * State of the MIFARE Classic part of a DESFire EV3C.
 */
public enum EV3CMFCState {
}
