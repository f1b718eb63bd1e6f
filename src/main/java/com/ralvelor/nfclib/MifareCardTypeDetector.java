/*
 * Classifies an NFC tag as MIFARE Classic, MIFARE Classic EV1 or unknown. detectCardType checks
 * that the tag is a Classic with an NfcA interface, then hands off to detectClassicType. That
 * method opens a session, authenticates sector 0 with defaultKey and reads block 0 and the UID to
 * run two clone checks, and a clone yields UnknownCard. Otherwise isMifareClassicEV1 opens a
 * second session and decides EV1 from total memory, an originality check or a capability byte. Log
 * tags and messages come from decodeString, which relies on decodeKey being set by the static
 * initializer.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.crypto.CharPermuter;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

/**
 * Detects MIFARE Classic and MIFARE Classic EV1 cards and checks MIFARE Classic cards for clones.
 */
final class MifareCardTypeDetector extends BaseCardDetector {
    /**
     * Six bytes of 0xFF, set in the static initializer and used for every sector 0 authentication
     * in this class.
     */
    private static byte[] defaultKey;


    
        /**
          Returns the MIFARE Classic card type of the current tag, or UnknownCard if the tag is not
          a MIFARE Classic card.
        */
        @Override
        public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {

            // check if it is MFC type or not
            if(!MFClassic.isClassic(currentTag())) return CardType.UnknownCard;

            NfcA nfcA = NfcA.get(currentTag());
            if (nfcA == null) {
                return CardType.UnknownCard;
            }

            // Both the NfcA and the Tag are passed on because the EV1 check reads the UID length
            // from the NfcA's tag.
            return detectClassicType(nfcA, currentTag());
        }
        /**
         * Only a detected clone gives UnknownCard. Any other failure while connecting,
         * authenticating or reading is logged, and control still goes on to the EV1 check.
         */
        private static CardType detectClassicType(NfcA nfcA, Tag tag) throws CloneDetectedException {
            IMFClassic mifareClassic = MFClassic.get(tag);
            boolean isClone = false;
            String TAG = decodeString("").intern();

            try {
                try {
                    mifareClassic.getReader().connect();
                    try {
                        // If key A authentication throws, key B is tried with the same bytes. A
                        // failure there skips the clone checks and lands in the outer handler.
                        mifareClassic.authenticateSectorWithKeyA(0,defaultKey );
                    } catch (Exception e) {
                        mifareClassic.authenticateSectorWithKeyB(0, defaultKey);
                    }

                    final byte[] firstBlock = mifareClassic.readBlock(0);
                    final byte[] uid = mifareClassic.getUID();
                    NxpLogUtils.d(decodeString("").intern(), Utilities.dumpBytes(uid));
                    // The manufacturer UID check runs only for 7-byte UIDs, so a 4-byte UID
                    // depends on the block 0 check alone.
                    boolean knownFake = false;
                    // apply manufacturer fake dataset identification
                    if (uid.length == 7) {
                        knownFake = ClassicCloneDetection.checkNxpCard(uid);
                    }
                    // Each clone branch closes the reader, and the reader may be closed again
                    // afterwards. Every close failure is only logged.
                    if (knownFake) {
                        try {
                            mifareClassic.getReader().close();
                        } catch (Exception e) { NxpLogUtils.d(TAG, e.getMessage(), e);}
                        isClone = true;
                    }
                    // check block 0 for clone card data
                    if (ClassicCloneDetection.detectCloneCard(firstBlock)) {
                        try {
                            mifareClassic.getReader().close();
                        } catch (Exception e) { NxpLogUtils.d(TAG, e.getMessage(), e);}
                        isClone = true;
                    }

                    try {
                        mifareClassic.getReader().close();
                    } catch (Exception e) { NxpLogUtils.d(TAG, e.getMessage(), e);}

                } catch (Exception e) {
                    try {
                        mifareClassic.getReader().close();
                    } catch (Exception e1) { NxpLogUtils.d(TAG, e1.getMessage(), e1);}
                    NxpLogUtils.d(TAG, e.getMessage(), e);
                }

                // The exception thrown here is caught at once by the enclosing handler. The result
                // is UnknownCard, returned after the analytics event has been sent.
                if (isClone) {
                    AnalyticsTracker.getInstance().sendEvent(decodeString("").intern());
                    throw new CloneDetectedException(decodeString("").intern());
                }

            } catch (CloneDetectedException cloneException) {
                // a detected clone is reported as an unknown card
                return CardType.UnknownCard;
            }
            // The reader is closed by this point, so isMifareClassicEV1 opens its own connection.
            if (isMifareClassicEV1(nfcA,tag)) {
                return CardType.MIFAREClassicEV1;
            }
            return CardType.MIFAREClassic;
        }
        /**
         * The catch below takes any Exception, including the CloneDetectedException thrown for a
         * clone in block 0, so such a card simply yields false.
         */
        private static boolean isMifareClassicEV1(NfcA nfcA, Tag tag) throws CloneDetectedException {
            String TAG = decodeString("").intern();
            IMFClassicEV1 mfClassicEV1 =MFClassicEV1.getClassicEV1(tag);
            boolean isClassicEV1 = false;

            try {
                if (mfClassicEV1 != null) {
                    mfClassicEV1.getReader().connect();
                    int totalMemory = mfClassicEV1.getTotalMemory();
                    // For 1024 bytes of memory, EV1 status comes entirely from doOriginalityCheck
                    // after key A authentication.
                    if (totalMemory == 1024) { // MFC EV1 1K
                        mfClassicEV1.authenticateSectorWithKeyA(0, defaultKey);
                        isClassicEV1 = mfClassicEV1.doOriginalityCheck();
                        if(isClassicEV1) NxpLogUtils.d(TAG,decodeString("").intern());
                    } else if (totalMemory == 4096) { // MFC 4K
                        // the capability byte position in block 0 depends on the UID length
                        boolean shortUid = nfcA.getTag().getId().length == 4;
                        mfClassicEV1.authenticateSectorWithKeyA(0, defaultKey);
                        byte[] firstBlock = mfClassicEV1.readBlock(0);
                        if(ClassicCloneDetection.detectCloneCard(firstBlock)) {
                            throw new CloneDetectedException(decodeString("").intern());
                        }
                            if (firstBlock != null && firstBlock.length >= 16) {
                                // For a 4-byte UID the capability byte is block 0 byte 8,
                                // otherwise byte 10. Masking with 0xFF turns the signed byte -29
                                // into 227 (0xE3), so the comparison works.
                                int capabilityByteSectorTrailer = shortUid ? firstBlock[8] : firstBlock[10];
                                capabilityByteSectorTrailer = capabilityByteSectorTrailer & 0xFF;
                                if (capabilityByteSectorTrailer == 0xE3 || capabilityByteSectorTrailer == 0xE5) {
                                    isClassicEV1 = true;
                                    NxpLogUtils.d(TAG, decodeString("").intern());
                                }
                        }
                    }
                } else {
                    NxpLogUtils.d(TAG, decodeString("").intern());
                }

            } catch (Exception e) {
                NxpLogUtils.d(TAG,e.getMessage(),e);
            }

            // Cleanup runs on both the success and failure paths, but closes only a reader that is
            // still connected.
            try {
                if (mfClassicEV1 != null && mfClassicEV1.getReader().isConnected())
                    mfClassicEV1.getReader().close();
            } catch (Exception e) {
                NxpLogUtils.d(TAG, e.getMessage(), e);
            }
            return isClassicEV1;
        }
        

        static {
            // initDecodeKey must run before any decodeString call made by this class's static
            // methods.
            MifareCardTypeDetector.initDecodeKey();
            MifareCardTypeDetector.defaultKey = new byte[] {(byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }

        /**
         * Permutes the characters with decodeKey through CharPermuter. Each character from index 4
         * onward is then XORed with the character at index offset % 4 and with (offset - 4) *
         * decodeKey cast to char. The first four characters act only as a seed and are dropped
         * from the returned string. For example, at offset 6 the XOR uses permChars[2] and 2 *
         * decodeKey.
         */
        private static String decodeString(String string) {
            // A null string reaches CharPermuter.permute as a null array.
            char[] chars = (char[]) ((string != null) ? string.toCharArray() : string);
            char[] permChars = CharPermuter.permute(MifareCardTypeDetector.decodeKey, chars);

            for (int offset = 4; !(offset >= permChars.length);) {
                permChars[offset] = (char) (permChars[offset] ^ (permChars[offset % 4]) ^ (offset
                        - 4)
                        * MifareCardTypeDetector.decodeKey);
                offset++;
            }
            String out = new String(permChars, 4, permChars.length - 4);

            return out;
        }

        /**
         * The long shared by the permutation and the XOR step in decodeString.
         */
        static private long decodeKey;

        static void initDecodeKey() {
            MifareCardTypeDetector.decodeKey = -7112454666784001079L;
        }
    }
