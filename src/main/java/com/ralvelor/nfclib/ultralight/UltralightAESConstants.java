/*
 * Holds four package-private static final byte arrays that any class in this package can read.
 */
package com.ralvelor.nfclib.ultralight;

public class UltralightAESConstants {
    
    final static byte[] keyBytes = {};
    final static byte[] ivBytes = {};
    final static byte[] aesBytes = {};
    final static byte[] tableBytes = {};
}
