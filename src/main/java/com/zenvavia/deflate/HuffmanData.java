/*
 * Writes an MSB-first bit stream into a fixed byte array from four 2-bit slot values packed into
 * one byte. Each push_bits call appends one slot's prefix code: 0 as 0, 1 as 10, 2 as 110, 3 as
 * 111.
 */
package com.zenvavia.deflate;

public class HuffmanData {
    private int mhuffman_node;
    private int[] huffman_tree={0,0,0,0};
    private byte[] mData;
    private int length;
    HuffmanData(int node,int size){
        mhuffman_node = node;
        // Slot 0 is the low bit pair; e.g. node 0xE4 gives slots 0, 1, 2, 3.
        huffman_tree[0] = node & 0x03;
        huffman_tree[1] = (node >>2) & 0x03;
        huffman_tree[2] = (node >>4) & 0x03;
        huffman_tree[3] = (node >>6) & 0x03;
        mData = new byte[size];
        length = 0;
    }
    HuffmanData(int[]tree,int size){
        huffman_tree[0] = tree[0];
        huffman_tree[1] = tree[1];
        huffman_tree[2] = tree[2];
        huffman_tree[3] = tree[3];
        mhuffman_node = (tree[0] & 0x03) | (tree[1]<<2 & 0x0C) | (tree[2]<<4 & 0x30 )|(tree[3]<<6 & 0xC0)  ;
        mData = new byte[size];
        length = 0;
    }
    public byte[] getData(){
        // Null until at least one bit has been pushed.
        if (length == 0)
            return null;
        return mData;
    }
    public int getHuffmanNode(){
        return  mhuffman_node;
    }
    void push_bits(int i){
        switch(huffman_tree[i]){
            case 0: push_bit(0);
                break;
            case 1: push_bit(1);
                push_bit(0);
                break;
            case 2: push_bit(1);
                push_bit(1);
                push_bit(0);
                break;
            case 3: push_bit(1);
                push_bit(1);
                push_bit(1);
                break;

        }
    }
    private void push_bit(int bit){
        int bitPos = length >> 3;

        int shift = length & 0x07;
        int bitbuffer = 0x80 >> shift;
        // Sets the bit, then clears it with XOR when bit is 0, so whatever the byte held there is
        // overwritten; bit n lands in mData[n/8] under mask 0x80>>(n%8), e.g. bit 9 uses 0x40 of
        // mData[1].
        mData[bitPos] |= bitbuffer;
        if (bit == 0)
            mData[bitPos] ^= bitbuffer;
        length++;
    }
}
