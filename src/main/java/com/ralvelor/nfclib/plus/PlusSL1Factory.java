/*
 * Creates card objects for PlusSL1Impl, PlusEV1SL1Wrapper and PlusEV2SL1Card behind license
 * checks. getInstance is synchronized: it checks LicenseManager.isLicenseValid on every call and
 * creates the shared factory the first time. Each getPlus* method checks
 * LicenseManager.isPlusAllowed and then builds a new card object. Overloads that take a
 * MifareClassic pass ClassicFactory's classic object for that tag into the card constructor, and
 * the other overloads pass only the modules. Every failed check throws with a message that
 * decryptString builds from keyChars. The methods also update the static counters tagCounter and
 * descCounter, and their parity selects between branches.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.ClassicFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * The class holds no instance state; everything it keeps lives in the static fields below.
 */
public class PlusSL1Factory {

    /**
     * decryptString checks this first; when it is true, the byte source is used.
     */
    private static boolean androidFlag;
    /**
     * Consulted only when androidFlag is false: true selects the char source and false selects the
     * int source.
     */
    private static boolean charMode;
    private static int descCounter;
    /**
     * Created by getInstance on the first call and returned on every later call.
     */
    private static PlusSL1Factory instance;
    /**
     * Lookup table for decryptString; each source value, shifted by offset, selects one entry.
     */
    private static char[] keyChars;
    /**
     * Subtracted from each table char that decryptString looks up in its reversing paths.
     */
    private static int modulus;
    /**
     * Shared counter; each write goes through % 128.
     */
    private static int tagCounter;

    static {
        tagCounter = 1;
        keyChars = new char[]{};
        charMode = true;
        modulus = 100;
        androidFlag = true;
    }

    /**
     * Synchronized on the class, so two threads cannot both see a null instance and each build a
     * factory.
     */
    public static synchronized PlusSL1Factory getInstance() {
        int step = tagCounter + 77;
        descCounter = step % 128;
        int parity = step % 2;
        // The license is checked before the cached instance is returned, so a failed check throws
        // even after the factory exists.
        if (!LicenseManager.isLicenseValid()) {
            // The message comes from decryptString with offset 127, no char or int source and the
            // given byte source; the same call appears at each failure point below.
            throw new NxpNfcLibException(decryptString(127, null, null, "").intern());
        }
        PlusSL1Factory current = PlusSL1Factory.instance;
        // The factory is created on the first call that passes the license check.
        if (current == null) {
            PlusSL1Factory factory = PlusSL1Factory.instance = new PlusSL1Factory();
            int nextStep = descCounter + 17;
            tagCounter = nextStep % 128;
            int nextParity = nextStep % 2;
            return factory;
        }
        return current;
    }

    /**
     * Wraps ClassicFactory's object for the given MifareClassic in a new PlusSL1Impl; each call
     * returns a new card.
     */
    public IPlusSL1 getPlusSL1(CustomModules customModules, MifareClassic mifareClassic) {
        int step = descCounter + 111;
        tagCounter = step % 128;
        // break allowed leaves the block without building a card and reaches the throw that
        // follows it.
        allowed:
        {
            // The parity of step picks the branch, but either branch breaks out when isPlusAllowed
            // is false.
            if (step % 2 != 0) {
                if (!LicenseManager.isPlusAllowed()) {
                    break allowed;
                }
            } else {
                boolean plusAllowed = LicenseManager.isPlusAllowed();
                try {
                    ((PlusSL1Factory) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
                if (!plusAllowed) {
                    break allowed;
                }
            }
            // ClassicFactory's shared instance supplies the classic object for this MifareClassic.
            PlusSL1Impl plusSL1Impl = new PlusSL1Impl(customModules, ClassicFactory.getInstance().getClassic(mifareClassic));
            int nextStep = tagCounter + 107;
            descCounter = nextStep % 128;
            if (nextStep % 2 == 0) {
                return plusSL1Impl;
            }
            try {
                int length = ((Object[]) null).length;
                return plusSL1Impl;
            } catch (Throwable e) {
                throw e;
            }
        }
        // This is reached only through break allowed, when Plus use is not allowed.
        throw new RuntimeException(decryptString(127, null, null, "").intern());
    }

    /**
     * Same check as the MifareClassic overload, but the card is built from the modules alone.
     */
    public IPlusSL1 getPlusSL1(CustomModules customModules) {
        int step = descCounter + 123;
        tagCounter = step % 128;
        allowed:
        {
            if (step % 2 != 0) {
                if (!LicenseManager.isPlusAllowed()) {
                    break allowed;
                }
            } else {
                boolean isPlusAllowed = LicenseManager.isPlusAllowed();
                try {
                    int unused = 67 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (!isPlusAllowed) {
                    break allowed;
                }
            }
            PlusSL1Impl plusSL1Impl = new PlusSL1Impl(customModules);
            int nextStep = tagCounter + 99;
            descCounter = nextStep % 128;
            int nextParity = nextStep % 2;
            return plusSL1Impl;
        }
        throw new RuntimeException(decryptString(127, null, null, "").intern());
    }

    /**
     * Same pattern as getPlusSL1, but the result is a PlusEV1SL1Wrapper around the classic object
     * for the tag.
     */
    public IPlusEV1SL1 getPlusEV1SL1(CustomModules customModules, MifareClassic mifareClassic) {
        int step = tagCounter + 63;
        descCounter = step % 128;
        allowed:
        {
            if (step % 2 == 0) {
                if (!LicenseManager.isPlusAllowed()) {
                    break allowed;
                }
            } else {
                boolean isPlusAllowed = LicenseManager.isPlusAllowed();
                try {
                    int unused = 40 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (!isPlusAllowed) {
                    break allowed;
                }
            }
            PlusEV1SL1Wrapper plusEV1SL1Wrapper = new PlusEV1SL1Wrapper(customModules, ClassicFactory.getInstance().getClassic(mifareClassic));
            int nextStep = descCounter + 49;
            tagCounter = nextStep % 128;
            if (nextStep % 2 != 0) {
                return plusEV1SL1Wrapper;
            }
            try {
                ((PlusSL1Factory) null).superHashCode();
                return plusEV1SL1Wrapper;
            } catch (Throwable e) {
                throw e;
            }
        }
        throw new RuntimeException(decryptString(127, null, null, "").intern());
    }

    /**
     * Builds a PlusEV1SL1Wrapper from the modules alone once isPlusAllowed passes.
     */
    public IPlusEV1SL1 getPlusEV1SL1(CustomModules customModules) {
        int step = descCounter + 67;
        tagCounter = step % 128;
        allowed:
        {
            if (step % 2 == 0) {
                boolean isPlusAllowed = LicenseManager.isPlusAllowed();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
                if (!isPlusAllowed) {
                    break allowed;
                }
            } else if (!LicenseManager.isPlusAllowed()) {
                break allowed;
            }
            PlusEV1SL1Wrapper plusEV1SL1Wrapper = new PlusEV1SL1Wrapper(customModules);
            int nextStep = tagCounter + 111;
            descCounter = nextStep % 128;
            if (nextStep % 2 == 0) {
                return plusEV1SL1Wrapper;
            }
            try {
                int unused = 10 / 0;
                return plusEV1SL1Wrapper;
            } catch (Throwable e) {
                throw e;
            }
        }
        throw new RuntimeException(decryptString(127, null, null, "").intern());
    }

    /**
     * Builds a PlusEV2SL1Card from the modules alone once isPlusAllowed passes.
     */
    public IPlusEV2SL1 getPlusEV2SL1(CustomModules customModules) {
        int step = tagCounter + 65;
        descCounter = step % 128;
        allowed:
        {
            if (step % 2 != 0) {
                boolean isPlusAllowed = LicenseManager.isPlusAllowed();
                try {
                    int unused = 18 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (!isPlusAllowed) {
                    break allowed;
                }
            } else if (!LicenseManager.isPlusAllowed()) {
                break allowed;
            }
            PlusEV2SL1Card plusEV2SL1Card = new PlusEV2SL1Card(customModules);
            int nextStep = tagCounter + 47;
            descCounter = nextStep % 128;
            int nextParity = nextStep % 2;
            return plusEV2SL1Card;
        }
        throw new RuntimeException(decryptString(127, null, null, "").intern());
    }

    /**
     * Tests isPlusAllowed directly instead of using a labelled block, and fails with the same
     * RuntimeException.
     */
    public IPlusEV2SL1 getPlusEV2SL1(CustomModules customModules, MifareClassic mifareClassic) {
        int step = descCounter + 33;
        tagCounter = step % 128;
        int parity = step % 2;
        if (!LicenseManager.isPlusAllowed()) {
            throw new RuntimeException(decryptString(127, null, null, "").intern());
        }
        PlusEV2SL1Card plusEV2SL1Card = new PlusEV2SL1Card(customModules, ClassicFactory.getInstance().getClassic(mifareClassic));
        int nextStep = descCounter + 57;
        tagCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            return plusEV2SL1Card;
        }
        try {
            int length = ((Object[]) null).length;
            return plusEV2SL1Card;
        } catch (Throwable e) {
            throw e;
        }
    }

    // Decodes an obfuscated string from the key table, reading indices from bytes, ints or chars.
    private static String decryptString(int offset, String charSource, int[] intSource, String byteSource) {
        // Any throwable from the body, checked or not, goes back out through sneakyThrow, so the
        // method needs no throws clause.
        try {
            // bytes and chars start as the raw arguments, and bytes is replaced by the encoded
            // byteSource when that is non-null.
            Object bytes = byteSource;
            Object chars = charSource;
            int step = descCounter + 51;
            tagCounter = step % 128;
            int parity = step % 2;
            int index = 0;
            if (parity == 0) {
                try {
                    int unused = 5 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (byteSource != null) {
                    bytes = byteSource.getBytes("");
                }
            } else if (byteSource != null) {
                bytes = byteSource.getBytes("");
            }
            byte[] byteData = (byte[]) bytes;
            // charSource becomes a char array only when it is non-null; otherwise charData stays
            // null.
            char[] charData = (char[]) (charSource != null ? charSource.toCharArray() : chars);
            char[] table = keyChars;
            int modulus = PlusSL1Factory.modulus;
            // The path order is androidFlag first, then charMode false for the int source, and
            // otherwise the char source.
            if (androidFlag) {
                int length = byteData.length;
                char[] result = new char[length];
                while (index < length) {
                    int loopStep = descCounter + 123;
                    tagCounter = loopStep % 128;
                    if (loopStep % 2 == 0) {
                        result[index] = (char) (table[byteData[length % 0 >>> index] * offset] % modulus);
                        index += 7;
                        continue;
                    }
                    // Each path reads its source back to front, so for a 3-element source
                    // result[0] uses element 2 and result[2] uses element 0; offset is added here
                    // but subtracted in the other two paths.
                    result[index] = (char) (table[byteData[length - 1 - index] + offset] - modulus);
                    index++;
                }
                return new String(result);
            }
            if (!charMode) {
                // intSource must be non-null on this path, or reading its length throws.
                int length = intSource.length;
                char[] result = new char[length];
                for (; index < length; index++) {
                    result[index] = (char) (table[intSource[length - 1 - index] - offset] - modulus);
                }
                return new String(result);
            }
            // charData must be non-null here, which requires a non-null charSource.
            int length = charData.length;
            char[] result = new char[length];
            while (index < length) {
                result[index] = (char) (table[charData[length - 1 - index] - offset] - modulus);
                index++;
                // The counters advance once for each character produced.
                int loopStep = descCounter + 69;
                tagCounter = loopStep % 128;
                int loopParity = loopStep % 2;
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable passes through unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private int superHashCode() {
        // Returns Object's identity hash, since the class has no other superclass.
        return super.hashCode();
    }
}
