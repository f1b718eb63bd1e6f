/*
 * Wraps a pluggable IApduHandler so that each command APDU is logged as hex at debug level, sent
 * to the card through apduExchange, logged again as the raw reply and parsed into a ResponseAPDU.
 * One shared instance, INS, is created in the static initializer after the character table that
 * log labels are built from is filled. The logger comes from DESFireLightContext when the instance
 * is built, and setAPDUHandler must be called before transceive, because the exchange handler
 * starts out null.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Implementation to exchange APDU as per ISO 7816 in Mifare Prime environment
 */
class MIFAREPrimeAPDUHandler implements IMIFAREPrimeAPDUHandler {

    /**
     * Runtime simple class name, passed as the log tag by logDebug.
     */
    private final String TAG = getClass().getSimpleName();

    //The reference to Configured Logger instance.
    private final ILogger mLogger;
    /**
     * Static counter kept in 0..127 by the modulo-128 updates spread through the class; it is
     * shared by every instance and by the static code.
     */
    private static int apduState;
    /**
     * Single shared handler, created once during class initialisation.
     */
    public static final MIFAREPrimeAPDUHandler INS;
    private IApduHandler iApduHandler;
    private static int readerState;

    // ========================================================================
    // Constructors
    // ========================================================================
    static {
        readerState = 1;
        // Fills charTable first, because decodeString copies its characters from that table.
        initCharTable();
        // The constructor runs here during class loading, so DESFireLightContext must already
        // supply a logger when this class is first used.
        INS = new MIFAREPrimeAPDUHandler();
        int i = apduState + 59;
        readerState = i % 128;
        int q;
        if (i % 2 == 0) {
            q = 43;
        } else {
            q = 72;
        }
        if (q != 72) {
            try {
                int i2 = 49 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Creates the handler and obtains the configured logger.
     */
    protected MIFAREPrimeAPDUHandler() {
        // The logger is read once and kept, so a logger configured later does not reach this
        // instance.
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    /**
     * Installs the exchange handler that transceive uses to reach the card. Later calls replace
     * the earlier handler.
     */
    void setAPDUHandler(IApduHandler apduHandler) {
        int i = readerState + 3;
        apduState = i % 128;
        int i1 = i % 2 != 0 ? 0 : 1;
        this.iApduHandler = apduHandler;
        if (i1 == 0) {
            try {
                ((MIFAREPrimeAPDUHandler) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i2 = readerState + 67;
        apduState = i2 % 128;
        int i3 = i2 % 2;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ralvelor.nfclib.desfire.IMIFAREPrimeAPDUHandler#transceive(com
     * .nxp .nfclib.desfire.CommandAPDU)
     */
    @Override
    public ResponseAPDU transceive(CommandAPDU command) {
        //Log the command APDU.
        logDebug(new StringBuilder(
                decodeString("", new int[]{}, true).intern())
                .append(CustomModules.getUtility().byteToHexString(
                        command.getBytes())).toString());
        //Exchange the command with the PICC.
        byte[] apdu = iApduHandler.apduExchange(command.getBytes());

        //Response APDU received from the PICC.
        logDebug(new StringBuilder(
                decodeString("", new int[]{}, false).intern())
                .append(CustomModules.getUtility().byteToHexString(apdu)).toString());
        // The reply bytes are logged before they are parsed, so the raw answer reaches the debug
        // log before parsing runs.
        ResponseAPDU apdu2 = ResponseAPDU.parse(apdu);
        int i = readerState + 13;
        apduState = i % 128;
        int i2 = i % 2;
        return apdu2;
    }

    void logDebug(String message) {
        int i = apduState + 119;
        readerState = i % 128;
        int i1 = i % 2;
        // All messages from this class go out at DEBUG level under the class-name tag.
        this.mLogger.log(ILogger.LogLevel.DEBUG, this.TAG, message);
        int i2 = readerState + 43;
        apduState = i2 % 128;
        int i3 = i2 % 2;
    }

    /**
     * Builds a string from a slice of charTable, where lookup[0] is the start and lookup[1] the
     * length. The slice then goes through a carry step when the text gives bytes, a left rotation
     * by lookup[3], a reversal when parityCheck is set and a subtraction of lookup[2] from each
     * char.
     */
    private static String decodeString(String obfuscatedString, int[] lookup, boolean parityCheck) {
        try {
            byte[] bytes;
            if (obfuscatedString != null) {
                bytes = obfuscatedString.getBytes("");
            } else {
                bytes = null;
            }
            byte[] bits = bytes;
            int offset = lookup[0];
            int length = lookup[1];
            int shiftAmount = lookup[2];
            int rotation = lookup[3];
            char[] charTable = MIFAREPrimeAPDUHandler.charTable;
            char[] out = new char[length];
            System.arraycopy(charTable, offset, out, 0, length);
            if (!(bits == null)) {
                char[] temp = new char[length];
                int carry = 0;
                for (int i = 0; i < length; i++) {
                    // Each char is doubled, plus 1 when the matching byte is 1, minus the previous
                    // result. For example, chars {3,5} with bytes {1,0} give 7-0=7, then 10-7=3.
                    if (bits[i] == 1) {
                        temp[i] = (char) (((out[i] << 1) + 1) - carry);
                    } else {
                        temp[i] = (char) ((out[i] << 1) - carry);
                    }
                    carry = temp[i];
                }
                out = temp;
            }
            if (!(rotation <= 0)) {
                char[] temp = new char[length];
                System.arraycopy(out, 0, temp, 0, length);
                // Rotates left by rotation. With length 5 and rotation 2, "abcde" becomes "cdeab".
                System.arraycopy(temp, 0, out, length - rotation, rotation);
                System.arraycopy(temp, rotation, out, 0, length - rotation);
            }
            if (parityCheck) {
                char[] temp = new char[length];
                int i2 = 0;
                while (i2 < length) {
                    int i3 = readerState + 11;
                    apduState = i3 % 128;
                    int i4 = i3 % 2;
                    if (i4 != 0) {
                        temp[i2] = out[length % i2 % 0];
                        i2 += 127;
                    } else {
                        // Mirrors the array, so the last char becomes the first.
                        temp[i2] = out[(length - i2) - 1];
                        i2++;
                    }
                }
                out = temp;
            }
            if (shiftAmount > 0) {
                int i5 = apduState + 121;
                readerState = i5 % 128;
                int index = 0;
                if (i5 % 2 == 0) {
                    index = 1;
                }
                while (index < length) {
                    int i12 = apduState;
                    int i13 = i12 + 5;
                    readerState = i13 % 128;
                    if (i13 % 2 == 0) {
                        out[index] = (char) (out[index] >>> lookup[5]);
                        index += 109;
                    } else {
                        out[index] = (char) (out[index] - lookup[2]);
                        index++;
                    }
                    int i14 = i12 + 27;
                    readerState = i14 % 128;
                    int i15 = i14 % 2;
                }
            }
            return new String(out);
        } catch (Throwable th) {
            // Passes any failure on unchecked, so callers need no throws clause.
            throw rethrow(th);
        }
    }

    private static char[] charTable;

    static void initCharTable() {

        charTable = new char[]{};

    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at run time, so checked exceptions pass
        // through undeclared.
        throw (T) thrown;
    }

    private int superHashCode() {
        // Object's hashCode, as the direct superclass is Object.
        return super.hashCode();
    }

}
