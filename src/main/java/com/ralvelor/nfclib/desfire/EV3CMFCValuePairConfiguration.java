package com.ralvelor.nfclib.desfire;

/**
 * Value pair restricting the update of a MIFARE Classic mapped file of a DESFire EV3C.
 */
public class EV3CMFCValuePairConfiguration {
}
