package com.ralvelor.nfclib.desfire;

/**
 * Settings of a MIFARE Classic block mapped into a DESFire EV3C file.
 */
public class EV3CMFCMappingBlockSettings {
}
