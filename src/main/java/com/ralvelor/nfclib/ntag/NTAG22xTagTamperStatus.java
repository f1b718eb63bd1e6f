package com.ralvelor.nfclib.ntag;

/**
 * Answer of READ_TT_STATUS of an NTAG 22x DNA StatusDetect tag.
 */
public class NTAG22xTagTamperStatus {
    private final byte[] status;

    NTAG22xTagTamperStatus(byte[] status) {
        // The array is kept as given, so later changes by the caller show through.
        this.status = status;
    }
}
