/*
 * Holds package-private zero-length byte arrays, shared as named empty values for commands,
 * responses, configs and builds.
 */
package com.ralvelor.nfclib.ntag;

public class NTAG22xConstants {
    static final byte[] emptyCommand = new byte[] {};    
    
    static final byte[] emptyResponse = new byte[] {};
    static final byte[] emptyBytes = new byte[] {};
    
    static final byte[] emptyConfig = new byte[] {};

    static final byte[] BUILD_CONFIG = new byte[] {};
}
