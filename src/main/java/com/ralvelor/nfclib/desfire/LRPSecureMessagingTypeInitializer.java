package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

class LRPSecureMessagingTypeInitializer implements ISecureMessagingTypeInitializer {
    private static final boolean enableAuthLogs = false;
    private static final String TAG = "LRPSecureMessagingTypeInitializer";
    private static char[] decodedChars;
    private static long decodeKey;
    private static int state = 1;
    private static int counter;
    private final ICrypto mCrypto;
    private final ILogger mLogger;
    private final IMIFAREPrimeAPDUHandler apduHandler;
    private byte[] authKey;
    private int keyNumber;
    private boolean isNonFirstAuthentication = false;
    private byte[] sessionAuthenticationMasterKey;

    static {
        try {
            char[] chars = new char[536];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 536);
            decodedChars = chars;
            decodeKey = 3888575664032667817L;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private byte[] lrpDecrypt(byte[] encData) {
        final Lrp_LRICB lrp_LRICB;
        byte[] zero = new byte[4];
        Arrays.fill(zero, (byte) 0);
        lrp_LRICB = new Lrp_LRICB(sessionAuthenticationMasterKey, 1);
        byte[] decrypted;
        try {
            decrypted = lrp_LRICB.doDec(zero, 8, encData, false);
        } catch (Exception e) {
            logDebug(decodeString('\u0000', 479, 24).intern() + e.getMessage());
            throw new com.ralvelor.nfclib.exceptions.SecurityException(e);
        }
        state = (counter + 19) % 128;
        return decrypted;
    }

    LRPSecureMessagingTypeInitializer setNonFirstAuthentication(boolean isNonFirstAuthentication) {
        int check = state + 3;
        counter = check % 128;
        if (check % 2 != 0) {
            this.isNonFirstAuthentication = isNonFirstAuthentication;
        } else {
            this.isNonFirstAuthentication = isNonFirstAuthentication;
            // integrity trap, always throws NullPointerException
            ((Object) null).hashCode();
        }
        return this;
    }

    private void logInfo(String message) {
        int check = state + 99;
        counter = check % 128;
        ILogger console;
        ILogger.LogLevel info;
        int offset;
        int length;
        if (check % 2 != 0) {
            console = mLogger;
            info = ILogger.LogLevel.INFO;
            offset = 8453;
            length = 89;
        } else {
            console = mLogger;
            info = ILogger.LogLevel.INFO;
            offset = 503;
            length = 33;
        }
        console.log(info, decodeString('\u557f', offset, length).intern(), message);
    }

    private void logError(String message) {
        counter = (state + 31) % 128;
        mLogger.log(ILogger.LogLevel.ERROR, decodeString('\u557f', 503, 33).intern(), message);
        counter = (state + 51) % 128;
    }

    private void logWarning(String message) {
        state = (counter + 71) % 128;
        mLogger.log(ILogger.LogLevel.WARNING, decodeString('\u557f', 503, 33).intern(), message);
        counter = (state + 77) % 128;
    }

    private static String decodeString(char g, int inset, int len) {
        state = (counter + 49) % 128;
        char[] resultChars = new char[len];
        boolean cond = 0 < len;
        for (int i = 0; cond; i++) {
            state = (counter + 59) % 128;
            resultChars[i] = (char) (int) (decodedChars[inset + i] ^ i * decodeKey ^ g);

            cond = i + 1 < len;
        }
        return new String(resultChars);
    }

    private void logDebug(String message) {
        // debug output is disabled; only the counter is advanced
        state = (counter + 121) % 128;
    }

    private static void verifyResponse(byte[] response) {
        counter = (state + 39) % 128;
        Error.checkForISO7816Error(response);
        int check = counter + 125;
        state = check % 128;
        if (check % 2 == 0) {
            // integrity trap, always throws ArithmeticException
            int trap = 97 / 0;
        }
    }

    LRPSecureMessagingTypeInitializer(CustomModules customModules) {
        mCrypto = customModules.getCrypto();
        mLogger = customModules.getLogger();
        MIFAREPrimeAPDUHandler.INS.setAPDUHandler(customModules.getTransceive());
        apduHandler = MIFAREPrimeAPDUHandler.INS;
    }

    @Override
    public void initialize(final byte keyNumber, byte[] ignoredParam, Object key) {
        this.keyNumber = keyNumber;
        this.authKey = (byte[]) key;
        logDebug(decodeString('\ua120', 0, 35).intern());
        logDebug(decodeString('\u0000', 35, 6).intern() + CustomModules.getUtility().byteToHexString(this.authKey));
        logDebug(decodeString('\u0000', 41, 10).intern() + keyNumber + decodeString('\u0000', 51, 12).intern()
                + CustomModules.getUtility().byteToHexString(ignoredParam) + decodeString('\u0000', 63, 13).intern()
                + key + decodeString('\u7fac', 76, 28).intern() + isNonFirstAuthentication);
        CommandAPDU cmdAPDU =
                generateSecureMessagingPart1Command(keyNumber, ignoredParam, key);
        ResponseAPDU resp = apduHandler.transceive(cmdAPDU);
        logDebug(decodeString('\ub090', 104, 16).intern() + resp);
        Object[] respObj = handleSecureMessagingPart1ResponseAndGeneratePart2Command(resp);
        resp = apduHandler.transceive((CommandAPDU) respObj[0]);
        logDebug(decodeString('\ucf9f', 120, 16).intern() + resp);
        handleSecureMessagingPart2Response((byte[]) respObj[1], (byte[]) respObj[2], resp);
        state = (counter + 15) % 128;
    }

    @Override
    public CommandAPDU generateSecureMessagingPart1Command(byte keyNumber, byte[] randA, Object additionalInfo) {
        counter = (state + 101) % 128;

        byte[] cmdData;
        CommandAPDU command;
        byte[] keyNumberBytes = {keyNumber};
        if (isNonFirstAuthentication) {
            command = new CommandAPDU((byte) -112, (byte) 119, (byte) 0, (byte) 0);
            command.setCommandData(keyNumberBytes);
        } else {
            if (null == randA) {
                randA = new byte[]{2, 0, 0, 0, 0, 0};
                state = (counter + 3) % 128;
            }

            byte[] param = randA;
            cmdData = CustomModules.getUtility().append(new byte[][]{keyNumberBytes, {(byte) param.length}, param});
            command = new CommandAPDU((byte) -112, (byte) 113, (byte) 0, (byte) 0);
            command.setCommandData(cmdData);
            state = (counter + 105) % 128;
        }

        int check = counter + 125;
        state = check % 128;
        if (check % 2 == 0) {
            // integrity trap, always throws NullPointerException
            ((Object) null).hashCode();
        }
        return command;
    }

    @Override
    public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(ResponseAPDU paramRA) {
        CommandAPDU commandResponse;
        byte[] part1Response;
        counter = (state + 111) % 128;
        verifyResponse(paramRA.getResponseCode());
        part1Response = paramRA.getResponseData();
        if (part1Response == null || part1Response.length != 17) {
            throw new InvalidResponseLengthException(decodeString('\u7662', 136, 27).intern());
        } else if (part1Response[0] != 1) {
            throw new InvalidResponseLengthException(decodeString('\u0000', 163, 26).intern());
        }
        int fromInclusive = 1;
        int toExclusive = part1Response.length;
        byte[] bNonPaddedHalf = Arrays.copyOfRange(part1Response, fromInclusive, toExclusive);
        logDebug(decodeString('\uc2fe', 189, 27).intern() + CustomModules.getUtility().byteToHexString(bNonPaddedHalf));

        byte[] aNonPadHalf = mCrypto.generateRandom(16);
        logDebug(decodeString('\u0000', 216, 19).intern() + CustomModules.getUtility().byteToHexString(aNonPadHalf));

        byte[] sessionKey = generateSessionKeysForSecureMessaging(aNonPadHalf, bNonPaddedHalf);
        logDebug(decodeString('\u1f3b', 235, 21).intern() + CustomModules.getUtility().byteToHexString(sessionKey));

        sessionAuthenticationMasterKey = sessionKey;
        byte[] rndARndB = CustomModules.getUtility().append(new byte[][]{aNonPadHalf, bNonPaddedHalf});
        logDebug(decodeString('\u0000', 256, 15).intern() + CustomModules.getUtility().byteToHexString(rndARndB));

        byte[] rac = (new Lrp_CMAC(sessionKey, 0)).doMac(rndARndB);

        byte[] paramBlob = CustomModules.getUtility().append(new byte[][]{aNonPadHalf, rac});

        commandResponse = new CommandAPDU((byte) -112, (byte) -81, (byte) 0, (byte) 0);
        commandResponse.setCommandData(paramBlob);
        Object[] result = new Object[]{commandResponse, aNonPadHalf, bNonPaddedHalf};
        int check = state + 123;
        counter = check % 128;
        if (check % 2 != 0) {
            // integrity trap, always throws NullPointerException
            ((Object) null).hashCode();
        }
        return result;
    }

    @Override
    public void handleSecureMessagingPart2Response(byte[] rbNonPaddedHalf, byte[] aNonPaddedHalf, ResponseAPDU resp) {
        byte[] responseData;
        int kw;
        verifyResponse(resp.getResponseCode());
        responseData = resp.getResponseData();
        if (null == responseData) {
            throw new InvalidResponseLengthException(decodeString('\u7662', 136, 27).intern());
        }
        kw = state + 87;
        counter = kw % 128;
        if (kw % 2 != 0) {
            // integrity trap, always throws ArithmeticException
            int trap = 75 / 0;
        }
        // a first authentication returns the encrypted data plus its MAC, a non-first one only the encrypted data
        if (responseData.length != (isNonFirstAuthentication ? 16 : 32)) {
            throw new InvalidResponseLengthException(decodeString('\u7662', 136, 27).intern());
        }
        byte[] ekRndABRndA = Arrays.copyOfRange(responseData, 0, 16);
        logDebug(decodeString('\u0000', 271, 20).intern() + CustomModules.getUtility().byteToHexString(ekRndABRndA));

        if (!isNonFirstAuthentication) {
            byte[] receivedRAC = Arrays.copyOfRange(responseData, 16, 32);
            logDebug(decodeString('\u0000', 291, 17).intern() + CustomModules.getUtility().byteToHexString(receivedRAC));

            byte[] auxBuffer = CustomModules.getUtility().append(new byte[][]{aNonPaddedHalf,
                    rbNonPaddedHalf, ekRndABRndA});
            logDebug(decodeString('\u0000', 256, 15).intern() + CustomModules.getUtility().byteToHexString(auxBuffer));

            byte[] recomputedRAC = (new Lrp_CMAC(sessionAuthenticationMasterKey, 0)).doMac(auxBuffer);
            logDebug(decodeString('\ue169', 308, 15).intern() + CustomModules.getUtility().byteToHexString(recomputedRAC));

            if (!Arrays.equals(receivedRAC, recomputedRAC)) {
                throw new SecurityException(decodeString('\u0b70', 323, 39).intern());
            }
        }

        byte[] ABRndA = lrpDecrypt(ekRndABRndA);
        logDebug(decodeString('\u0000', 362, 10).intern() + CustomModules.getUtility().byteToHexString(ABRndA));

        if (isNonFirstAuthentication) {
            counter = (state + 55) % 128;
            byte[] rndA = Arrays.copyOfRange(ABRndA, 0, 8);
            byte[] rndB = Arrays.copyOfRange(ABRndA, 8, 16);

            boolean branchA = Arrays.equals(rndA, Arrays.copyOf(rbNonPaddedHalf, 8));
            boolean branchB = Arrays.equals(rndB, Arrays.copyOf(aNonPaddedHalf, 8));

            if (!branchA || !branchB) {
                throw new SecurityException(decodeString('\u0000', 372, 58).intern());
            }

            MFPSecureMessagingManager.getIns()
                    .initializeNonFirstLRPSecureMessaging(sessionAuthenticationMasterKey,
                    mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
            return;
        }
        MFPSecureMessagingManager.getIns()
                .initiateLRPSecureMessaging(keyNumber, Arrays.copyOfRange(ABRndA, 0, 4),
                sessionAuthenticationMasterKey, mCrypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB));
        counter = (state + 117) % 128;
    }

    @Override
    public byte[] generateSessionKeysForSecureMessaging(byte[] aNonPadHalf, byte[] bHalfNonPadHalf) {
        byte[] auxBuffer;
        logDebug(decodeString('\u0000', 430, 33).intern());
        auxBuffer = CustomModules.getUtility().append(new byte[][]{Arrays.copyOfRange(aNonPadHalf, 0, 2),
                CustomModules.getUtility().xor(Arrays.copyOfRange(aNonPadHalf, 2, 8),
                Arrays.copyOfRange(bHalfNonPadHalf, 0, 6)),
                Arrays.copyOfRange(bHalfNonPadHalf, 6, 16), Arrays.copyOfRange(aNonPadHalf, 8, 16)});
        auxBuffer = CustomModules.getUtility().append(new byte[][]{{0x00, 0x01, 0x00, (byte) 0x80}, auxBuffer, {(byte) 0x96, 0x69}});
        logDebug(decodeString('\u7575', 463, 16).intern() + CustomModules.getUtility().byteToHexString(auxBuffer));
        byte[] sessionKey1 = (new Lrp_CMAC(authKey, 0)).doMac(auxBuffer);
        int check = counter + 17;
        state = check % 128;
        if (check % 2 == 0) {
            // integrity trap, always throws ArithmeticException
            int trap = 52 / 0;
        }
        return sessionKey1;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
