/*
 * Compresses an image byte array chunk by chunk with a simple LZ77 scheme. The data comes from a
 * constructor or SetData, and deflaten then cuts it into chunks of at most width times 192 bytes.
 * Each chunk is encoded with Lz77_Coding, and the results are collected in order in the list that
 * getDeflated returns. A chunk whose encoding would be larger than the chunk keeps its raw bytes
 * as a plain DeflateData. Lz77_Coding first writes tokens to lz77_buffer, then repacks them into
 * lz77_result, merging runs of literals.
 */
package com.zenvavia.deflate;

import java.util.ArrayList;
import java.util.Arrays;

public class Sam4sDeflate {

    private byte[] SourceData=null;
    /**
     * Scratch buffers shared by every Lz77_Coding call; each result is copied out into a new
     * Lz77Data, so the next call may overwrite them.
     */
    byte[] lz77_buffer = new byte [256 * 108  ];
    byte[] lz77_result = new byte [256 * 56];
    private int MaxSize=72 * 192;
    private int MaxHeight=192;
    private int mWIdth = 72;
    private ArrayList<DeflateData> mDeflateData = new ArrayList<>();

    /**
     *
     * @param source  Daten, die komprimiert werden sollen
     */
    public Sam4sDeflate(byte[]source){
        SourceData = source;
    }

    /**
     *
     * @param source  Daten, die komprimiert werden sollen
     * @param index  offset von source[]
     * @param size  größe des bildes(Byte)
     */
    public Sam4sDeflate(byte[]source, int index, int size)
    {
        int NewSize = source.length;
        // Keeps the copy inside source, e.g. length 100, index 90, size 20 copies 10 bytes; if
        // index is at or past the end, NewSize is not positive and SourceData stays null, so
        // deflaten does nothing.
        if ( (index + size) > source.length )
            NewSize =source.length - index ;
        else
            NewSize = size;
        if (NewSize > 0){
            SourceData = new byte[NewSize];
            System.arraycopy(source,index, SourceData,0,NewSize );
        }
    }

    public Sam4sDeflate(){

    }

    /**
     * Setze Bild als Variable, falls Sam4sDeflate() verwand wird
     *
     * @param source  Daten, die komprimiert werden sollen
     */
    public void SetData(byte[]source){
        SourceData = source;
    }

    /**
     * Setze Bild als Variable, falls Sam4sDeflate() verwand wird
     * @param source  Daten, die komprimiert werden sollen
     * @param index  offset von source[]
     * @param size  größe des bildes(Byte)
     */
    public void SetData(byte[]source, int index, int size)
    {
        if (size > 0){
            SourceData = new byte[size];
            System.arraycopy(source,index, SourceData,0,size );
        }
    }
    public void SetWidth(int width){
        // Must precede deflaten to change the chunk size; e.g. width 80 gives chunks of 15360
        // bytes.
        mWIdth = width;
        MaxSize =width * 192;
    }

    /**
     * Gibt Bild, durch lz77 komprimiert, zurück
     */
    ArrayList<DeflateData> getDeflated() {
        return mDeflateData;
    }

    /**
     * Starte die komprimierung des Bildes
     */
    public void deflaten()
    {
        if (SourceData == null)
            return;
        int size = 0;
        mDeflateData.clear();
        int index = 0;
        // Each pass takes at most MaxSize bytes; e.g. 30000 bytes at width 72 give chunks of
        // 13824, 13824 and 2352.
        while ( index < SourceData.length) {

            if ((SourceData.length - index) > MaxSize)
                size = MaxSize;
            else
                size = SourceData.length - index ;
            Lz77Data data = Lz77_Coding(SourceData,index, size);
            // Null means the encoding grew past the chunk size, so the raw bytes are stored
            // instead, with the compressed flag left false.
            if (data != null)
                mDeflateData.add(data);
            else
            {
                DeflateData deflateData = new DeflateData(SourceData,index, size);
                mDeflateData.add(deflateData);
            }
            index += size;
        }

    }
    /**
     * Lz77 komprimierung
     * @param payload  Bild das komprimiert werden soll
     */
    public Lz77Data Lz77_Coding(byte[] payload) {
        return Lz77_Coding(payload,0, payload.length);
    }
    /**
     * Lz77 komprimierung, gibt null zurück, wenn das Ergebnis größer als size wäre
     * @param source  Bild das komprimiert werden soll
     * @param index  offset von source
     * @param size  größe des bildes muss größer als 0 sein
     */
    public Lz77Data Lz77_Coding(byte[] source, int index,int size) {
        int count_equals, length, windows_start, windows_size,
                length2, best_offset, best_length, buffer_offset;
        byte[] payload = new byte[size + 8];
        Arrays.fill(payload, (byte)0);
        // The scratch buffers grow when a block is larger than they can hold.
        if (lz77_buffer.length < size * 2)
            lz77_buffer = new byte[size * 2];
        if (lz77_result.length < size + 512)
            lz77_result = new byte[size + 512];

        length = size;

        buffer_offset = 0;

        System.arraycopy(source,index,payload,0,length);
        // search count of equals
        // encode first byte
        byte p1 = payload[0];
        count_equals = 1;
        for (int k = count_equals; k < length; k++) {
            if (p1 != payload[k]) {
                break;
            }
            count_equals++;
        }
        // The run length takes one byte below 128, otherwise two 7-bit bytes with the high bit set
        // on the first; e.g. 200 becomes 0xC8, 0x01, followed by the repeated byte.
        if (count_equals >= 0x80) {
            lz77_buffer[buffer_offset++] = (byte) ((count_equals & 0x7F) | 0x80);
            lz77_buffer[buffer_offset++] = (byte) ((count_equals >> 7) & 0x7F);
        } else {
            lz77_buffer[buffer_offset++] = (byte) (count_equals & 0x7F);
        }
        lz77_buffer[buffer_offset++] = p1;


        for (int i = count_equals; i < length; i++) {
            windows_size = length - i;
            best_length = 0;
            best_offset = 0;

            // Tries each distance j from i down to 1; the inner scan raises windows_start and
            // lowers j together, so windows_start stays i minus j, and j reaching 0 means no
            // earlier byte equals payload[i].
            for (int j = i; j > 0; j--) {

                windows_start = i - j;
                while (j > 0) {
                    if (payload[windows_start] == payload[i]) {
                        break;
                    }
                    windows_start++;
                    j--;
                }
                if (j == 0) {
                    break;
                }
                length2 = 0;
                while (length2 < windows_size) {
                    if (payload[windows_start] != payload[i + length2]) {
                        break;
                    }
                    length2++;
                    windows_start++;
                }

                // Using >= lets a later, smaller distance win a tie in length.
                if (length2 >= best_length) {
                    best_length = length2;
                    best_offset = j;

                }
            }

            // A match is written as its length and then its distance, each in 7-bit groups, low
            // group first, with the high bit on all groups but the last; a lone byte becomes a 0
            // marker plus the literal.
            if (best_length > 1) {
                int k = best_length;
                while (k >= 0x80) {
                    lz77_buffer[buffer_offset++] = (byte) ((k & 0x7F) | 0x80);
                    k >>= 7;
                }
                lz77_buffer[buffer_offset++] = (byte) (k & 0x7F);

                k = best_offset;
                while (k >= 0x80) {
                    lz77_buffer[buffer_offset++] = (byte) ((k & 0x7F) | 0x80);
                    k >>= 7;
                }
                lz77_buffer[buffer_offset++] = (byte) (k & 0x7F);
            } else {
                best_length = 1;
                lz77_buffer[buffer_offset++] = 0;
                lz77_buffer[buffer_offset++] = payload[i];
            }
            i += (best_length - 1);
        }


        count_equals = 0;
        int j = 0;
        // Copies the first token unchanged: any high-bit count bytes, the final count byte and the
        // repeated value.
        while (lz77_buffer[count_equals] < 0) {
            lz77_result[j++] = lz77_buffer[count_equals++];
        }
        lz77_result[j++] = lz77_buffer[count_equals++];
        lz77_result[j++] = lz77_buffer[count_equals++];


        while (count_equals < buffer_offset) {

            // Merges up to 255 consecutive literal pairs: a single literal becomes 1 plus the
            // byte, several become 0, their count and the bytes, e.g. 0 A 0 B 0 C becomes 0 3 A B
            // C.
            if (lz77_buffer[count_equals] == 0) {
                int zeros = 0;
                for (int k = 0; k < 255; k++) {
                    int k2 = k * 2 + count_equals;
                    if (k2 >= buffer_offset || lz77_buffer[k2] != 0) {
                        break;
                    }
                    zeros++;
                }
                if (zeros <= 1) {
                    lz77_result[j++] = 1;
                    count_equals++;
                    lz77_result[j++] = lz77_buffer[count_equals++];
                } else {
                    lz77_result[j++] = 0;
                    lz77_result[j++] = (byte) (zeros & 0xFF);
                    for (int k = 0; k < zeros; k++) {
                        lz77_result[j++] = lz77_buffer[count_equals + 1 + k * 2];
                    }
                    count_equals += zeros * 2;
                }
            } else {
                // A match is copied as is, with at most one high-bit byte before the last byte of
                // the length and of the distance.
                if (lz77_buffer[count_equals] < 0) {
                    lz77_result[j++] = lz77_buffer[count_equals++];
                }
                lz77_result[j++] = lz77_buffer[count_equals++];
                if (lz77_buffer[count_equals] < 0) {
                    lz77_result[j++] = lz77_buffer[count_equals++];
                }
                lz77_result[j++] = lz77_buffer[count_equals++];
            }
            // Stops as soon as the output exceeds the input chunk, so deflaten falls back to the
            // raw bytes.
            if (j > size)
                return null;
        }
        return new Lz77Data(lz77_result,0, j);
    }
}
