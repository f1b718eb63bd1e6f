/*
 * Configures the tamper-detection features of an NTAG 224 DNA Status Detect tag by editing
 * individual bits and bytes in its configuration pages. Each setter does a read-modify-write:
 * fastRead with equal start and end addresses fetches one page, the method changes only its own
 * bits in the returned array, and write stores that page back, so neighbouring settings survive.
 * Each getter reads the same page and tests the same mask. The pages used are configPageAddress,
 * configPageAddress + 1, configPageAddress + 5, and the fixed pages 0x48 and 0x49. readTTStatus is
 * the one method that sends a raw command instead of touching configuration memory, and every log
 * and error text comes from decodeString, which needs the static initializer to have run first.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;

/**
 * Type definition for NTAG224DNAStatusDetect
 *
 */
public class NTAG224DNAStatusDetect extends NTAG224DNA implements INTAG224DNAStatusDetect {

    /**
     * Sets the fixed memory layout. User pages 0x4 to 0x37 are 52 pages of 4 bytes, giving the
     * 0xd0 (208) byte maxDataSize. Pages 0 to maxPage 0x4b are 76 pages, giving the 0x130 (304)
     * byte totalMemory.
     */
    NTAG224DNAStatusDetect(CustomModules customModules) {
        super(customModules);
        new NTAG22xHelper();
        this.description = decodeString('\uad0e', 0, 17).intern();
        this.cardType = CardType.NTAG224DNAStatusDetect;
        this.maxDataSize = 0xd0;
        this.firstUserPage = 0x4;
        this.lastUserPage = 0x37;
        this.totalMemory = 0x130;
        this.maxPage = 0x4b;
    }

    /**
     * Returns the NTAG22xConstants.BUILD_CONFIG array reference without copying it here, so a
     * caller that changes the returned array changes the shared constant.
     */
    static byte[] getBuildConfig() {
        byte[] buildOptions;
        buildOptions = NTAG22xConstants.BUILD_CONFIG;
        return buildOptions;
    }

    @Override
    public NTag210.CardDetails getCardDetails() {
        // The sizes repeat the constructor's values: 0xd0 user bytes, 0x130 total bytes and 4-byte
        // pages.
        CardDetails cardDetails = new CardDetails();
        cardDetails.userMemory = 0xd0;
        cardDetails.totalMemory = 0x130;
        cardDetails.tagName = CardType.NTAG224DNAStatusDetect.getTagName();
        cardDetails.description = decodeString('\uad0e', 0, 17).intern();
        cardDetails.pageSize = 0x4;

        // UID, ATQA, SAK and maximum transceive length are copied only when the reader has
        // protocol details. Otherwise those fields keep the defaults of a new CardDetails.
        ProtocolDetails protocolDetails = getReader().getProtocolDetails();
        if (protocolDetails != null) {
            cardDetails.uid = protocolDetails.uid;
            cardDetails.atqa = protocolDetails.atqa;
            cardDetails.sak = protocolDetails.sak;
            cardDetails.maxTransceiveLength = protocolDetails.maxTransceiveLength;
        }
        return cardDetails;
    }

    @Override
    public void enableTagTamperMode(TagTamperMode tagTamperMode) {
        // Runs before the first use of tagTamperMode, because the log call below calls name() on
        // it and would fail on null.
        NTAG22xHelper.checkNotNull(tagTamperMode, decodeString('\0', 17, 30).intern());

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 47, 21).intern() + tagTamperMode.name());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        // Reading the page first lets the write below keep every bit of the page except the one
        // this method changes.
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // Byte 1 of this page holds four settings: 0x80 double measurement range, 0x7C current
        // trim, 0x02 tamper mode and 0x01 show CTT measurement details. Here only 0x02 changes.
        // For example, 0x81 becomes 0x83 for capacitive mode and stays 0x81 for resistive mode.
        if (tagTamperMode == TagTamperMode.CapacitiveTagTamper) {
            configPage[1] |= 0x02;
        } else if (tagTamperMode == TagTamperMode.ResistiveTagTamper) {
            configPage[1] &= ~0x02;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        // The page is written back even for an enum value that matches neither branch, so in that
        // case the page is stored unchanged.
        write(configPageAddress, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ua504', 113, 27).intern());
    }

    @Override
    public void enableShowCttMeasurementDetails(boolean enable) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u72c9', 140, 33).intern() + enable);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        if (enable) {
            configPage[1] |= 0x01;
        } else {
            // 0xFE clears only bit 0 and leaves the tamper-mode, trim and range bits in place. For
            // example, 0x83 becomes 0x82.
            configPage[1] &= 0xFE;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ua504', 113, 27).intern());
    }

    @Override
    public void lockCttConfiguration() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 173, 32).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        // Page configPageAddress + 5 holds one-way flags in byte 0: 0x80 is set by
        // enableStoreTTStatus, 0x40 here and 0x20 by blockFeaturesLockCttConfigAndStoreTtStatus.
        byte[] configPage = fastRead(configPageAddress + 5, configPageAddress + 5);
        // Only an OR is applied, so this method can set the lock bit but never clear it.
        configPage[0] |= 0x40;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress + 0x05, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 205, 28).intern());
    }

    @Override
    public void blockFeaturesLockCttConfigAndStoreTtStatus() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u4cad', 233, 54).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 5, configPageAddress + 5);
        // Sets bit 0x20 with an OR and keeps bits 0x80 and 0x40 of the same byte as they were
        // read.
        configPage[0] |= 0x20;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress + 0x05, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 287, 50).intern());
    }

    @Override
    public void setCTTMeasurementDiffLimit(byte cttValue) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 337, 38).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        // Page 0x48 is a fixed address, not relative to configPageAddress. Byte 0 is the
        // difference limit, and the other three bytes are written back as they were read.
        byte[] configPage = fastRead(0x48, 0x48);
        // The whole byte is replaced with no range check, so any value from -128 to 127 is stored
        // as given.
        configPage[0] = cttValue;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(0x48, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 375, 34).intern());
    }

    @Override
    public byte getCTTMeasurementDiffLimit() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u2198', 409, 38).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(0x48, 0x48);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ue405', 447, 28).intern() + (configPage[0]));
        // The raw signed byte is returned. A stored 0xC8 comes back as -56.
        return configPage[0];
    }

    @Override
    public void setCTTCalibrationValueOfDiffMeasurement(byte cttValue) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 475, 51).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        // Page 0x49 holds three independent CTT bytes: calibration value in byte 0, upper limit in
        // byte 1 and lower limit in byte 2. Each setter reads the whole page again, so these
        // setters can be called in any order without erasing one another.
        byte[] configPage = fastRead(0x49, 0x49);
        configPage[0] = cttValue;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(0x49, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 526, 47).intern());
    }

    @Override
    public byte getCTTCalibrationValueOfDiffMeasurement() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 573, 51).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(0x49, 0x49);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 624, 41).intern() + (configPage[0]));
        return configPage[0];
    }

    @Override
    public void setCTTUpperLimit(byte cttValue) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 665, 28).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(0x49, 0x49);
        // Only byte 1 is replaced. The calibration value and lower limit read from the same page
        // are written back unchanged.
        configPage[1] = cttValue;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(0x49, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 693, 24).intern());
    }

    @Override
    public byte getCTTUpperLimit() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 717, 28).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(0x49, 0x49);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 745, 18).intern() + (configPage[1]));
        return configPage[1];
    }

    @Override
    public void setCTTLowerLimit(byte cttValue) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 763, 28).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(0x49, 0x49);
        // Only byte 2 is replaced. Bytes 0 and 1 keep the values just read.
        configPage[2] = cttValue;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(0x49, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uf8c4', 791, 24).intern());
    }

    @Override
    public byte getCTTLowerLimit() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 815, 28).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(0x49, 0x49);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 843, 18).intern() + (configPage[2]));
        return configPage[2];
    }

    @Override
    public void addInternalCapacitor(InternalCapacitorValue value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 861, 35).intern() + value);
        // The log line above only turns value into text, which works for null. This check must run
        // before the switch, which would throw on a null enum.
        NTAG22xHelper.checkNotNull(value, decodeString('\0', 896, 37).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // Bits 5 and 6 form a two-bit capacitor field that is cleared before the new value is ORed
        // in. For example, 0x7F with TWOpF becomes 0x1F and then 0x5F, and ZEROpF leaves the field
        // at zero.
        configPage[0] &= ~0x60;
        switch (value) {
            case ZEROpF:
                configPage[0] = (byte) configPage[0];
                break;
            case ONEpF:
                configPage[0] |= 0x20;
                break;
            case TWOpF:
                configPage[0] |= 0x40;
                break;
            case THREEpF:
                configPage[0] |= 0x60;
                break;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 933, 28).intern());
    }

    @Override
    public InternalCapacitorValue getInternalCapacitorValue() {
        InternalCapacitorValue value = null;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 961, 37).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // The masked field can only be 0x00, 0x20, 0x40 or 0x60, and each has a branch, so after a
        // successful read the result is never null.
        if ((configPage[0] & 0x60) == 0x00) {
            value = InternalCapacitorValue.ZEROpF;
        } else if ((configPage[0] & 0x60) == 0x20) {
            value = InternalCapacitorValue.ONEpF;
        } else if ((configPage[0] & 0x60) == 0x40) {
            value = InternalCapacitorValue.TWOpF;
        } else if ((configPage[0] & 0x60) == 0x60) {
            value = InternalCapacitorValue.THREEpF;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 998, 26).intern() + value);
        return value;
    }

    @Override
    public void setInvalidTTMeasurementIndicator(InvalidTTMeasurementIndicator value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1024, 47).intern() + value);
        NTAG22xHelper.checkNotNull(value, decodeString('\0', 1071, 44).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // Bit 0x04 of byte 0 is the indicator: cleared means TAMPERED and set means INVALID. It is
        // cleared first, so the TAMPERED case only has to leave it cleared.
        configPage[0] &= ~0x04;
        switch (value) {
            case TAMPERED:
                configPage[0] = (byte) configPage[0];
                break;
            case INVALID:
                configPage[0] |= 0x04;
                break;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1115, 40).intern());
    }

    @Override
    public InvalidTTMeasurementIndicator getInvalidTTMeasurementIndicator() {
        InvalidTTMeasurementIndicator indicator = null;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\uaf29', 1155, 44).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // The bit is either clear or set, so one of the two branches always matches and the
        // indicator returned is never null.
        if ((configPage[0] & 0x04) == 0x00) {
            indicator = InvalidTTMeasurementIndicator.TAMPERED;
        } else if ((configPage[0] & 0x04) == 0x04) {
            indicator = InvalidTTMeasurementIndicator.INVALID;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1199, 37).intern() + indicator);
        return indicator;
    }

    @Override
    public void enableDoubleMeasurementRange(boolean enable) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1236, 40).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // Bit 7 of byte 1 is cleared before the branch, so the final state depends only on enable.
        // Bits 0x7C, 0x02 and 0x01 are kept.
        configPage[1] &= 0x7F;

        if (enable) {
            configPage[1] |= 0x80;
        } else {
            configPage[1] &= 0x7F;
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u64c3', 1276, 36).intern());
    }

    @Override
    public boolean isDoubleMeasurementRangeEnable() {
        boolean toReturn = false;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u0cf2', 1312, 42).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        if ((configPage[1] & 0x80) == 0x80) {
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public void setCTTCurrentTrimValue(CTTCurrentTrimValue value) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5a3e', 1354, 37).intern() + value);
        NTAG22xHelper.checkNotNull(value, decodeString('\0', 1391, 34).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // 0x7C covers bits 2 to 6, a five-bit trim field in byte 1. It sits between bit 0x80
        // (double range) and bits 0x02 and 0x01 (tamper mode and show details), which this mask
        // leaves alone. Only all zeros (Value1nA) or all ones (Value31nA) is ever written.
        configPage[1] &= ~0x7C;
        switch (value) {
            case Value1nA:
                configPage[1] = (byte) configPage[1];
                break;
            case Value31nA:
                configPage[1] |= 0x7C;
                break;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1425, 30).intern());
    }

    @Override
    public CTTCurrentTrimValue getCTTCurrentTrimValue() {
        CTTCurrentTrimValue value = null;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u04de', 1455, 34).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress, configPageAddress);
        // Only the two patterns setCTTCurrentTrimValue can write are recognised.
        if ((configPage[1] & 0x7C) == 0x00) {
            value = CTTCurrentTrimValue.Value1nA;
        } else if ((configPage[1] & 0x7C) == 0x7C) {
            value = CTTCurrentTrimValue.Value31nA;
        } else {
            // Any other field value, for example 0x04 or 0x40, has no enum constant here and
            // raises NxpNfcLibException instead of returning null.
            throw new NxpNfcLibException(decodeString('\0', 1489, 45).intern());
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1534, 30).intern() + value);
        return value;
    }

    @Override
    public void enableRTTTest(boolean enable) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1564, 25).intern() + enable);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        // The next page, configPageAddress + 1, holds three flags in byte 1: 0x20 RTT test, 0x02
        // show stored tag tamper status and 0x01 show actual tag tamper status.
        byte[] configPage = fastRead(configPageAddress + 1, configPageAddress + 1);
        // Clearing the bit first means the branch below only has to set it when enable is true.
        // All other bits of byte 1 are kept.
        configPage[1] &= ~0x20;
        if (enable) {
            configPage[1] |= 0x20;
        } else {
            configPage[1] &= ~0x20;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress + 1, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1589, 21).intern());
    }

    @Override
    public boolean isRTTTestEnable() {
        boolean toReturn = false;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1610, 27).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 1, configPageAddress + 1);
        if ((configPage[1] & 0x20) == 0x20) {
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public void enableShowStoredTTStatus(boolean enable) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1637, 36).intern() + enable);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 1, configPageAddress + 1);
        // Bit 0x02 of byte 1 ends up set only when enable is true. The RTT test bit 0x20 and the
        // actual-status bit 0x01 keep their read values.
        configPage[1] &= ~0x02;
        if (!enable) {
            configPage[1] &= ~0x02;
        } else {
            configPage[1] |= 0x02;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress + 1, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u0e18', 1673, 32).intern());
    }

    @Override
    public boolean isShowStoredTTStatusEnable() {
        boolean toReturn = false;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ud69e', 1705, 38).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 1, configPageAddress + 1);
        if ((configPage[1] & 0x02) == 0x02) {
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public void enableShowActualTTStatus(boolean enable) {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1743, 36).intern() + enable);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 1, configPageAddress + 1);
        // Bit 0x01 of byte 1 is cleared here and set again only when enable is true. Byte 0 of the
        // page is written back as read.
        configPage[1] &= ~0x01;
        if (!enable) {
            configPage[1] &= ~0x01;
        } else {
            if (enable) {
                configPage[1] |= 0x01;
            } else {
                configPage[0] |= 0x01;
            }
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress + 1, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1779, 32).intern());
    }

    @Override
    public boolean isShowActualTTStatusEnable() {
        boolean toReturn = false;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u505b', 1811, 38).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 1, configPageAddress + 1);
        if ((configPage[1] & 0x01) == 0x01) {
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    public NTAG22xTagTamperStatus readTTStatus() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\ua69c', 1849, 24).intern());
        // Sends the two command bytes 0xA4, 0x00 directly with transceive, without reading any
        // configuration page.
        byte[] responseData = transceive(CustomModules.getUtility().append((byte) 0xA4, (byte) 0x00));
        // The response is checked against a length of 5 before NTAG22xTagTamperStatus parses it.
        NTAG22xHelper.checkLength(responseData, 5, decodeString('\u18b4', 1873, 26).intern());
        NTAG22xTagTamperStatus tagTamperStatus = new NTAG22xTagTamperStatus(responseData);
        return tagTamperStatus;
    }

    @Override
    public void enableStoreTTStatus() {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 1899, 31).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 5, configPageAddress + 5);
        // Sets bit 0x80 of byte 0 with an OR only. isStoreTTStatusEnable tests the same bit, and
        // this class has no method that clears it.
        configPage[0] |= 0x80;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\0', 91, 22).intern() + CustomModules.getUtility().dumpBytes(configPage));
        write(configPageAddress + 0x05, configPage);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5e23', 1930, 27).intern());
    }

    @Override
    public boolean isStoreTTStatusEnable() {
        boolean toReturn = false;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u112f', 1957, 33).intern());
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString('\u5566', 68, 23).intern());
        byte[] configPage = fastRead(configPageAddress + 5, configPageAddress + 5);
        if ((configPage[0] & 0x80) == 0x80) {
            toReturn = true;
        } else {
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Key mixed into every character that decodeString produces. initDecodeTable assigns it once.
     */
    private static long decodeKey;
    /**
     * counter and state are static and shared by every call. decodeString updates both on each
     * call, and their values choose which branch its loop takes.
     */
    private static int counter = 1;
    /**
     * Filled once by initDecodeTable. The highest range any call reads is offset 1957 with length
     * 33, which ends exactly at the table size of 1990.
     */
    private static char[] decodeTable;
    /**
     * Log tag passed with every message. It is the class's simple name.
     */
    private static final String TAG;
    private static int state;

    static {
        // Must run first in class initialisation, so decodeTable and decodeKey exist before the
        // constructor or any method calls decodeString.
        initDecodeTable();
        TAG = NTAG224DNAStatusDetect.class.getSimpleName();
        // With counter at 1, state starts at (1 + 65) % 128 = 66.
        int next = counter + 65;
        state = next % 128;
    }

    // Decodes a string from the lookup table, starting at the given offset and XOR-ed with the given key.
    private static String decodeString(char key, int offset, int length) {
        // counter is set once per call and not changed inside the loop, so every iteration takes
        // the same branch. Starting from state 66, counter becomes (66 + 119) % 128 = 57.
        int step = state + 119;
        counter = step % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            // With counter 57, branch is 150, which is even, so the loop uses the offset + index
            // path below.
            int branch = counter + 93;
            state = branch % 128;
            if (branch % 2 != 0) {
                chars[index] = (char) (decodeTable[offset >> index] + index / decodeKey ^ key);
                index += 71;
                continue;
            }
            // Each output character is the table entry at offset + index, XORed with index *
            // decodeKey and with key. The long product is reduced to its low 16 bits by the cast
            // to char.
            chars[index] = (char) (decodeTable[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        String result = new String(chars);
        // Leaves state for the next call. From counter 57, state becomes (57 + 23) % 128 = 80, so
        // the next call computes counter (80 + 119) % 128 = 71 and branch 164, again even.
        int last = counter + 23;
        state = last % 128;
        return result;
    }

    static void initDecodeTable() {
        try {
            // The table size matches the largest offset plus length used by decodeString calls,
            // and asCharBuffer reads each char from two bytes in the buffer's default big-endian
            // order.
            char[] table = new char[1990];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 1990);
            decodeTable = table;
            decodeKey = -6424322238148235122L;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown unchanged.
        // The RuntimeException return type lets callers write throw rethrow(...) so the compiler
        // sees the statement as a throw.
        throw (T) thrown;
    }
}
