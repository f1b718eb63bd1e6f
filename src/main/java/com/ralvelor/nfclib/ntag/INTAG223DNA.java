package com.ralvelor.nfclib.ntag;

/**
 * NTAG 223 DNA operations.
 */
public interface INTAG223DNA extends INTag213215216 {
}
