/*
 * Frames exchanges with a Plus card through the reader and provides shared card operations. Before
 * startTransceive runs, commands pass to the reader unchanged. After it, each command gets a
 * prefix byte that alternates between 0x02 and 0x03, and the first reply byte is dropped.
 * switchToSL3 reconnects the reader, starts framed exchange, calls authenticate with 0x9003 and
 * reconnects again. isCardPlus probes the card with two empty exchanges. Log and error texts are
 * built at class load from a static character table.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

abstract class PlusCardBase extends AbstractSL0Card {


    /**
     * Chooses the next prefix: false gives 0x02 and true gives 0x03, and it flips after every
     * framed exchange.
     */
    private boolean toggle = false;
    /**
     * Set by startTransceive and not cleared anywhere in this file, so once true every later
     * transceive call is framed.
     */
    boolean transceiveStarted = false;

    CustomModules modules;


    ICryptoGram cbcCrypto;

    public PlusCardBase(CustomModules modules) {
        super(modules);
        this.modules  =modules;

        modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
        cbcCrypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    }

    /**
     * Throws UsageException when kd is null, and PICCException when the first reply is null or
     * empty.
     */
    public void switchToSL3(IKeyData kd){
        if(kd == null){
            throw new UsageException(decodeString('\0', 0, 64).intern());
        }
        // Close then connect gives the exchange a fresh reader session.
        modules.getTransceive().getReader().close();
        modules.getTransceive().getReader().connect();
        byte[] atsBytes = startTransceive();
        if(atsBytes == null || atsBytes.length == 0){
            throw new PICCException(decodeString('\u1b08', 64, 30).intern());
        }
        // transceiveStarted is already true here, so any command sent through transceive during
        // authentication is framed.
        authenticate(true,kd,0x9003,null);
        // This reconnect leaves transceiveStarted and toggle as they were.
        modules.getTransceive().getReader().close();
        modules.getTransceive().getReader().connect();
    }




    /**
     * Sends an empty command and returns the raw reply, which switchToSL3 checks for content. If
     * apduExchange throws, the flag stays unset.
     */
    public byte[] startTransceive(){
        byte[] response = modules.getTransceive().apduExchange(new byte[]{});
        transceiveStarted = true;
        return response;
    }




    /**
     * Uses apduExchange directly, so no framing applies. The result is true only if the first
     * reply has more than two bytes and the second starts with 0x90. Every exception is logged at
     * debug level and gives false.
     */
    @Override
    public boolean isCardPlus() {
        byte [] atsBytes = null;
        int r=0;
        try{
            atsBytes = modules.getTransceive().apduExchange(new byte[]{});
        }catch (Exception ex){
            modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString('\ua151', 94, 15).intern(),ex.getMessage(),ex);
        }
        if(atsBytes != null) {
            if(atsBytes.length > 2){
                try {
                    byte[] bytes = modules.getTransceive().apduExchange(new byte[]{});
                    // -112 is 0x90 as a signed byte. An empty reply throws an index error, which
                    // the generic catch below logs.
                    if (bytes[0] != -112) {
                        // When the status byte has no entry, get returns null and the message ends
                        // in "null".
                        throw new PICCException(decodeString('\0', 109, 11).intern() +statusMessages.get(bytes[0]));
                    }
                    r  =1;
                }catch (PICCException ex2){
                    modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString('\ua151', 94, 15).intern(),ex2.getMessage(),ex2);
                }
                catch (Exception ex2){
                    modules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString('\ua151', 94, 15).intern(),ex2.getMessage(),ex2);
                }
            }else{
                r = 0;
            }

            return r ==1;
        }
        return false;
    }

    @Override
    byte[] transceive(byte[] apdu){
        byte [] p = null;
        if(!transceiveStarted){
            return modules.getTransceive().apduExchange(apdu);
        }else if(!toggle){
            p = new byte[]{0x02};
            toggle = true;
        }else{
            p = new byte[]{0x03};
            toggle = false;
        }
        byte []finalCmd = CustomModules.getUtility().append(p,apdu);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua151', 94, 15).intern(), CustomModules.getUtility().dumpBytes(finalCmd));
        byte[] bytes = modules.getTransceive().apduExchange(finalCmd);
        modules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString('\ua151', 94, 15).intern(), CustomModules.getUtility().dumpBytes(bytes));
        // A one-byte reply gives an empty array, while an empty reply makes copyOfRange throw
        // IllegalArgumentException.
        return Arrays.copyOfRange(bytes, 1, bytes.length);

    }




    /*
    Decodes strings from the encoded character table.
     */

    private static char[] encodedChars;
    private static long decodeKey;
    static {
        // Static initializers run in text order, so the table is filled before statusMessages
        // below reads it.
        initDecodeTables();
    }
    /**
     * Each char is the table entry at start+i, XORed with the low 16 bits of i*decodeKey and then
     * with key. start+length must stay within encodedChars.
     */
    private static String decodeString(char key, int start, int length) {
        char[] chars = new char[length];
        for(int i=0; i<length; i++) {
            chars[i] = (char) ((encodedChars[start + i] ^ (i * decodeKey))^key);
        }

        return new String(chars);
    }
    static void initDecodeTables(){

        encodedChars = new char[] {

        };

        decodeKey = -7155635511407055162L;

    }

    /*
   Messages for card status codes.
    */

    static final Map<Byte,String> statusMessages = new HashMap<>();



    static {
        // Maps a card status byte to the text that isCardPlus appends to its PICCException
        // message.
        statusMessages.put((byte) 0,decodeString('\uf96a', 120, 17).intern());
        statusMessages.put((byte) 0x01,decodeString('\ue751', 137, 17).intern());
        statusMessages.put((byte) 0x04,decodeString('\u0de4', 154, 17).intern());
        statusMessages.put((byte) 0x05,decodeString('\u56c6', 171, 17).intern());
        statusMessages.put((byte) 0x0A,decodeString('\0', 188, 16).intern());
        statusMessages.put((byte) 0x90,decodeString('\u9fec', 204, 16).intern());
        statusMessages.put((byte) 0x06,decodeString('\u0960', 220, 20).intern());
        statusMessages.put((byte) 0x07,decodeString('\0', 240, 22).intern());
        statusMessages.put((byte) 0x08,decodeString('\0', 262, 9).intern());
        statusMessages.put((byte) 0x09,decodeString('\u2fd3', 271, 17).intern());
        statusMessages.put((byte) 0x0A,decodeString('\0', 288, 15).intern());
        statusMessages.put((byte) 0x0B,decodeString('\0', 303, 21).intern());
        statusMessages.put((byte) 0x0C,decodeString('\0', 324, 12).intern());
        statusMessages.put((byte) 0x0F,decodeString('\0', 336, 13).intern());
    }
}
