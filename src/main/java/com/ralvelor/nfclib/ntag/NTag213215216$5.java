/*
 * Maps each NTag210.MirrorType ordinal to a fixed case number from 1 to 4, which enableMirroring
 * switches on. A constant that is missing when this class loads raises NoSuchFieldError, which is
 * caught, so its slot stays 0 and falls to the switch's default case.
 */
package com.ralvelor.nfclib.ntag;

final class NTag213215216$5 {
    static final int[] mirrorTypeMap;

    static {
        mirrorTypeMap = new int[NTag210.MirrorType.values().length];

        try {
            NTag213215216$5.mirrorTypeMap[NTag210.MirrorType.NFC_CNT_ASCII_MIRROR.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }

        try {
            NTag213215216$5.mirrorTypeMap[NTag210.MirrorType.UID_ASCII_MIRROR.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }

        try {
            NTag213215216$5.mirrorTypeMap[NTag210.MirrorType.UID_NFC_CNT_ASCII_MIRROR.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }

        try {
            NTag213215216$5.mirrorTypeMap[NTag210.MirrorType.NO_ASCII_MIRROR.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
        }
    }
}
