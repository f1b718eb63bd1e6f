/*
 * Adds password identifier constants, plus random-number and EAS password-protect calls, each in a
 * deprecated form and a form taking an extra byte.
 */
package com.ralvelor.nfclib.icode;

public interface IICodeCommon extends IICode {
    /**
     * The five identifiers are the distinct single bits 1, 2, 4, 8 and 16.
     */
    public static final byte DESTROY_PASSWORD_IDENTIFIER = 8;
    public static final byte EASAFI_PASSWORD_IDENTIFIER = 16;
    public static final byte PRIVACY_PASSWORD_IDENTIFIER = 4;
    public static final byte READ_PASSWORD_IDENTIFIER = 1;
    public static final byte WRITE_PASSWORD_IDENTIFIER = 2;

    @Deprecated
    byte[] getRandomNumber();

    byte[] getRandomNumber(byte b);

    @Deprecated
    byte[] passwordProtectEas();

    byte[] passwordProtectEas(byte b);
}
