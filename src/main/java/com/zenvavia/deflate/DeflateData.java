/*
 * Holds one block of bytes and a flag, set by Lz77Data, that marks the block as LZ77-compressed.
 */
package com.zenvavia.deflate;

public class DeflateData {
    byte[] data;
    boolean bDeplated = false;
    public DeflateData(byte[] data){
        this.data = data;
    }
    public DeflateData(byte[]data, int index, int size){
        // Clamps size to the bytes left after index.
        if (data.length < index + size )
            size = data.length - index;
        this.data = new byte[size];
        System.arraycopy(data, index, this.data,0, size);
    }
    public byte[] getData(){
        return data;
    }
    public boolean isbDeplated() {
        return bDeplated;
    }
}
