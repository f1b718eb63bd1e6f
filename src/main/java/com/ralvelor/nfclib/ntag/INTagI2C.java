package com.ralvelor.nfclib.ntag;

/**
 * NTAG I2C operations.
 */
public interface INTagI2C extends INTag {
}
