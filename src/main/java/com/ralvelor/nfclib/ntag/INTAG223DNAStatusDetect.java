package com.ralvelor.nfclib.ntag;

/**
 * NTAG 223 DNA StatusDetect operations.
 */
public interface INTAG223DNAStatusDetect extends INTAG223DNA {
}
