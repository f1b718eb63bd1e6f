/*
 * Declares the NTAG 224 DNA StatusDetect calls on top of INTAG224DNA: choosing capacitive or
 * resistive tag tamper, paired setters and getters for the CTT limits, calibration value, internal
 * capacitor and current trim, switches for the measurement range, RTT test and tag tamper status
 * display and storage, and reading the status. The nested enums give the only values those setters
 * and getters accept.
 */
package com.ralvelor.nfclib.ntag;

/**
 * NTAG 224 DNA StatusDetect operations: tag tamper detection and its configuration.
 */
public interface INTAG224DNAStatusDetect extends INTAG224DNA {
    void enableTagTamperMode(TagTamperMode tagTamperMode);

    void enableShowCttMeasurementDetails(boolean enable);

    void lockCttConfiguration();

    /**
     * A single call that covers three steps: blocking the features, locking the CTT configuration
     * and storing the tag tamper status.
     */
    void blockFeaturesLockCttConfigAndStoreTtStatus();

    void setCTTMeasurementDiffLimit(byte cttValue);

    byte getCTTMeasurementDiffLimit();

    void setCTTCalibrationValueOfDiffMeasurement(byte cttValue);

    byte getCTTCalibrationValueOfDiffMeasurement();

    void setCTTUpperLimit(byte cttValue);

    byte getCTTUpperLimit();

    void setCTTLowerLimit(byte cttValue);

    byte getCTTLowerLimit();

    void addInternalCapacitor(InternalCapacitorValue value);

    InternalCapacitorValue getInternalCapacitorValue();

    void setInvalidTTMeasurementIndicator(InvalidTTMeasurementIndicator value);

    InvalidTTMeasurementIndicator getInvalidTTMeasurementIndicator();

    void enableDoubleMeasurementRange(boolean enable);

    boolean isDoubleMeasurementRangeEnable();

    void setCTTCurrentTrimValue(CTTCurrentTrimValue value);

    CTTCurrentTrimValue getCTTCurrentTrimValue();

    void enableRTTTest(boolean enable);

    boolean isRTTTestEnable();

    void enableShowStoredTTStatus(boolean enable);

    boolean isShowStoredTTStatusEnable();

    void enableShowActualTTStatus(boolean enable);

    boolean isShowActualTTStatusEnable();

    /**
     * Returns the status wrapped in NTAG22xTagTamperStatus, whereas INTag213TagTamper.readTTStatus
     * returns raw bytes.
     */
    NTAG22xTagTamperStatus readTTStatus();

    void enableStoreTTStatus();

    boolean isStoreTTStatusEnable();

    /**
     * Selects between the two tamper variants handed to enableTagTamperMode.
     */
    enum TagTamperMode {
        CapacitiveTagTamper, ResistiveTagTamper
    }

    /**
     * Four capacitor steps, 0 to 3 pF, set by addInternalCapacitor and returned by
     * getInternalCapacitorValue.
     */
    enum InternalCapacitorValue {
        ZEROpF, ONEpF, TWOpF, THREEpF
    }

    enum InvalidTTMeasurementIndicator {
        TAMPERED, INVALID
    }

    enum CTTCurrentTrimValue {
        Value1nA, Value31nA
    }
}
