package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * MIFARE Ultralight EV1: MF0UL11 (20 pages, 48 bytes user memory) or MF0UL21 (41 pages, 128 bytes
 * user memory), told apart by the GET_VERSION answer.
 */
public class UltralightEV1 extends Ultralight implements IUltralightEV1 {

    // GET_VERSION answers of the two variants (signature data emptied like UltralightVersionSignatures)
    private static final byte[] ev1Version11 = {};
    private static final byte[] ev1Version21 = {};

    UltralightEV1(CustomModules modules) {
        super(modules);
        // GET_VERSION is sent during construction. Any answer not equal to ev1Version21, null
        // included, selects the 11 variant.
        boolean ev1_21 = Arrays.equals(modules.getTransceive().apduExchange(new byte[] { (byte) 0x60 }), ev1Version21);
        cardType = ev1_21 ? CardType.UltralightEV1_21 : CardType.UltralightEV1_11;
        maxPage = ev1_21 ? 40 : 19;
        maxUserPage = maxPage;
        lastPage = ev1_21 ? 35 : 15;
        userMemory = ev1_21 ? 128 : 48;
        // The total counts pages 0 to maxPage: 41 pages times 4 is 164, and 20 pages times 4 is
        // 80.
        totalMemory = (maxPage + 1) * 4;
    }

    public static byte[] getUltralightEV1Version_11() {
        return ev1Version11;
    }

    public static byte[] getUltralightEV1Version_21() {
        return ev1Version21;
    }

    /**
     * Sends PWD_AUTH with the 4-byte password.
     *
     * @param password 4-byte password
     * @return the PACK answered by the card
     */
    @Override
    public byte[] authenticatePwd(byte[] password) {
        // The password length is not checked, and the raw answer is returned without a status
        // check.
        return modules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x1B, password));
    }
}
