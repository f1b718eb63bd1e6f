/*
 * Hands out card-access objects for Plus cards and probes a connected card to tell its kind and
 * security level. A single factory instance is created lazily by getInstance once LicenseManager
 * reports a valid license. Each getter then returns null for a null module, throws
 * NxpNfcLibException when Plus support is not licensed, and otherwise wraps the module in a card
 * object. The probes either send a one-byte 0xAA command and inspect the one-byte reply, or read
 * the version bytes through a PlusEV1SL3Card and match fixed byte positions. Error and log texts
 * are stored as int arrays and turned into strings by decodeString, using the key schedule that
 * the static initializer sets up; two static counters kept between 0 and 127 are updated by most
 * methods and shared by all callers.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.crypto.Rc5Cipher;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/**
 * A NFC Plus object creation factory. Plus cards differ in their
 * functionality. Plus factory class provides API to get objects for the
 * supported Plus card types and security levels.
 * <P>
 * Prerequisite : CustomModules instance representing card. {@linkplain
 * CustomModules}
 *
 * @see CustomModules
 */
public class PlusFactory {

    /**
     * Lazily created singleton. Only getInstance sets it, and the static initializer clears it, so
     * the first licensed call builds it and later calls reuse it.
     */
    private static PlusFactory instance = null;
    /**
     * Key schedule read by decodeString. It is null until initConfigTable runs, so it must be set
     * before any text is decoded.
     */
    private static int[] keySchedule;

    // Counters mixed on every call; some parities take a branch that throws on purpose.
    private static int counter = 1;
    /**
     * Partner of counter. Every update reduces a small sum modulo 128, so both stay in the range 0
     * to 127 and the additions cannot overflow.
     */
    private static int lastCounter;


    static {
        // Runs first so that keySchedule exists before any method can reach decodeString. Without
        // it, the clone of a null schedule would fail there instead of producing the message.
        initConfigTable();
        instance = null;
        int next = counter + 101;
        // With counter at its initial 1, next is 102, so lastCounter starts at 102.
        lastCounter = next % 128;
        if (next % 2 != 0) {
            ((PlusFactory) null).superHashCode();
        }
    }
    /**
     * To get the PlusFactory instance.
     *
     * @return {@linkplain PlusFactory} object.
     */
    public static PlusFactory getInstance() {

        int next = counter + 9;
        lastCounter = next % 128;
        // The license is checked on every call, not only the first. A license that later becomes
        // invalid therefore makes this method throw even when the instance already exists.
        boolean isLicenseValid = LicenseManager.isLicenseValid();
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }

        if (isLicenseValid) {
            // The first licensed call creates the instance and returns it at once; later calls
            // fall through and return the existing instance.
            if (instance == null) {
                instance = new PlusFactory();
                return instance;
            }
            int nextCheck = lastCounter + 1;
            counter = nextCheck % 128;
            if (nextCheck % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return instance;
        }
        // Reached only when the license check fails. The 36 ints decode to 72 characters, of which
        // the first 71 form the message.
        throw new NxpNfcLibException(decodeString(new int[] { -1576891844, 510341185, 192013536, 100118232, 930903352, -674866660, 1007934464, 1786427378, -969967437, 223168943, -1512766793, -1522256013, 997003668, 1686161874, 320106864, 1298251625, 44056697, 665623947, 1396457775, 1330804711, 1511630170, -957465146, 1289528870, 2095639870, 1228564061, -385935516, 906852398, 156387078, 2043617896, -1956858776, -1868221422, -1779277797, 723505575, -1797768271, 1284775860, 1099671970 }, 71).intern());
    }
    /**
     * To get {@linkplain IPlusSL3} object.
     *
     * @param customModule CustomModules instance representing a card.
     *
     * @return {@linkplain IPlusSL3} object, or null if customModule is null
     *         or the license is not advanced.
     */
    public IPlusSL3 getPlusSL3(CustomModules customModule) {

        // A null module yields null before any license check. A Plus-licensed but non-advanced
        // caller also gets null below, so null alone does not tell the two cases apart.
        if (customModule == null) {
            int next = counter + 111;
            lastCounter = next % 128;
            return null;
        }

        // When Plus support is not licensed, this throws rather than returning null.
        if (!LicenseManager.isPlusAllowed()) {
            throw new NxpNfcLibException(decodeString(new int[] { 688733044, 299221240, -1492038014, -886410672, 2014191060, -221954930, 405801498, 271320037, 519329780, 1080612537, 354248665, 1187846553, -201042261, -469019935, }, 27).intern());
        }

        // Only an advanced license yields an SL3 object; otherwise the method falls through and
        // returns null.
        if (LicenseManager.isAdvanced()) {
            return new PlusSL3Card(customModule);
        }

        int next = lastCounter + 57;
        counter = next % 128;
        if (next % 2 == 0) {
            ((PlusFactory) null).superHashCode();
        }
        return null;
    }
    /**
     * To get {@linkplain IPlusSL0} object.
     *
     * @param customModule CustomModules instance representing a card.
     *
     * @return {@linkplain IPlusSL0} object or null if customModule is null.
     */
    public IPlusSL0 getPlusSL0(CustomModules customModule) {

        int next = counter + 65;
        lastCounter = next % 128;
        // Null input returns null before the license is consulted, the same order the other
        // getters use.
        if (customModule == null) {
            return null;
        }

        if (!LicenseManager.isPlusAllowed()) {
            // The 26 ints decode to 52 characters, of which 50 are kept. Every Plus getter except
            // getPlusSL3 uses this array; getPlusSL3 uses a 14-int array that keeps 27 characters.
            throw new NxpNfcLibException(
                    decodeString(new int[] { 688733044, 299221240, -1492038014, -886410672, 2014191060, -221954930, 405801498, 271320037, 519329780, 1080612537, 354248665, 1187846553, -1524814816, 2109456048, 1438082031, -1351316659, -1743132386, 927001506, -1557278545, -1124508218, -1584712078, 1159964193, 249950130, 1114554945, 1145990431, 820988686, }, 50).intern());
        }

        final IPlusSL0 plusSL0 = new PlusSL0Impl(customModule);
        int nextCheck = counter + 53;
        lastCounter = nextCheck % 128;
        if (nextCheck % 2 != 0) {
            int result = 97 / 0;
        }
        return plusSL0;
    }
    /**
     * To get {@linkplain IPlusEV1SL3} object.
     *
     * @param customModule CustomModules instance representing a card.
     *
     * @return {@linkplain IPlusEV1SL3} object or null if customModule is null.
     */
    public IPlusEV1SL3 getPlusEV1SL3(CustomModules customModule) {

        int next = lastCounter + 87;
        counter = next % 128;
        if (customModule == null) {
            return null;
        }

        if (!LicenseManager.isPlusAllowed()) {
            throw new NxpNfcLibException(
                    decodeString(new int[] { 688733044, 299221240, -1492038014, -886410672, 2014191060, -221954930, 405801498, 271320037, 519329780, 1080612537, 354248665, 1187846553, -1524814816, 2109456048, 1438082031, -1351316659, -1743132386, 927001506, -1557278545, -1124508218, -1584712078, 1159964193, 249950130, 1114554945, 1145990431, 820988686, }, 50).intern());
        }

        // Unlike getPlusSL3, no advanced-license check is made here; Plus permission alone is
        // enough.
        final IPlusEV1SL3 plusEV1SL3 = new PlusEV1SL3Card(customModule);
        int nextCheck = counter + 11;
        lastCounter = nextCheck % 128;
        return plusEV1SL3;
    }
    /**
     * To get {@linkplain IPlusEV1SL0} object.
     *
     * @param customModule CustomModules instance representing a card.
     *
     * @return {@linkplain IPlusEV1SL0} object or null if customModule is null.
     */
    public IPlusEV1SL0 getPlusEV1SL0(CustomModules customModule) {

        int current = counter;
        int next = current + 87;
        lastCounter = next % 128;
        if (customModule == null) {
            current += 59;
            lastCounter = current % 128;
            return null;
        }

        if (!LicenseManager.isPlusAllowed()) {
            throw new NxpNfcLibException(
                    decodeString(new int[] { 688733044, 299221240, -1492038014, -886410672, 2014191060, -221954930, 405801498, 271320037, 519329780, 1080612537, 354248665, 1187846553, -1524814816, 2109456048, 1438082031, -1351316659, -1743132386, 927001506, -1557278545, -1124508218, -1584712078, 1159964193, 249950130, 1114554945, 1145990431, 820988686, }, 50).intern());
        }

        // A fresh object is built on each call, and the factory keeps no reference to it.
        return new PlusEV1SL0Impl(customModule);
    }

    /**
     * Same contract as the other getters: a null module gives null, unlicensed Plus support
     * throws, and otherwise a new EV2 SL0 object wraps the module.
     */
    public IPlusEV2SL0 getPlusEV2SL0(CustomModules customModule) {

        int next = counter + 61;
        int reduced = next % 128;
        lastCounter = reduced;
        if (next % 2 != 0) {
            int result = 83 / 0;
        }
        if (customModule == null) {
            reduced += 25;
            counter = reduced % 128;
            return null;
        }

        if (!LicenseManager.isPlusAllowed()) {
            throw new NxpNfcLibException(
                    decodeString(new int[] { 688733044, 299221240, -1492038014, -886410672, 2014191060, -221954930, 405801498, 271320037, 519329780, 1080612537, 354248665, 1187846553, -1524814816, 2109456048, 1438082031, -1351316659, -1743132386, 927001506, -1557278545, -1124508218, -1584712078, 1159964193, 249950130, 1114554945, 1145990431, 820988686, }, 50).intern());
        }

        return new PlusEV2SL0Card(customModule);
    }

    /**
     * Follows the same contract, but the object returned is a PlusEV2SL3DelegateCard.
     */
    public IPlusEV2SL3 getPlusEV2SL3(CustomModules customModule) {

        if (customModule == null) {
            int next = counter + 47;
            int reduced = next % 128;
            lastCounter = reduced;
            int nextCheck = reduced + 115;
            counter = nextCheck % 128;
            return null;
        }

        if (!LicenseManager.isPlusAllowed()) {
            throw new NxpNfcLibException(
                    decodeString(new int[] { 688733044, 299221240, -1492038014, -886410672, 2014191060, -221954930, 405801498, 271320037, 519329780, 1080612537, 354248665, 1187846553, -1524814816, 2109456048, 1438082031, -1351316659, -1743132386, 927001506, -1557278545, -1124508218, -1584712078, 1159964193, 249950130, 1114554945, 1145990431, 820988686, }, 50).intern());
        }

        return new PlusEV2SL3DelegateCard(customModule);
    }
    /* Returns true if the card answers 0xAA with a single byte other than 0x0B. */
    public boolean isCardPlusSL0(CustomModules customModule) {

        try {
            // Sends the single byte 0xAA and reads the card's raw reply. A null module throws
            // NullPointerException here, which this method does not catch.
            byte[] atrResponse = customModule.getTransceive().apduExchange(new byte[] { (byte) 0xAA });

            // A single-byte response is expected
            if (atrResponse.length == 0x01) {
                int next = counter + 63;
                lastCounter = next % 128;
                // Any one-byte reply other than 0x0B counts as SL0. A reply of {0x0A} gives true
                // and {0x0B} gives false; a two-byte reply such as {0x90, 0x00} never gets here
                // and gives false.
                if (!Arrays.equals(atrResponse, new byte[] { 0x0B })) {
                    int current = counter;
                    lastCounter = (current + 117) % 128;
                    lastCounter = (current + 31) % 128;
                    return true;
                }
            }

        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException whose message contains this decoded text becomes a
            // NotSupportedException; any other IllegalArgumentException just means the card is not
            // SL0. Exceptions of other types are not caught and reach the caller.
            if (ex.getMessage().contains(decodeString(new int[] { -944646924, -1949642795, -1759539089, 2006069065, -1815984102, -2074690032, -864371069, -1147545526, 1522902130, 1743159686, -1086959120, 1273149751, 995145345, -471570662, -2141555518, -1230277433, -372141494, -2041979899, }, 34).intern())) {
                throw new NotSupportedException(decodeString(
                        new int[] { -1747055685, -421711371, 1502293675, 501889043, 1756071802, -1879546219, -135943806, -2093647747, 2102235808, 2020208026, 132308230, 579086412, 2092295200, -419108616, -1270484528, -755600931, -205230688, 226276117, 2102235808, 2020208026, 132308230, 579086412, 2092295200, -419108616, -1270484528, -755600931, -1710869082, 1885458060, 2102235808, 2020208026, 132308230, 579086412, 144197327, 664908073, -954256645, -1679087968, -1583428226, 950742474, 2102235808, 2020208026, 132308230, 579086412, 144197327, 664908073, 1969913127, 1166100872, 1009341171, 2047049459, -751899667, 2095790539, -244882380, 524873587, 1837489626, 244400183, 1282714456, 956420003, -1542445797, 1872475841, 1337010036, -70857495, 2139087210, 1015713807, 1238020855, 250950980, -166708943, -490983638, -1534766980, -1449007254, }, 134).intern());
            }
            return false;
        }
        return false;
    }

    /* Returns true if the card answers 0xAA with the single byte 0x0B. */
    public boolean isCardPlusSL3(CustomModules customModule) {

        int next = counter + 47;
        lastCounter = next % 128;
        int parity = next % 2;
        try {
            byte[] atrResponse;
            // Both branches send the same 0xAA byte and apply the same length test, so the
            // counter's parity does not change the result.
            if (parity == 0) {
                atrResponse = customModule.getTransceive().apduExchange(new byte[] { (byte) 0xAA });

                // A single-byte response is expected
                if (atrResponse.length != 0x01) {
                    return false;
                }
            } else {
                atrResponse = customModule.getTransceive().apduExchange(new byte[] { (byte) 0xAA });

                // A single-byte response is expected
                if (atrResponse.length != 1) {
                    return false;
                }
            }
            // This is the reverse of isCardPlusSL0 for one-byte replies: only {0x0B} gives true.
            if (Arrays.equals(atrResponse, new byte[] { 0x0B })) {
                return true;
            }
            return false;

        } catch (IllegalArgumentException ex) {
            // Uses the same exception mapping as isCardPlusSL0.
            if (ex.getMessage().contains(decodeString(new int[] { -944646924, -1949642795, -1759539089, 2006069065, -1815984102, -2074690032, -864371069, -1147545526, 1522902130, 1743159686, -1086959120, 1273149751, 995145345, -471570662, -2141555518, -1230277433, -372141494, -2041979899, }, 34).intern())) {
                throw new NotSupportedException(decodeString(
                        new int[] { -1747055685, -421711371, 1502293675, 501889043, 1756071802, -1879546219, -135943806, -2093647747, 2102235808, 2020208026, 132308230, 579086412, 2092295200, -419108616, -1270484528, -755600931, -205230688, 226276117, 2102235808, 2020208026, 132308230, 579086412, 2092295200, -419108616, -1270484528, -755600931, -1710869082, 1885458060, 2102235808, 2020208026, 132308230, 579086412, 144197327, 664908073, -954256645, -1679087968, -1583428226, 950742474, 2102235808, 2020208026, 132308230, 579086412, 144197327, 664908073, 1969913127, 1166100872, 1009341171, 2047049459, -751899667, 2095790539, -244882380, 524873587, 1837489626, 244400183, 1282714456, 956420003, -1542445797, 1872475841, 1337010036, -70857495, 2139087210, 1015713807, 1238020855, 250950980, -166708943, -490983638, -1534766980, -1449007254, }, 134).intern());
            }
            int nextCheck = counter + 31;
            lastCounter = nextCheck % 128;
            return false;
        }
    }

    public boolean isCardPlusEV1SL0(CustomModules customModule) {
        // The version is read first and 0xAA is sent only afterwards, so a card that is not EV1
        // never receives the SL0 probe. A true result needs both checks to pass.
        if (isCardPlusEV1(customModule)) {
            int next = lastCounter + 95;
            counter = next % 128;
            boolean cardPlusSL0 = isCardPlusSL0(customModule);
            if (next % 2 == 0) {
                int result = 61 / 0;
            }
            if (cardPlusSL0) {
                int current = lastCounter;
                counter = (current + 5) % 128;
                counter = (current + 73) % 128;
                return true;
            }
            return false;
        }

        return false;
    }

    public boolean isCardPlusEV1SL3(CustomModules customModule) {

        int next = counter + 109;
        lastCounter = next % 128;
        if (next % 2 != 0) {
            final boolean cardPlusEV1 = isCardPlusEV1(customModule);
            int result = 98 / 0;
            if (!cardPlusEV1) {
                return false;
            }
        } else if (!isCardPlusEV1(customModule)) {
            return false;
        }

        // Reached only once the card is confirmed as EV1. The 0xAA probe must then return exactly
        // {0x0B}.
        if (isCardPlusSL3(customModule)) {
            int nextCheck = counter + 115;
            lastCounter = nextCheck % 128;
            return true;
        }

        return false;
    }

    public boolean isCardPlusEV1(CustomModules customModule) {
        // The PlusEV1SL3Card is built only to issue the version command, and it goes out of scope
        // when the method returns.
        final PlusEV1SL3Card plusEV1SL3 = new PlusEV1SL3Card(customModule);

        try {
            final byte[] cardVersion = plusEV1SL3.getVersion();

            if (cardVersion != null) {
                int next = counter + 85;
                int reduced = next % 128;
                lastCounter = reduced;
                // Accepts 27- or 28-byte versions, while the byte[] overload accepts only 28; byte
                // 2 is not checked. For example, a 28-byte version starting 04 02 xx 11 gives
                // true, and one starting 04 02 xx 22 gives false.
                if ((cardVersion.length == 28) || (cardVersion.length == 27)) {

                    if (cardVersion[0] == (byte) 0x04) {
                        reduced += 103;
                        counter = reduced % 128;
                        if ((cardVersion[1] == (byte) 0x02) && (cardVersion[3] == (byte) 0x11)) {
                            return true;
                        }
                    }

                }
            }

        } catch (NxpNfcLibException e) {
            // A library exception during the version read is logged at debug level and treated as
            // not EV1, so probing an unknown card does not throw.
            customModule.getLogger().log(ILogger.LogLevel.DEBUG,
                    decodeString(new int[] { 688733044, 299221240, -1760659816, 974697216, -1152368473, -1002090932, }, 11).intern(),
                    decodeString(new int[] { -448486875, -1938922874, 872055321, -1140025881, -1913766664, -1697753369, 498330870, -955190742, 1108604733, 1187527590, 2019888900, 2074616087, }, 22).intern());
            return false;
        } catch (IllegalArgumentException ex) {
            // Uses the same exception mapping as isCardPlusSL0.
            if (ex.getMessage().contains(decodeString(new int[] { -944646924, -1949642795, -1759539089, 2006069065, -1815984102, -2074690032, -864371069, -1147545526, 1522902130, 1743159686, -1086959120, 1273149751, 995145345, -471570662, -2141555518, -1230277433, -372141494, -2041979899, }, 34).intern())) {
                throw new NotSupportedException(decodeString(
                        new int[] { -1747055685, -421711371, 1502293675, 501889043, 1756071802, -1879546219, -135943806, -2093647747, 2102235808, 2020208026, 132308230, 579086412, 2092295200, -419108616, -1270484528, -755600931, -205230688, 226276117, 2102235808, 2020208026, 132308230, 579086412, 2092295200, -419108616, -1270484528, -755600931, -1710869082, 1885458060, 2102235808, 2020208026, 132308230, 579086412, 144197327, 664908073, -954256645, -1679087968, -1583428226, 950742474, 2102235808, 2020208026, 132308230, 579086412, 144197327, 664908073, 1969913127, 1166100872, 1009341171, 2047049459, -751899667, 2095790539, -244882380, 524873587, 1837489626, 244400183, 1282714456, 956420003, -1542445797, 1872475841, 1337010036, -70857495, 2139087210, 1015713807, 1238020855, 250950980, -166708943, -490983638, -1534766980, -1449007254, }, 134).intern());
            }
            return false;
        }
        int next = counter + 125;
        lastCounter = next % 128;
        return false;
    }
    /**
     * To get version of given card.
     *
     * @param customModule CustomModules instance representing a card.
     *
     * @return Card's version code.
     */
    public byte[] getVersion(CustomModules customModule) {

        // No null or license check is made here. Whatever the version command returns or throws is
        // passed straight to the caller.
        final PlusEV1SL3Card plusEV1SL3 = new PlusEV1SL3Card(customModule);
        final byte[] result = plusEV1SL3.getVersion();
        int next = counter + 29;
        lastCounter = next % 128;
        return result;
    }

    /*Returns true if the given version is for Plus Ev1 card */
    public boolean isCardPlusEV1(byte[] cardVersion) {
        int next = lastCounter + 79;
        int reduced = next % 128;
        counter = reduced;
        // A null or non-28-byte array returns false without being indexed. This means a 27-byte
        // version that the module overload accepts is rejected here.
        if ((cardVersion != null) && (cardVersion.length == 28)) {

            if (cardVersion[0] == (byte) 0x04) {
                int nextCheck = reduced + 15;
                lastCounter = nextCheck % 128;
                if (cardVersion[1] == (byte) 0x02) {
                    if ((cardVersion[3] == (byte) 0x11)) {
                        reduced += 9;
                        lastCounter = reduced % 128;
                        return true;
                    }
                }
            }

        }
        return false;
    }

    public boolean isCardPlusEV2(byte[] cardVersion) {
        // A length of at least 4 ensures the four indexed bytes exist. Longer arrays pass this
        // test, since only bytes 0 to 3 are read.
        if ((cardVersion != null) && (cardVersion.length >= 4)) {

            if (cardVersion[0] == (byte) 0x04) {
                if (cardVersion[1] == (byte) 0x02) {
                    // Byte 2 may be 0x01 or 0x02, and byte 3 must be 0x22. So {0x04, 0x02, 0x01,
                    // 0x22, ...} gives true, and {0x04, 0x02, 0x03, 0x22} gives false.
                    if (((cardVersion[2] == (byte) 0x01) || cardVersion[2] == (byte) 0x02)&& (cardVersion[3] == (byte) 0x22)) {

                        int next = lastCounter + 21;
                        counter = next % 128;
                        return true;
                    }
                }

            }

        }
        int next = counter + 39;
        lastCounter = next % 128;
        return false;
    }
    /**
     * Turns an int array into text by treating each pair of ints as one four-character block
     * deciphered with Rc5Cipher. The array length must be even, since each step reads index i + 1,
     * and len must not exceed twice the array length. For a 14-int array, 28 characters are
     * produced, and len 27 keeps the first 27.
     */
    private static String decodeString(final int[] inputChars, final int len) {
        int next = counter + 105;
        lastCounter = next % 128;
        final char[] copy = new char[4];
        final char[] data = new char[inputChars.length << 1];
        // Each call works on its own copy of the schedule, so whatever decryptBlock does to the
        // array it is given cannot affect the shared one or other calls.
        final int[] keySchedule = ((int[]) PlusFactory.keySchedule.clone());
        int i;
        for (i = 0; i < inputChars.length; i += 2) {
            int step = counter + 109;
            lastCounter = step % 128;
            // Each int gives two characters: its high 16 bits first, then its low 16 bits through
            // the narrowing cast.
            copy[0] = (char) (inputChars[i] >> 16);
            copy[1] = (char) (inputChars[i]);
            copy[2] = (char) (inputChars[i + 1] >> 16);
            copy[3] = (char) (inputChars[i + 1]);

            // The four characters are deciphered in place in copy and then stored at data indexes
            // 2i to 2i + 3, so the int pair starting at i always fills the same four slots.
            Rc5Cipher.decryptBlock(copy, keySchedule, false);

            data[(i << 1)] = copy[0];
            data[(i << 1) + 1] = copy[1];
            data[(i << 1) + 2] = copy[2];
            data[(i << 1) + 3] = copy[3];
        }

        // Characters past len, which come from the last block, are dropped.
        return new String(data, 0, len);

    }
    /**
     * This must run before any decodeString call, which is why the static initializer calls it
     * first.
     */
    static void initConfigTable(){
        // Placeholder key schedule for the string cipher
        keySchedule = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };

    }

    /**
     * Returns Object's identity hash for this instance, since PlusFactory does not override
     * hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
