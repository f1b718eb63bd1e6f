package com.ralvelor.nfclib.desfire;

/**
 * Settings of a DESFire EV3C file mapped to MIFARE Classic blocks.
 */
public class EV3CMFCMappingFileSettings {
}
