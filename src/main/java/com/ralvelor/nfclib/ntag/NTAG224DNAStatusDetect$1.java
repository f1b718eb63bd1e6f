/*
 * Builds lookup tables that turn the ordinal of each listed INTAG224DNAStatusDetect enum constant
 * into a small case number starting at 1, with one table per enum. The static initializer fills
 * all three tables once, in order, when the class loads. Any constant that is not listed keeps the
 * default slot value 0.
 */
package com.ralvelor.nfclib.ntag;

final /* synthetic */ class NTAG224DNAStatusDetect$1 {
    /**
     * Sized to the enum's values().length, so every constant's ordinal is a valid index.
     */
    static final /* synthetic */ int[] $SwitchMap$com$nxp$nfclib$ntag$NTAG224DNAStatusDetect$CTTCurrentTrimValue = new int[INTAG224DNAStatusDetect.CTTCurrentTrimValue.values().length];
    /**
     * Left unassigned here; the static block assigns it before class initialization finishes.
     */
    static final /* synthetic */ int[] $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InvalidTTMeasurementIndicator;
    static final /* synthetic */ int[] $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InternalCapacitorValue;
    
    static {
        try {
            // NoSuchFieldError is caught so that a constant missing from the enum at run time
            // leaves only its own slot at 0, and the rest of the table still fills.
            $SwitchMap$com$nxp$nfclib$ntag$NTAG224DNAStatusDetect$CTTCurrentTrimValue[INTAG224DNAStatusDetect.CTTCurrentTrimValue.Value1nA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$nxp$nfclib$ntag$NTAG224DNAStatusDetect$CTTCurrentTrimValue[INTAG224DNAStatusDetect.CTTCurrentTrimValue.Value31nA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InvalidTTMeasurementIndicator = new int[INTAG224DNAStatusDetect.InvalidTTMeasurementIndicator.values().length];
        try {
            $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InvalidTTMeasurementIndicator[INTAG224DNAStatusDetect.InvalidTTMeasurementIndicator.TAMPERED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InvalidTTMeasurementIndicator[INTAG224DNAStatusDetect.InvalidTTMeasurementIndicator.INVALID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InternalCapacitorValue = new int[INTAG224DNAStatusDetect.InternalCapacitorValue.values().length];
        try {
            // For example, ZEROpF maps to 1 and THREEpF maps to 4, following the order of the
            // assignments below.
            $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InternalCapacitorValue[INTAG224DNAStatusDetect.InternalCapacitorValue.ZEROpF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InternalCapacitorValue[INTAG224DNAStatusDetect.InternalCapacitorValue.ONEpF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InternalCapacitorValue[INTAG224DNAStatusDetect.InternalCapacitorValue.TWOpF.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$nxp$nfclib$ntag$INTAG224DNAStatusDetect$InternalCapacitorValue[INTAG224DNAStatusDetect.InternalCapacitorValue.THREEpF.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
