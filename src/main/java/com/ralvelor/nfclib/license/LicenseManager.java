/*
 * Answers license and card-type queries and reads a class's JAR manifest version. Each card-type
 * check and isLicenseValid return the same value: whether an activity is registered with the
 * library singleton. getLicenseFile returns null and forceLicenseCheck returns nothing. Each
 * public method also advances the shared counters stateA and stateB, whose parity picks between
 * branches; because stateA stays even and stateB stays odd, the same branch is chosen on every
 * call. The static initializer runs init() first, filling the decode fields that decodeString
 * reads when getLibraryVersion builds its resource and attribute names.
 */
package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Manifest;

/** 
 * This class holds methods which deals with Licenses.
 *
 */

public final class LicenseManager {

    // Counters that only steer the control flow of the methods below.
    private static int stateA = 0;
    /**
     * The static block replaces this 1 with 27. Every write to stateA adds an odd constant to an
     * odd stateB, and every write to stateB adds an odd constant to an even stateA, so stateA
     * stays even and stateB odd. Taking % 128 keeps that parity because 128 is even.
     */
    private static int stateB = 1;

    // Value subtracted from every decoded character.
    private static int decodeBuffer;
    /**
     * Lookup table that decodeString indexes with each input code shifted by the offset argument.
     */
    private static char[] decodeTable;
    /**
     * init() sets this true, so decodeString takes the byte-array path and skips the other two.
     */
    private static boolean decodeFromBytes;
    /**
     * Chooses the reversed char-array path over the int-array path; only read when decodeFromBytes
     * is false.
     */
    private static boolean decodeFromChars;
    /**
     * Fully qualified class name, used as the log tag in getLibraryVersion.
     */
    private static final String className;
    private static boolean advanced;

    static {
        // init() is package-visible; a later call assigns the same values again and replaces
        // decodeTable with a new array.
        init();
        className = LicenseManager.class.getName();
        advanced = true;
        // With stateA at 0, step is 27, so stateB becomes 27.
        int step = stateA + 27;
        stateB = step % 128;
        int parity = step % 2;
    }

    private LicenseManager() {

    }

    /**
     * Always returns true. Traced from the initial state, stateA 0 gives step 23, so stateB is 23,
     * nextStep is 122 and stateA is 122; a second call gives stateB 17 and stateA 116.
     */
    public static synchronized boolean incrementCounter() {
        int step = stateA + 23;
        int next = stateB = step % 128;
        int parity = step % 2;
        int nextStep = next + 99;
        stateA = nextStep % 128;
        int nextParity = nextStep % 2;
        return true;
    }

    /**
     * Always returns null. stateA is even, so step is odd and the division branch is skipped. next
     * then becomes even, so the second test picks 35 and returns before the array access; for
     * example, stateA 0 gives stateB 27 and stateA 38.
     */
    public static synchronized String getLicenseFile() {
        int step = stateA + 27;
        int next = step % 128;
        stateB = next;
        if ((step % 2 == 0 ? 0 : 1) != 1) {
            try {
                int trap = 82 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        next += 11;
        stateA = next % 128;
        if ((next % 2 != 0 ? 50 : 35) != 50) {
            return null;
        }
        try {
            int length = ((Object[]) null).length;
            return null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Checks if the License for the Framework is valid
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isLicenseValid() {
        // stateB is odd, so step and nextStep are both even and stateA stays even; the second test
        // yields 58 and the method returns registered directly.
        int step = stateB + 93;
        stateA = step % 128;
        int parity = step % 2;
        // The result depends only on isActivityRegistered; no license data is read.
        boolean registered = NxpNfcLib.getInstance().isActivityRegistered();
        int nextStep = stateB + 45;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 50 : 58) != 58) {
            try {
                ((LicenseManager) null).superHashCode();
                return registered;
            } catch (Throwable e) {
                throw e;
            }
        }
        return registered;
    }

    /**
     * Checks if Plus cards may be used
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isPlusAllowed() {
        // step is even (odd stateB plus 71), so the else branch runs. nextStep is odd, so the
        // first return is taken; for example, stateB 27 gives stateA 98, nextStep 223 and stateB
        // 95.
        int step = stateB + 71;
        stateA = step % 128;
        boolean registered;
        if ((step % 2 != 0 ? 13 : 1) != 1) {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
            try {
                ((LicenseManager) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
        }
        int nextStep = stateA + 125;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 60 : 14) != 60) {
            return registered;
        }
        try {
            int length = ((Object[]) null).length;
            return registered;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Checks if DESFire EV1 cards may be used
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isDESFireEV1Allowed() {
        // With odd stateB, step is even and the test yields 48, so the branch without the extra
        // call runs; nextStep is odd, which keeps stateB odd.
        int step = stateB + 21;
        stateA = step % 128;
        boolean registered;
        if ((step % 2 != 0 ? 54 : 48) != 54) {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
        } else {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
            try {
                ((LicenseManager) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int nextStep = stateA + 11;
        stateB = nextStep % 128;
        int parity = nextStep % 2;
        return registered;
    }

    /**
     * Checks if DESFire EV2 cards may be used
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isDESFireEV2Allowed() {
        // Both step and nextStep are even, so the test yields 55 and the early return is taken.
        int step = stateB + 75;
        stateA = step % 128;
        int parity = step % 2;
        boolean registered = NxpNfcLib.getInstance().isActivityRegistered();
        int nextStep = stateB + 65;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 58 : 55) != 58) {
            return registered;
        }
        try {
            int length = ((Object[]) null).length;
            return registered;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Checks if NTAG cards may be used
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isNtagAllowed() {
        // An even step makes the test yield 56, so the first branch runs.
        int step = stateB + 71;
        stateA = step % 128;
        boolean registered;
        if ((step % 2 != 0 ? 44 : 56) != 44) {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
        } else {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
            try {
                int trap = 98 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        return registered;
    }

    /**
     * Checks if Ultralight cards may be used
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isUltralightAllowed() {
        // An even step gives parity 0, so the else branch is chosen. nextStep is also even, so the
        // test compares zero with 1 and returns early.
        int step = stateB + 17;
        stateA = step % 128;
        int parity = step % 2;
        int zero = 0;
        boolean registered;
        if ((parity != 0 ? 0 : 1) != 1) {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
            try {
                int trap = 90 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
        }
        int nextStep = stateB + 87;
        stateA = nextStep % 128;
        if ((nextStep % 2 != 0 ? 1 : zero) != 1) {
            return registered;
        }
        try {
            ((LicenseManager) null).superHashCode();
            return registered;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Checks if classic cards may be used
     * @return {@code boolean} true if an activity is registered with {@link NxpNfcLib}
     */
    public static boolean isClassicAllowed() {
        // Reads stateA rather than stateB. Even stateA plus 9 is odd, which selects 52 and the
        // else branch, and nextStep is odd too; for example, stateA 38 gives stateB 47 and then
        // 57.
        int step = stateA + 9;
        stateB = step % 128;
        boolean registered;
        if ((step % 2 == 0 ? 25 : 52) != 52) {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
            try {
                ((LicenseManager) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            registered = NxpNfcLib.getInstance().isActivityRegistered();
        }
        int nextStep = stateA + 19;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 1 : 0) != 1) {
            return registered;
        }
        try {
            int length = ((Object[]) null).length;
            return registered;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Gets the JAR version of a class
     * 
     * @param clazz The specified class of type {@code Class}.
     * @return {@code String} The version read from the manifest of the JAR holding the class
     */
    public static String getLibraryVersion(Class clazz) {
        // The resource name is the class's simple name followed by a decoded suffix, and the
        // resulting URL string is then compared against a decoded prefix.
        String resource = clazz.getResource(new StringBuilder().append(clazz.getSimpleName())
                .append(decodeString(127, null, null, "").intern()).toString()).toString();
        boolean startsWith = resource.startsWith(decodeString(127, null, null, "").intern());
        int zero = 0;
        // A manifest is read only when the prefix matches; otherwise control falls through to the
        // counter steps and the method returns null.
        if ((!startsWith ? 1 : 0) != 1) {
            // Keeps the URL up to and including the last occurrence of a decoded separator, then
            // appends a decoded path to form the manifest URL.
            String manifestUrl = new StringBuilder()
                    .append(resource.substring(0, resource.lastIndexOf(decodeString(127, null, null, "").intern()) + 1))
                    .append(decodeString(127, null, null,
                    "")
                    .intern()).toString();
            try {
                // The version is the main-attribute value under a decoded key, and is null when
                // the manifest lacks that key.
                return new Manifest(new URL(manifestUrl).openStream()).getMainAttributes()
                        .getValue(decodeString(127, null, null,
                        "")
                        .intern());
            } catch (MalformedURLException e) {
                // URL and read failures are logged under className and reported as null rather
                // than thrown.
                NxpLogUtils.e(className, e.getMessage(), e);
                return null;
            } catch (IOException e) {
                NxpLogUtils.e(className, e.getMessage(), e);
                return null;
            }
        }
        // Odd stateB makes step even, so the 84 branch skips the extra call; nextStep is odd, so
        // the final null is returned.
        int step = stateB + 49;
        stateA = step % 128;
        if ((step % 2 != 0 ? 7 : 84) == 7) {
            try {
                ((LicenseManager) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int nextStep = stateA + 37;
        stateB = nextStep % 128;
        if ((nextStep % 2 == 0 ? 1 : zero) != 0) {
            try {
                int length = ((Object[]) null).length;
                return null;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Returns the advanced flag, which the static initializer sets to true.
     *
     * @return true if the advanced flag is set
     * 
     */
    public static boolean isAdvanced() {
        // The counters move as in incrementCounter: stateB ends odd and stateA even.
        int step = stateA + 103;
        int next = stateB = step % 128;
        int parity = step % 2;
        boolean result = advanced;
        int nextStep = next + 73;
        stateA = nextStep % 128;
        int nextParity = nextStep % 2;
        return result;
    }

    // Decodes a string by looking its characters up in the decode table.
    private static String decodeString(int offset, String chars, int[] codes, String bytes) {
        // The catch lets checked exceptions such as those from getBytes(String) leave without a
        // throws clause; rethrow passes them on unchanged.
        try {
            Object charSource = chars;
            byte[] byteInput = bytes != null ? bytes.getBytes("") : null;
            int index = 0;
            // When chars is given it becomes a char array; stateA is even, so step is odd and the
            // branch without the division is taken.
            if ((chars != null ? 29 : 85) == 29) {
                int step = stateA + 7;
                stateB = step % 128;
                if ((step % 2 == 0 ? 73 : 36) != 36) {
                    charSource = chars.toCharArray();
                    try {
                        int trap = 37 / 0;
                    } catch (Throwable e) {
                        throw e;
                    }
                } else {
                    charSource = chars.toCharArray();
                }
            }
            char[] charInput = (char[]) charSource;
            char[] table = decodeTable;
            int shift = decodeBuffer;
            // init() sets decodeFromBytes true, so this test fails and the byte path below is
            // used.
            if ((decodeFromBytes ? 80 : 91) != 80) {
                if (decodeFromChars) {
                    int length = charInput.length;
                    char[] result = new char[length];
                    for (; (index < length ? 4 : 27) == 4; index++) {
                        // Reads the input back to front: for length 3, result[0] comes from
                        // charInput[2]. Each code minus offset indexes the table, and shift is
                        // subtracted from the looked-up char, wrapping modulo 65536 through the
                        // char cast.
                        result[index] = (char) (table[charInput[length - 1 - index] - offset] - shift);
                    }
                    return new String(result);
                }
                int length = codes.length;
                char[] result = new char[length];
                int step = stateA + 25;
                stateB = step % 128;
                int parity = step % 2;
                int position = 0;
                while ((position < length ? 0 : 1) != 1) {
                    // stateB is odd here, so nextStep is even and every iteration takes the
                    // reversed-lookup branch.
                    int nextStep = stateB + 13;
                    stateA = nextStep % 128;
                    if ((nextStep % 2 != 0 ? 18 : 94) != 18) {
                        result[position] = (char) (table[codes[length - 1 - position] - offset] - shift);
                        position++;
                        continue;
                    }
                    result[position] = (char) (table[codes[length % 1 * position] >>> offset] << shift);
                    position += 56;
                }
                return new String(result);
            }
            // The byte path adds offset instead of subtracting it, which moves signed byte values
            // upward: a byte of 0 with offset 127 reads table[127].
            int length = byteInput.length;
            char[] result = new char[length];
            for (; index < length; index++) {
                result[index] = (char) (table[byteInput[length - 1 - index] + offset] - shift);
            }
            return new String(result);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    static void init() {
        decodeTable = new char[]{};
        decodeFromChars = true;
        decodeBuffer = 177;
        decodeFromBytes = true;
    }

    /**
     * Performs no license check; only updates the internal counters.
     * 
     */
    public static void forceLicenseCheck() {
        // An odd step (even stateA plus 39) fails the test, so the method only updates stateB and
        // returns.
        int step = stateA + 39;
        stateB = step % 128;
        if ((step % 2 == 0 ? 1 : 0) != 0) {
            try {
                int trap = 4 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast performs no runtime check and the original throwable propagates
        // as is; the RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Returns Object's identity hash code, bypassing any override.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
