/*
 * Expands a token stream held in a DeflateData into a new array of an expected size. Decompress
 * returns that array only when lz77_decoding produced exactly size bytes, and null otherwise. The
 * decoder returns -1 as soon as a read would pass the end of its input or a write would pass the
 * end of its output.
 */
package com.zenvavia.deflate;

import java.util.Arrays;

public class Sam4sInflate {





    /**
     * Lz77 dekomprimierung
     * @param deflate  komprimierte Daten
     * @param output  Ziel der dekomprimierten Daten
     * @param length  erwartete Länge der dekomprimierten Daten
     * @return  Anzahl der geschriebenen Bytes oder -1 bei ungültigem Offset
     */
    private static int lz77_decoding(byte[] deflate, byte[] output,int length){
        int lz77Result=0;
        int index = 0;;
        int deflate_size = deflate.length;
        if (deflate_size == 0)
            return -1;
        // The first token is a run: a count in one byte, or in two when the first exceeds 0x80
        // (low 7 bits plus 128 times the second), then the byte to repeat; e.g. 0xC8, 0x01, 0x41
        // fills 200 bytes with 0x41.
        int repeat = deflate[index] & 0xFF;

        if (repeat > 0x80){
            if (index + 1 >= deflate_size)
                return -1;
            repeat &= 0x7f;
            repeat += (deflate[index+1] & 0xFF) * 128 ;
            index ++;
        }
        index++;
        if (index >= deflate_size || repeat > output.length)
            return -1;
        int i = index;
        Arrays.fill(output, 0, repeat, deflate[index]);
        lz77Result+=repeat;
        i++;

        // Each later token is a count, one skipped byte, and then: for count 1 a single literal,
        // for count 0 a byte n and n literals, otherwise a distance in the same one-or-two-byte
        // form.
        while (lz77Result < length ){
            if (i >= deflate_size)
                return -1;
            repeat = deflate[i] & 0xFF;
            i++;
            if ( repeat > 0x80) {
                if (i >= deflate_size)
                    return -1;
                repeat &= 0x7f;
                repeat += (deflate[i] & 0xFF) * 128;
                i++;
            }
            // the byte after the repeat value is skipped
            i++;
            if (i >= deflate_size)
                return -1;
            if (repeat == 1){
                if (lz77Result >= output.length)
                    return -1;
                output[lz77Result] = deflate[i];
                lz77Result++;
                i++;
            }else if (repeat == 0){
                int count = deflate[i] & 0xFF;
                i++;
                if (i + count > deflate_size || lz77Result + count > output.length)
                    return -1;
                for (int j = 0; j < count; j++) {
                    output[lz77Result] = deflate[i];
                    lz77Result++;
                    i++;
                }
            }else{
                int k=0;
                k = deflate[i] & 0xFF;
                i++;
                // byte follow
                if (k > 0x80) {
                    if (i >= deflate_size)
                        return -1;
                    k = ((deflate[i] & 0xFF)  * 128)  + (k & 0x7f) ;
                    i++;
                }
                // The distance must not reach before the start of output.
                if ( lz77Result < k)
                    return -1;
                if (lz77Result + repeat > output.length)
                    return -1;
                // Copying byte by byte lets the source overlap the bytes being written; e.g.
                // distance 1 and count 4 after A adds AAAA.
                for (int j = 0; j < repeat; j++) {
                    output[lz77Result] = output[lz77Result - k];
                    lz77Result++;
                }
            }
            // Running out of input ends decoding early, so the result may be below length and
            // Decompress then returns null.
            if (i >= deflate_size)
                break;
        }
        return lz77Result;
    }
    public static byte[] Decompress(DeflateData data, int size) {
        int result = -1;
        byte[] output = data.getData();
        byte[] input = new byte[size];
        result = lz77_decoding(output,input, size);
        if (result != size)
            input = null;
        return input;
    }
}
