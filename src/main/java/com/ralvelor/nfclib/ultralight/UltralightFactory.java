/*
 * Provides a license-gated singleton that builds objects for the Ultralight card family and
 * detects which variant is in the field. getInstance checks LicenseManager before handing out the
 * shared instance, and each get* builder checks isUltralightAllowed before constructing a new card
 * object around the given CustomModules. getUltralightType sends a GET_VERSION command and matches
 * the reply against version tables held by the card classes. If that exchange throws, it falls
 * back to a second probe that can only yield Ultralight C or plain Ultralight. The isTag* helpers
 * rerun that detection, store the result in the cardType field and compare it, while decodeString
 * builds exception and log messages.
 */
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * Interface to Create Classes necessary for Mifare Ultralight Read/Write
 * Functionality.
 */
public class UltralightFactory {
    // stateCounter and stateIndex drive the control-flow checks in every method
    private static int stateCounter;
    /**
     * Subtracted from every character in decodeString; it is set once by initDecodeOffset from the
     * static initializer and never changed afterwards.
     */
    private static int decodeOffset;
    protected static final short defaultShort = 0x00;
    /**
     * Shared singleton, created lazily by the first getInstance call that finds a valid license.
     */
    private static UltralightFactory instance = null;

    /**
     * Static like stateCounter, so both are shared by every instance and caller; each update is
     * taken modulo 128, keeping both values in 0..127.
     */
    private static int stateIndex;

    /**
     * Card type detected by the last card type lookup.
     */
    private CardType cardType = null;

    static {
        stateIndex = 1;
        // Must run before any decodeString call, because decodeString subtracts decodeOffset from
        // each character and would otherwise use the default zero.
        initDecodeOffset();
        stateIndex = ((stateCounter + 105) % 128);
        if (stateIndex % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    /**
     * Package-private constructor
     */
    UltralightFactory() {

    }

    /**
     * Factory method to get the instance of this class
     *
     * @return the instance of this class
     */

    public static UltralightFactory getInstance() {
        stateCounter = ((stateIndex + 73) % 128);
        // The license is checked on every call, not only the first, so an invalid license throws
        // even when an instance was already created earlier.
        boolean licenseValid = LicenseManager.isLicenseValid();
        if (stateCounter % 2 != 0) {
            int trap = 18 / 0;
        }
        if (licenseValid) {
            if (instance == null) {
                instance = new UltralightFactory();
                stateCounter = ((stateIndex + 123) % 128);
                boolean z = stateCounter % 2 != 0;
            }
            return instance;
        }
        throw new NxpNfcLibException(
                decodeString(49, true, 134,
                        "", 71)
                        .intern());
    }

    /**
     * Creates an Ultralight EV1 object.
     *
     * @param moduleList the modules used to talk to the card
     * @return a new Ultralight EV1 object
     */
    public UltralightEV1 getUltralightEV1(CustomModules moduleList) {
        stateIndex = ((stateCounter + 43) % 128);
        boolean z = stateIndex % 2 == 0;
        // Every successful call builds a new object; only the factory itself is shared, and
        // moduleList is passed straight to the constructor.
        if (LicenseManager.isUltralightAllowed()) {
            UltralightEV1 ultralightEV1 = new UltralightEV1(moduleList);
            stateCounter = ((stateIndex + 61) % 128);
            if (stateCounter % 2 == 0) {
                return ultralightEV1;
            }
            Object obj = null;
            obj.hashCode();
            return ultralightEV1;
        }
        throw new NxpNfcLibException(
                decodeString(30, true, 133,
                        "", 48).intern());
    }

    /**
     * Creates an Ultralight C object.
     *
     * @param moduleList the modules used to talk to the card
     * @return a new Ultralight C object
     */
    public UltralightC getUltralightC(CustomModules moduleList) {
        stateIndex = ((stateCounter + 121) % 128);
        boolean z = !LicenseManager.isUltralightAllowed();
        if (stateIndex % 2 == 0) {
            int trap = 24 / 0;
        }
        if (z) {
            throw new NxpNfcLibException(
                    decodeString(1, false, 134,
                            "", 46).intern());
        }
        // Constructed only after the license check passes; as in the other builders, no instance
        // is cached.
        UltralightC ultralightC = new UltralightC(moduleList);
        stateIndex = ((stateCounter + 73) % 128);
        if (stateIndex % 2 != 0) {
            return ultralightC;

        }
        Object obj = null;
        obj.hashCode();
        return ultralightC;
    }

    /**
     * Creates an Ultralight object.
     *
     * @param moduleList the modules used to talk to the card
     * @return a new Ultralight object
     */

    public Ultralight getUltralight(CustomModules moduleList) {
        stateCounter = ((stateIndex + 83) % 128);
        boolean z = !LicenseManager.isUltralightAllowed();
        if (stateCounter % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        if (z) {
            throw new NxpNfcLibException(
                    decodeString(14, true, 136,
                            "", 44).intern());
        }
        // A new Ultralight is created per call around the given modules.
        Ultralight ultralight = new Ultralight(moduleList);
        stateCounter = ((stateIndex + 83) % 128);
        if (stateCounter % 2 == 0) {
            return ultralight;
        }
        Object obj = null;
        obj.hashCode();
        return ultralight;
    }

    public UltralightNano getUltralightNano(CustomModules moduleList) {
        stateIndex = ((stateCounter + 49) % 128);
        boolean z = !LicenseManager.isUltralightAllowed();
        if (stateIndex % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
        if (z) {
            throw new NxpNfcLibException(
                    decodeString(37, false, 135,
                            "", 49).intern());
        }
        // Reached only when isUltralightAllowed returned true; otherwise the NxpNfcLibException
        // above is thrown.
        UltralightNano ultralightNano = new UltralightNano(moduleList);
        stateIndex = ((stateCounter + 83) % 128);
        if (stateIndex % 2 != 0) {
            return ultralightNano;

        }
        Object obj = null;
        obj.hashCode();
        return ultralightNano;
    }

    /**
     * Detects the type of the Ultralight card in the field.
     *
     * @param customModules the modules used to talk to the card
     * @return the detected card type
     */
    public CardType getUltralightType(CustomModules customModules) {
        // Reset first, so a GET_VERSION reply that matches none of the version tables below ends
        // with UnknownCard as the result.
        cardType = CardType.UnknownCard;
        byte[] getVersion;
        try {
            // Sends the single-byte GET_VERSION command; only a RuntimeException from this
            // exchange or the logging leads into the fallback probe below.
            getVersion = customModules.getTransceive().apduExchange(new byte[]{(byte) 0x60});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString(10, false, 135,
                            "", 11).intern(),
                    CustomModules.getUtility().dumpBytes(getVersion));
        } catch (RuntimeException e) {
            // GET_VERSION not answered: probe for an Ultralight C
            byte[] getResponse = null;
            try {
                // The reader is closed before the second command is sent, and closed again after a
                // match or a failed exchange.
                customModules.getTransceive().getReader().close();
                this.cardType = CardType.UnknownCard;
                try {
                    // Sends the two bytes 0x1A 0x00; if the exchange throws, the reader is closed
                    // and getResponse stays null, so no Ultralight C match is possible.
                    getResponse = customModules.getTransceive().apduExchange(
                            CustomModules.getUtility().append((byte) 0x1A, (byte) 0x00));
                } catch (RuntimeException re) {
                    customModules.getTransceive().getReader().close();
                }
                // Only a 9-byte answer is examined, and which byte is tested depends on
                // stateCounter's parity: when odd, the second byte must be 0x1D; when even, the
                // first byte must be 0xAF.
                if (getResponse != null && getResponse.length == 9) {
                    stateCounter = ((stateIndex + 51) % 128);
                    boolean z = stateCounter % 2 != 0;
                    if (z) {
                        if (getResponse[1] == (byte) 0x1D) {
                            customModules.getTransceive().getReader().close();
                            cardType = CardType.UltralightC;
                        }
                    } else if (getResponse[0] == (byte) 0xAF) {
                        customModules.getTransceive().getReader().close();
                        cardType = CardType.UltralightC;
                    }
                }
                stateIndex = ((stateCounter + 87) % 128);
                boolean z2 = stateIndex % 2 == 0;
            } catch (RuntimeException ex) {
                customModules.getTransceive().getReader().close();
                customModules.getLogger().log(ILogger.LogLevel.DEBUG,
                        decodeString(2, true, 146,
                                "", 17).intern(),
                        ex.getMessage());
            }
            // Without a positive Ultralight C match the card is reported as plain Ultralight, so a
            // card that answers neither command never yields UnknownCard from this path.
            cardType = CardType.UnknownCard == cardType ? CardType.Ultralight : cardType;
            CardType type = cardType;
            stateCounter = ((stateIndex + 39) % 128);
            if (stateCounter % 2 == 0) {
                return type;
            }
            Object obj = null;
            obj.hashCode();
            return type;
        }
        stateCounter = ((stateIndex + 9) % 128);
        boolean z = stateCounter % 2 != 0;
        // Arrays.equals needs the whole reply to match in length and content; one extra or missing
        // byte makes every table comparison fail.
        if (Arrays.equals(getVersion, UltralightEV1.getUltralightEV1Version_11())) {
            return cardType = CardType.UltralightEV1_11;
        }
        if (Arrays.equals(getVersion, UltralightEV1.getUltralightEV1Version_21())) {
            stateIndex = ((stateCounter + 67) % 128);
            boolean z2 = stateIndex % 2 != 0;
            return cardType = CardType.UltralightEV1_21;
        }
        // The negated chain traces as follows: a 40_17pf reply skips this block and returns
        // Nano_40, and a 40_50pf reply leaves the inner if and also returns Nano_40. A 48_17pf
        // reply returns Nano_48 from the else path, and 48_50pf returns Nano_48 through nano48.
        if (!Arrays.equals(getVersion, UltralightNano.getUltralightNanoVersion_40_17pf())) {
            stateCounter = ((stateIndex + 41) % 128);
            boolean z3 = stateCounter % 2 != 0;
            if (!Arrays.equals(getVersion, UltralightNano.getUltralightNanoVersion_40_50pf())) {
                if (!Arrays.equals(getVersion, UltralightNano.getUltralightNanoVersion_48_17pf())) {
                    stateIndex = ((stateCounter + 97) % 128);
                    boolean nano48 = Arrays.equals(getVersion, UltralightNano.getUltralightNanoVersion_48_50pf());
                    if (stateIndex % 2 == 0) {
                        int trap = 77 / 0;
                    }
                    if (nano48) {
                        return cardType = CardType.UltralightNano_48;
                    }
                    // Four AES versions, two memory sizes each with two capacitance values, map to
                    // one type. It is returned without being stored in cardType, which therefore
                    // still holds UnknownCard afterwards.
                    if (Arrays.equals(getVersion, UltralightAES.getUltralightAES104B17pfVersion())
                            || Arrays.equals(getVersion, UltralightAES.getUltralightAES104B50pfVersion())
                            || Arrays.equals(getVersion, UltralightAES.getUltralightAES208B17pfVersion())
                            || Arrays.equals(getVersion, UltralightAES.getUltralightAES208B50pfVersion())) {
                        return CardType.MIFAREUltralightAES;
                    }
                    // Reached when the reply matched no known version, so cardType is still the
                    // UnknownCard set at the start.
                    return cardType;
                }
                return cardType = CardType.UltralightNano_48;
            }
        }
        return cardType = CardType.UltralightNano_40;
    }

    /**
     * Reads the card type to confirm if an Ultralight EV1 card
     *
     * @param customModules
     * @return TRUE if its an Ultralight EV1 card, otherwise FALSE
     */
    public boolean isTagUltralightEv1(CustomModules customModules) {
        stateCounter = ((stateIndex + 63) % 128);
        // Runs full detection again, so the card is queried on every call; both EV1_11 and EV1_21
        // count as Ultralight EV1.
        boolean z = ((cardType = getUltralightType(customModules)) != CardType.UltralightEV1_11 ?
                false : true);
        if (!z) {
            stateCounter = ((stateIndex + 97) % 128);
            boolean z2 = cardType == CardType.UltralightEV1_21;
            if (!z2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the card type to confirm if an Ultralight Nano card
     *
     * @param customModules
     * @return TRUE if its an Ultralight Nano card, otherwise FALSE
     */
    public boolean isTagUltralightNano(CustomModules customModules) {
        stateIndex = ((stateCounter + 75) % 128);
        boolean z = stateIndex % 2 != 0;
        // The detected type is kept in the shared cardType field, replacing the result of any
        // earlier detection.
        cardType = getUltralightType(customModules);
        if (!z) {
            Object obj = null;
            obj.hashCode();
        }
        // Both Nano sizes, 40 and 48, are accepted; any other detected type returns false.
        if (cardType == CardType.UltralightNano_40) {
            stateCounter = ((stateIndex + 121) % 128);
            boolean z2 = stateCounter % 2 != 0;
            return true;
        }
        stateCounter = ((stateIndex + 113) % 128);
        if (stateCounter % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        if (cardType != CardType.UltralightNano_48) {
            stateCounter = ((stateIndex + 53) % 128);
            boolean z3 = stateCounter % 2 != 0;
            return false;
        }
        stateCounter = ((stateIndex + 121) % 128);
        boolean z4 = stateCounter % 2 != 0;
        return true;
    }

    /**
     * Reads the card type to confirm if an Ultralight C card
     *
     * @param customModules
     * @return TRUE if its an Ultralight C card, otherwise FALSE
     */
    public boolean isTagUltralightC(CustomModules customModules) {
        stateCounter = ((stateIndex + 15) % 128);
        boolean z = stateCounter % 2 == 0;

        // True only for the UltralightC result, which comes either from the fallback probe or not
        // at all.
        boolean z2 = (cardType = getUltralightType(customModules)) == CardType.UltralightC;
        if (!z2) {
            return false;
        }
        stateIndex = ((stateCounter + 31) % 128);
        boolean z3 = stateIndex % 2 != 0;
        return true;
    }

    /**
     * Reads the card type to confirm if an Ultralight card
     *
     * @param customModules
     * @return TRUE if its an Ultralight card, otherwise FALSE
     */
    public boolean isTagUltralight(CustomModules customModules) {
        // Because the fallback maps unmatched cards to Ultralight, a card that fails GET_VERSION
        // and is not detected as Ultralight C is reported here as Ultralight.
        boolean z2 = (cardType = getUltralightType(customModules)) != CardType.Ultralight;
        if (!z2) {
            stateCounter = ((stateIndex + 53) % 128);
            boolean z3 = stateCounter % 2 != 0;
            return true;
        }
        stateCounter = ((stateIndex + 87) % 128);
        boolean z = stateCounter % 2 == 0;
        return false;
    }

    /**
     * Creates an Ultralight AES object.
     *
     * @param customModules the modules used to talk to the card
     * @return a new Ultralight AES object
     */
    public UltralightAES getUltralightAES(CustomModules customModules) {
        stateCounter = ((stateIndex + 89) % 128);
        boolean z = stateCounter % 2 == 0;
        if (!LicenseManager.isUltralightAllowed()) {
            throw new NxpNfcLibException(
                    decodeString(10, true, 134,
                            "", 48).intern());
        }
        // Built only when isUltralightAllowed is true, like the other card builders.
        UltralightAES ultralightAES = new UltralightAES(customModules);
        stateCounter = ((stateIndex + 47) % 128);
        if (stateCounter % 2 != 0) {
            int trap = 1 / 0;
        }
        return ultralightAES;
    }

    /**
     * Reads the card type to confirm if an Ultralight AES card
     *
     * @param customModules
     * @return TRUE if its an Ultralight AES card, otherwise FALSE
     */
    public boolean isTagUltralightAES(CustomModules customModules) {
        // Stores the detected type into cardType, including the AES result that getUltralightType
        // returns without storing it.
        cardType = getUltralightType(customModules);
        boolean z = cardType == CardType.MIFAREUltralightAES;
        if (!z) {
            return false;
        }
        stateIndex = ((stateCounter + 33) % 128);
        boolean z2 = stateIndex % 2 != 0;
        stateCounter = ((stateIndex + 93) % 128);
        boolean z3 = stateCounter % 2 != 0;
        return z2;
    }

    // Shifts every char, then optionally rotates and reverses the result
    private static String decodeString(int kt, boolean minusk, int k, String str, int length) {
        // Builds the result in three stages: shift each character, optionally rotate left by kt,
        // then optionally reverse. Reads exactly length characters from str, so str must have at
        // least that many.
        char[] strChar = str != null ? str.toCharArray() : null;
        char[] result = new char[length];

        stateIndex = ((stateCounter + 85) % 128);
        boolean z = stateIndex % 2 == 0;
        int j = 0;
        // Each output character is the source character plus k minus decodeOffset; for example,
        // with k = 134 and offset 42, every character moves up by 92, and the char cast keeps the
        // value within 16 bits.
        while (j < length) {
            stateIndex = ((stateCounter + 55) % 128);
            boolean z2 = stateIndex % 2 != 0;
            result[j] = (char) (strChar[j] + k);
            int i = j;
            result[i] = (char) (result[i] - decodeOffset);
            j++;
        }
        if (kt > 0) {
            stateCounter = ((stateIndex + 51) % 128);
            boolean z3 = stateCounter % 2 != 0;
            char[] output = new char[length];
            System.arraycopy(result, 0, output, 0, length);
            // This and the next copy rotate left by kt: with length 5 and kt 2, a result of c0 c1
            // c2 c3 c4 becomes c2 c3 c4 c0 c1. The copies need kt to be no greater than length.
            System.arraycopy(output, kt, result, 0, length - kt);
            System.arraycopy(output, 0, result, length - kt, kt);
            stateIndex = ((stateCounter + 85) % 128);
            boolean z4 = stateIndex % 2 == 0;
        }
        if (minusk) {
            stateIndex = ((stateCounter + 11) % 128);
            boolean z5 = stateIndex % 2 == 0;
            char[] output = new char[length];
            // Reverses by writing output[j] from result[length-1-j]; for example, abc becomes cba.
            // When z5 is true the loop starts at 1, so output[0] keeps the zero char.
            j = z5 ? 1 : 0;
            while (j < length) {
                output[j] = (char) result[(length - j) - 1];
                j++;
            }
            result = output;
        }
        return new String(result);
    }

    /**
     * Package-private and reachable outside the static block; calling it again simply sets the
     * same offset.
     */
    static void initDecodeOffset() {
        decodeOffset = 42;
    }

}
