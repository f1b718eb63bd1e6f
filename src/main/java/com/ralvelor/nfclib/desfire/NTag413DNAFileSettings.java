/*
 * Builds the byte payload that describes a tag file's access rights, communication mode and secure
 * dynamic messaging (SDM) settings. The four access nibbles and the communication mode are
 * validated once in getInstance and then fixed. The SDM flags, key numbers and offsets stay
 * mutable and are set through the setters. Because toByteArray reads that state at call time,
 * every setter must run before it. File size and type are kept only for toString and play no part
 * in the payload.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.nio.ByteBuffer;

@SuppressWarnings( "unused" )
public final class NTag413DNAFileSettings {

    /**
     * Fixed at construction; getInstance has already checked each access byte against the accepted
     * set.
     */
    private final boolean               mSDMEnable;
    private final byte                  mReadAccess;
    private final byte                  mWriteAccess;
    private final byte                  mReadWriteAccess;
    private final byte                  mChangeAccess;
    private final INTag413DNA.CommunicationMode mCommunicationMode;
    /**
     * Mutable SDM state, all read only by toByteArray's helpers, so changes after serialization do
     * not affect an earlier result.
     */
    private boolean mEnableVCUIDMirroring;
    private boolean mEnableReadNfcCounter;
    private boolean mEnablePICCDataMirroring;
    /**
     * The default 0xF passes validation and makes generateBitMapForChangeFileSettings leave out
     * both MAC offsets.
     */
    private byte mEnableSDMFileReadWithKey = 0xF;
    private byte mEnableSDMCounterReadWithKey = 0xE;
    /**
     * All four offsets default to -1 until a setter runs; each is widened with sign extension when
     * it is passed to intToBytes.
     */
    private byte mUIDOffset=-1;
    private byte mNfcCtrOffset=-1;
    private byte mMacInputOffset=-1;
    private byte mMacOffset=-1;
    private INTag413DNA.FileType fileType;
    private int fileSize;

    /**
     * Assigned once by the static initializer and read only by decodeString.
     */
    private static char[] decodeTable;
    private static long decodeKey;

    // Loads the encoded character table used by decodeString.
    static {
        try {
            char[] table = new char[590];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 590);
            decodeTable = table;
            decodeKey = -3667453011800739276L;
        } catch (Throwable t) {
            // Rethrows any failure from the initializer unchecked, so loading the class fails
            // instead of leaving decodeTable null.
            throw sneakyThrow(t);
        }
    }

    private NTag413DNAFileSettings(boolean isSDMEnable, byte readAccess, byte writeAccess, byte readWriteAccess,
                                   byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        mSDMEnable = isSDMEnable;
        mReadAccess = readAccess;
        mWriteAccess = writeAccess;
        mReadWriteAccess = readWriteAccess;
        mChangeAccess = changeAccess;
        mCommunicationMode = communicationMode;
    }

    /**
     * The only way to build an instance, since the constructor is private; an invalid argument
     * throws UsageException before any object exists.
     */
    public static NTag413DNAFileSettings getInstance(boolean isSDMEnable, byte readAccess, byte writeAccess, byte
            readWriteAccess, byte changeAccess, INTag413DNA.CommunicationMode communicationMode) {
        validateAccessValues(readAccess);
        validateAccessValues(writeAccess);
        validateAccessValues(readWriteAccess);
        validateAccessValues(changeAccess);
        checkForNull(communicationMode);
        return new NTag413DNAFileSettings(isSDMEnable, readAccess, writeAccess, readWriteAccess, changeAccess,
                communicationMode);
    }

    private static void checkForNull(INTag413DNA.CommunicationMode communicationMode) {
        if (null == communicationMode) {
            throw new UsageException(decodeString('\u3cc2',0,53).intern());
        }
    }

    /**
     * Accepts only 0x00, 0x01, 0x02, 0x0E and 0x0F. For example, 0x03 or any negative byte throws.
     */
    private static void validateAccessValues(byte value) {
        if (value != 0x00
            && value != 0x01 && value != 0x02
            && value != 0x0E
            && value != 0x0F) {
            throw new UsageException(decodeString('\0',53,31).intern());
        }
    }

    public final boolean isSecureDynamicMessagingEnable() {
        return mSDMEnable;
    }

    public final INTag413DNA.CommunicationMode getCommunicationMode() {
        return mCommunicationMode;
    }

    public final byte getReadAccess() {
        return mReadAccess;
    }

    public final byte getWriteAccess() {
        return mWriteAccess;
    }

    public final byte getReadWriteAccess() {
        return mReadWriteAccess;
    }

    public final byte getChangeAccess() {
        return mChangeAccess;
    }

     public final void enableVCUIDMirroring(boolean enable) {
        mEnableVCUIDMirroring = enable;
    }

    public final void enableReadNfcCounter(boolean enable) {
        mEnableReadNfcCounter = enable;
    }

    public final void enablePICCDataMirroring(boolean enable) {
        mEnablePICCDataMirroring = enable;
    }

     /**
      * Stores the value without checking it. It is validated only during SDM serialization, so
      * with SDM off a bad value is silently kept.
      */
     public final void enableSDMFileReadWithKey(byte value) {
        mEnableSDMFileReadWithKey = value;
    }

    public final void enableSDMCounterReadWithKey(byte value) {
        mEnableSDMCounterReadWithKey = value;
    }

     public final byte[] toByteArray() {
        byte[] accessRightsByteArray = generateAccessRightsBitMap();
        byte[] bytesForChangeFileSettings;
        // Without SDM the payload is always exactly three bytes: mode, then the two access bytes.
        // Every SDM field is ignored.
        if (isSecureDynamicMessagingEnable()) {
             bytesForChangeFileSettings=generateBitMapForChangeFileSettings(accessRightsByteArray);
        }else {
            bytesForChangeFileSettings=new byte[]{mCommunicationMode.getValue(),accessRightsByteArray[0],accessRightsByteArray[1]};
        }
        return bytesForChangeFileSettings;
     }

    private byte[] generateBitMapForChangeFileSettings(byte[] accessRightsByteArray) {
        // 0x40 flags secure dynamic messaging in the file option byte
        byte[] bytesForChangeFileSettings= { (byte) ((mCommunicationMode.getValue() & 0xFF) | 0x40),accessRightsByteArray[0],accessRightsByteArray[1]};
        // With SDM on, the payload is at least 6 bytes. The UID offset adds 3, the counter offset
        // 3 and the MAC offsets 6, giving at most 18.
        byte sdmOptionsByte = generateSDMOptionsBitMap();
        bytesForChangeFileSettings= CustomModules.getUtility().append(bytesForChangeFileSettings, sdmOptionsByte);
        byte[] sdmAccessRightsByteArray = generateSDMAccessRightsBitMap();
        bytesForChangeFileSettings= CustomModules.getUtility().append(new byte[][]{bytesForChangeFileSettings, sdmAccessRightsByteArray});
        byte[] uidOffsetBytes = generateUIDOffsetBytes();
        if (uidOffsetBytes != null) {
             bytesForChangeFileSettings= CustomModules.getUtility().append(new byte[][]{bytesForChangeFileSettings, uidOffsetBytes});
        }
        // Added after the UID offset, so the order of appends fixes the byte positions the tag
        // sees.
        byte[] nfcCtrOffsetBytes = generateNfcCtrOffsetBytes();
        if (nfcCtrOffsetBytes != null) {
                bytesForChangeFileSettings= CustomModules.getUtility().append(new byte[][]{bytesForChangeFileSettings, nfcCtrOffsetBytes});
        }
        // MAC offsets are only present when file reads are bound to a key
        if (getEnableSDMFileReadWithKey() != 0x0F) {
            // Both MAC offsets are written as three bytes each, input offset first, whether or not
            // their setters were called.
            byte[] macInputOffset = generateMacInputOffset();
            bytesForChangeFileSettings = CustomModules.getUtility().append(new byte[][]{bytesForChangeFileSettings, macInputOffset});
            byte[] macOffset = generateMacOffset();
             bytesForChangeFileSettings= CustomModules.getUtility().append(new byte[][]{bytesForChangeFileSettings, macOffset});
             }
         return bytesForChangeFileSettings;
     }

    private byte[] generateMacOffset() {
         byte[] macOffSetBytes= null;
         macOffSetBytes= CustomModules.getUtility().intToBytes(getMacOffset(), 3);
        return macOffSetBytes;
     }

    private byte[] generateMacInputOffset() {
        byte[] macInputOffsetBytes = null;
        macInputOffsetBytes = CustomModules.getUtility().intToBytes(getMacInputOffset(), 3);
         return macInputOffsetBytes;
     }

    private byte[] generateNfcCtrOffsetBytes() {
        byte[] nfcCtrOffsetBytes = null;
        // Offset bytes are produced only when both the read counter and PICC data mirroring are
        // enabled. If either is off, null is returned and nothing is appended.
        if (isEnableReadNfcCounter()) {
                if (isPICCDataMirroringEnable()) {
                     nfcCtrOffsetBytes= CustomModules.getUtility().intToBytes(getNfcCtrOffset(), 3);
                }
         }
        return nfcCtrOffsetBytes;
     }

    private byte[] generateUIDOffsetBytes() {
        byte[] uidOffsetBytes = null;
        if (isEnableVCUIDMirroring()) {
            if (isPICCDataMirroringEnable())
            {
                uidOffsetBytes= CustomModules.getUtility().intToBytes(getUIDOffset(), 3);
            }
        }
        return uidOffsetBytes;
    }

     private byte[] generateSDMAccessRightsBitMap() {
        byte sdmFileReadWithKey = getEnableSDMFileReadWithKey();
         // The file-read key may be 0x00, 0x01, 0x02 or 0x0F; 0x0E is rejected here even though
         // the counter key accepts it.
         switch (sdmFileReadWithKey) {
             case 0x00:
             case 0x01:
             case 0x02:
             case 0x0F:
                  break;
             default:
                 throw new UsageException(decodeString('\0',84,82).intern());
         }
        byte sdmCounterReadWithKey = getEnableSDMCounterReadWithKey();
         switch (sdmCounterReadWithKey) {
             case 0x00:
             case 0x01:
             case 0x02:
             case 0x0F:
             case 0x0E:
                 break;
             default:
                 throw new UsageException(decodeString('\ueacf',166,88).intern());
         }
         // upper nibble: 0xE with PICC data mirroring, 0xF otherwise
         int sdmMetaReadKey = 0x0F;
         if (mEnablePICCDataMirroring) {
             sdmMetaReadKey = 0x0E;
         }
         // Example: file-read key 0x01 with PICC mirroring gives 0x01 | 0xE0 = 0xE1.
         byte b = (byte) (sdmFileReadWithKey | (byte) (sdmMetaReadKey << 4));
         // Forces the upper nibble to 0xF, so a counter key of 0x0E becomes 0xFE. The result is
         // returned before b.
         sdmCounterReadWithKey |= (byte) (0xF0);
         return new byte[] { sdmCounterReadWithKey, b };
     }

    private byte generateSDMOptionsBitMap() {
         // bit 0 always set, 0x40 for the read counter, 0x80 for UID mirroring
         byte sdmOptionsByte = (byte) (mEnableReadNfcCounter ? 0x41 : 0x01);
         if (isEnableVCUIDMirroring()) {
             sdmOptionsByte |= (byte) 0x80;
         }

         return sdmOptionsByte;
     }

    private byte[] generateAccessRightsBitMap() {
            byte[] accessRightsByteArray = new byte[2];
            // Shift binds tighter than the mask, so each high nibble is (value << 4) & 0xF0.
            // Example: read-write 0x0E and change 0x00 give 0xE0; read 0x0E and write 0x0F give
            // 0xEF.
            accessRightsByteArray[0] = (byte) ((byte)(getReadWriteAccess() << 0x04 & 0xF0)|(getChangeAccess() & 0xF));
            accessRightsByteArray[1] = (byte) ((byte)(getReadAccess() << 0x04 & 0xF0)|(getWriteAccess() & 0xF));
            return accessRightsByteArray;
     }

    public final byte getMacOffset() {
        return mMacOffset;
    }

    /**
     * Serialized only while the SDM file-read key is not 0x0F.
     */
    public final void setMacOffset(byte mMacOffset) {
        this.mMacOffset = mMacOffset;
    }

    public final byte getMacInputOffset() {
        return mMacInputOffset;
    }

    public final void setMacInputOffset(byte mMacInputOffset) {
        this.mMacInputOffset = mMacInputOffset;
    }

    public final byte getNfcCtrOffset() {
        return mNfcCtrOffset;
    }

    public final void setNfcCtrOffset(byte mOffset) {
        this.mNfcCtrOffset = mOffset;
    }

    public final byte getUIDOffset() {
        return mUIDOffset;
    }

    /**
     * Serialized only when both VCUID mirroring and PICC data mirroring are enabled.
     */
    public final void setUIDOffset(byte offset) {
        this.mUIDOffset = offset;
    }


    public final byte getEnableSDMCounterReadWithKey() {
        return mEnableSDMCounterReadWithKey;
    }

    public final byte getEnableSDMFileReadWithKey() {
        return mEnableSDMFileReadWithKey;
    }

    public final boolean isPICCDataMirroringEnable() {
        return mEnablePICCDataMirroring;
    }

    public final boolean isEnableReadNfcCounter() {
        return mEnableReadNfcCounter;
    }

    public final boolean isEnableVCUIDMirroring() {
        return mEnableVCUIDMirroring;
    }

    public final int getFileSize() {
        return fileSize;
    }

    /**
     * Not included in toByteArray; shown only by toString.
     */
    public final void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public final INTag413DNA.FileType getFileType() {
        return fileType;
    }

    public final void setFileType(INTag413DNA.FileType fileType) {
        this.fileType = fileType;
    }

    @Override
     public final String toString() {
         // Alternates decoded labels with field values, closing with '}'. The label slices run
         // consecutively from table index 254 to 590.
         return new StringBuilder().append(decodeString('\ua678',254,34).intern()).append(mSDMEnable)
                .append(decodeString('\u0d7f',288,14).intern()).append(mReadAccess).append(decodeString('\0',302,15).intern())
                .append(mWriteAccess).append(decodeString('\0',317,19).intern()).append(mReadWriteAccess)
                .append(decodeString('\0',336,16).intern()).append(mChangeAccess).append(decodeString('\0',352,21).intern())
                .append(mCommunicationMode).append(decodeString('\ud075',373,12).intern()).append(fileType)
                .append(decodeString('\u5310',385,24).intern()).append(mEnableVCUIDMirroring)
                .append(decodeString('\u5b8a',409,24).intern()).append(mEnableReadNfcCounter)
                .append(decodeString('\ub48a',433,27).intern()).append(mEnablePICCDataMirroring)
                .append(decodeString('\uaf2a',460,28).intern()).append(mEnableSDMFileReadWithKey)
                .append(decodeString('\0',488,31).intern()).append(mEnableSDMCounterReadWithKey)
                .append(decodeString('\u4bac',519,13).intern()).append(mUIDOffset).append(decodeString('\0',532,16).intern())
                .append(mNfcCtrOffset).append(decodeString('\0',548,18).intern()).append(mMacInputOffset)
                .append(decodeString('\0',566,13).intern()).append(mMacOffset).append(decodeString('\ua65a',579,11).intern())
                .append(fileSize).append('}').toString();
     }

// Decodes a slice of the character table with the given key.
private static String decodeString(char key, int startPos, int length) {
	char[] chars = new char[length];
	for (int i = 0; i < length; ++i) {
		// Each char is the table char XORed with the low 16 bits of i * decodeKey and with the
		// per-call key. For i = 0 the product is zero, so the first char depends only on the table
		// and the key. startPos + length must not exceed 590; the last call uses 579 + 11 = 590
		// exactly.
		chars[i] = (char) (decodeTable[startPos + i] ^ i * decodeKey ^ key);
		}
	return new String(chars);
}

@SuppressWarnings( "unchecked" )
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// The cast to T is unchecked and erased, so a checked Throwable escapes without a throws
	// clause. The RuntimeException return type only lets callers write throw sneakyThrow(t).
	throw (T) thrown;
}
}
