/*
 * Copies a byte range like DeflateData and marks it as LZ77-compressed.
 */
package com.zenvavia.deflate;

public class Lz77Data extends DeflateData {
    public Lz77Data(byte[] data) {
       this(data, 0, data.length);
    }
    public Lz77Data(byte[]data, int index, int size) {
        super(data, index, size);
        bDeplated = true;
    }
}
