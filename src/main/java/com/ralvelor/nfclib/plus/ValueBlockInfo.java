/*
 * An immutable pair of an int data value and a byte address, both set by the constructor and read
 * through the getters.
 */
package com.ralvelor.nfclib.plus;

public class ValueBlockInfo {
    private final int dataValue;
    private final byte addressByte;

    public ValueBlockInfo(int dataValue, byte addressByte) {
        this.dataValue = dataValue;
        this.addressByte = addressByte;
    }

    public byte getAddressByte() {
        return this.addressByte;
    }

    public int getDataValue() {
        return this.dataValue;
    }
}
