/*
 * Identifies which tag type is present and builds the matching tag object for it. A shared
 * factory, handed out by getInstance only while LicenseManager reports a valid license, reads the
 * tag's version reply in getNTagType and compares it with the version arrays exposed by each tag
 * class, recording the match in the cardType field. The isTag* checks all go through getNTagType,
 * except the 203x check, which adds raw command probes when no version matches, and the 413DNA
 * check, which defers to DESFireFactory. The get* builders create a new tag object on each call
 * without reading the tag. Log and error messages come from decodeString, whose table and offset
 * are set when the class loads.
 */
package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

public class NTagFactory {
    /**
     * Counter bumped by many methods; only its parity is ever read, and in each method the
     * branches it selects between return the same result. stateB below works the same way.
     */
    private static int stateA = 1;
    /**
     * Lookup table, path flags and offset read only by decodeString; initDecoder is the only code
     * here that assigns them.
     */
    private static char[] cipherTable;
    private static boolean useIntArray;
    private static int offset;
    private static boolean useBytes;
    private static int stateB = 1;
    /**
     * Type found by the most recent getNTagType call on this object. It is reset to UnknownCard at
     * the start of each detection and overwritten by every isTag* check that calls it, so callers
     * sharing the instance from getInstance see each other's last result.
     */
    private CardType cardType = null;
    /**
     * Created by the first getInstance call that passes the license check and returned by every
     * later one.
     */
    private static NTagFactory instance = null;

    static {
        // Runs once when the class loads, so the decoder table and flags are set before
        // getInstance or any check builds a message.
        NTagFactory.initDecoder();
    }

    /**
     * Not public; other code normally reaches the factory through getInstance, which applies the
     * license check.
     */
    protected NTagFactory() {

    }

    /**
     * Returns the shared factory, creating it on first use, but only while
     * LicenseManager.isLicenseValid() is true; otherwise it throws NxpNfcLibException with a
     * decoded message. The license is checked on every call, not just the first, so an already
     * created factory is still refused once the license stops being valid. Both parity branches
     * give the same outcome; the even one bumps stateB a second time.
     */
    public static NTagFactory getInstance() {
        ++NTagFactory.stateB;
        if((NTagFactory.stateB % 2 == 0)) {
            if(LicenseManager.isLicenseValid()) {
                if(NTagFactory.instance == null) {
                    NTagFactory.instance = new NTagFactory();
                }
                ++NTagFactory.stateB;
                return NTagFactory.instance;
            }
        }
        else if(LicenseManager.isLicenseValid()) {
            if(NTagFactory.instance == null) {
                return NTagFactory.instance = new NTagFactory();
            }
            return NTagFactory.instance;
        }

        throw new NxpNfcLibException(decodeString(127, null, null, "").intern());
    }

    /**
     * Sends one version read through AbstractNTag.readVersion and classifies the reply by exact
     * comparison with each tag class's version array, returning the first match and storing it in
     * cardType. A RuntimeException during the read, or a reply that matches nothing, yields
     * UnknownCard. Order matters: NTag213 is tested first, and the NTag210u prefix tests come
     * before the tag-tamper and DNA tests, so a reply that fits a 210u version up to its last byte
     * is reported as NTag210u.
     */
    public CardType getNTagType(CustomModules ctm) {
        ++NTagFactory.stateA;
        // Reset first so a failed read or an unmatched reply leaves UnknownCard here rather than
        // the previous result.
        this.cardType = CardType.UnknownCard;
        byte[] response = {};
        try {
            response = AbstractNTag.readVersion(ctm);
            // The raw reply is logged through dumpBytes at DEBUG before any comparison is made.
            ctm.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(127, null, null, "").intern(), CustomModules.getUtility().dumpBytes(response));
        }
        catch(RuntimeException ex) {
            // Only the exception message is logged; cardType already holds UnknownCard from the
            // reset above.
            ctm.getLogger().log(ILogger.LogLevel.ERROR, decodeString(127, null, null, "").intern(), ex.getMessage());
            return CardType.UnknownCard;
        }

        if(Arrays.equals(response, NTag210.getNTag210Version())) {
            ++NTagFactory.stateA;
            this.cardType = CardType.NTag210;
            return CardType.NTag210;
        }

        if(Arrays.equals(response, NTag212Impl.getNTag212Version()) == true) {
            ++NTagFactory.stateA;
            this.cardType = CardType.NTag212;
            return CardType.NTag212;
        }

        // Inverted test: a reply equal to the NTag213 version skips this whole block and reaches
        // the NTag213 return at the end, while every other type is tested inside.
        if(Arrays.equals(response, NTag213215216.getNTag213Version()) != true) {
            if(Arrays.equals(response, NTag213215216.getNTag215Version())) {
                this.cardType = CardType.NTag215;
                return CardType.NTag215;
            }

            if(Arrays.equals(response, NTag213215216.getNTag216Version()) == true) {
                ++NTagFactory.stateB;
                this.cardType = CardType.NTag216;
                return CardType.NTag216;
            }

            if(Arrays.equals(response, NTag213215216.getNTag213FVersion())) {
                ++NTagFactory.stateA;
                this.cardType = CardType.NTag213F;
                return CardType.NTag213F;
            }

            // Two distinct version arrays both map to NTag216F; the I2C1K checks below likewise
            // accept either of two arrays.
            if(Arrays.equals(response, NTag213215216.getFirstNTag216FVersion())) {
                this.cardType = CardType.NTag216F;
                return CardType.NTag216F;
            }

            if(Arrays.equals(response, NTag213215216.getSecondNTag216FVersion())) {
                this.cardType = CardType.NTag216F;
                return CardType.NTag216F;
            }

            if(Arrays.equals(response, NTagI2C.getFirstI2C1KVersion())) {
                this.cardType = CardType.NTagI2C1K;
                return CardType.NTagI2C1K;
            }

            if(Arrays.equals(response, NTagI2C.getSecondI2C1KVersion())) {
                this.cardType = CardType.NTagI2C1K;
                return CardType.NTagI2C1K;
            }

            if(Arrays.equals(response, NTagI2C.getI2C2KVersion())) {
                this.cardType = CardType.NTagI2C2K;
                return CardType.NTagI2C2K;
            }

            if(Arrays.equals(response, NTAGI2Cplus.getI2CPlus1KVersion()) == true) {
                ++NTagFactory.stateB;
                this.cardType = CardType.NTagI2CPlus1K;
                return CardType.NTagI2CPlus1K;
            }

            if(Arrays.equals(response, NTAGI2Cplus.getI2CPlus2KVersion())) {
                this.cardType = CardType.NTagI2CPlus2K;
                return CardType.NTagI2CPlus2K;
            }

            // NTag210u versions are compared without their last byte
            if(Arrays.equals(Arrays.copyOfRange(response, 0, response.length - 1), Arrays.copyOfRange(
                NTag210u.getFirstNTag210uVersion(), 0, NTag210u.getFirstNTag210uVersion().length - 1)) == true) {
                // Example: if the first 210u version were five bytes, a five-byte reply whose
                // first four bytes match it is accepted whatever its fifth byte is; a reply of a
                // different length cannot match, because the compared ranges then differ in
                // length.
                ++NTagFactory.stateA;
                this.cardType = CardType.NTag210u;
                return CardType.NTag210u;
            }
            else if(Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1),
                    Arrays.copyOfRange(NTag210u.getSecondNTag210uVersion(),0, NTag210u.getSecondNTag210uVersion().length-1))) {
                this.cardType = CardType.NTag210u;
                return CardType.NTag210u;
            } else if(Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1),
                    Arrays.copyOfRange(NTag210u.getThirdNTag210uVersion(), 0, NTag210u.getThirdNTag210uVersion().length-1))==true) {
                this.cardType = CardType.NTag210u;
                return CardType.NTag210u;
            } else if(Arrays.equals(Arrays.copyOfRange(response, 0, response.length-1),
                    Arrays.copyOfRange(NTag210u.getFourthNTag210uVersion(), 0, NTag210u.getFourthNTag210uVersion().length-1) )) {
                ++NTagFactory.stateA;
                this.cardType = CardType.NTag210u;
                return CardType.NTag210u;
            }
            else if(Arrays.equals(response, NTag213TagTamperImpl.getTagTamperVersion())) {
                ++NTagFactory.stateB;
                this.cardType = CardType.NTag213TagTamper;
                return CardType.NTag213TagTamper;
            }
            else if(Arrays.equals(response, NTAG223DNA.getNTag223DNAVersion()) != true) {
                if(Arrays.equals(response, NTAG224DNA.getNTag224DNAVersion()) == false) {
                    if(Arrays.equals(response, NTAG223DNAStatusDetect.getNTag223DNAStatusDetectVersion()) == true) {
                        this.cardType = CardType.NTAG223DNAStatusDetect;
                        return CardType.NTAG223DNAStatusDetect;
                    }
                    else if(Arrays.equals(response, NTAG224DNAStatusDetect.getNTag224DNAStatusDetectVersion()) == true) {
                        this.cardType = CardType.NTAG224DNAStatusDetect;
                        return CardType.NTAG224DNAStatusDetect;
                    }

                    // No known version matched, so cardType still holds the UnknownCard set at the
                    // start.
                    return this.cardType;
                }

                this.cardType = CardType.NTAG224DNA;
                return CardType.NTAG224DNA;
            }

            this.cardType = CardType.NTAG223DNA;
            return CardType.NTAG223DNA;
        }

        this.cardType =CardType.NTag213;
        return CardType.NTag213;
    }

    /**
     * Each builder returns a new object bound to ctm; none reads the tag or consults cardType, so
     * the caller must pick the builder that matches an earlier check.
     */
    public INTag203x getNTAG203x(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTag203x(ctm);
    }

    public INTag210 getNTAG210(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTag210(ctm);
    }

    public INTag212 getNTAG212(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTag212Impl(ctm);
    }

    /**
     * The 213, 215 and 216 builders share one class and pass the CardType it should act as; the
     * 213F/216F, I2C and I2C-plus pairs below follow the same pattern.
     */
    public INTag213215216 getNTAG213(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTag213215216(ctm, CardType.NTag213);
    }

    public INTag213215216 getNTAG215(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTag213215216(ctm, CardType.NTag215);
    }

    public INTag213215216 getNTAG216(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTag213215216(ctm, CardType.NTag216);
    }

    public INTag213F216F getNTAG213F(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTag213F216F(ctm, CardType.NTag213F);
    }

    public INTag213F216F getNTAG216F(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTag213F216F(ctm, CardType.NTag216F);
    }

    public INTagI2C getNTAGI2C1K(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTagI2C(ctm, CardType.NTagI2C1K);
    }

    public INTagI2C getNTAGI2C2K(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTagI2C(ctm, CardType.NTagI2C2K);
    }

    public INTAGI2Cplus getNTAGI2CPlus1K(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTAGI2Cplus(ctm, CardType.NTagI2CPlus1K);
    }

    public INTAGI2Cplus getNTAGI2CPlus2K(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTAGI2Cplus(ctm, CardType.NTagI2CPlus2K);
    }

    public INTag210u getNTAG210u(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTag210u(ctm);
    }

    public INTag213TagTamper getNTAG213TagTamper(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTag213TagTamperImpl(ctm);
    }

    public INTAG223DNA getNTAG223DNA(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTAG223DNA(ctm);
    }

    public INTAG224DNA getNTAG224DNA(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTAG224DNA(ctm);        
    }

    public INTAG223DNAStatusDetect getNTAG223DNAStatusDetect(CustomModules ctm) {
        ++NTagFactory.stateB;
        return new NTAG223DNAStatusDetect(ctm);
    }

    public INTAG224DNAStatusDetect getNTAG224DNAStatusDetect(CustomModules ctm) {
        ++NTagFactory.stateA;
        return new NTAG224DNAStatusDetect(ctm);
    }

    /**
     * Returns true only for a tag that gives no recognised version reply, rejects the two-byte
     * command built from cmdpwd, and then answers the read of A2H with at least two bytes. Every
     * other outcome, including any RuntimeException along the way, returns false, and the reader
     * is closed after each step. On the true path cardType stays at UnknownCard from the version
     * read.
     */
    public boolean isTagNTAG203x(CustomModules ctm) {
        ++NTagFactory.stateB;
        // only a tag without a known version response is probed further
        if(NTagFactory.stateB % 2 != 0) {
            cardType = getNTagType(ctm);
            if(cardType != CardType.UnknownCard) {
                return false;
            }
        }
        else {
            cardType = getNTagType(ctm);
            if(cardType != CardType.UnknownCard) {
                return false;
            }
        }

        try {
            byte cmdpwd = (byte)0x1a;
            ctm.getTransceive().getReader().close();
            try {
                byte[] c_cmdpwd = CustomModules.getUtility().append(cmdpwd, (byte)0x00);
                ctm.getTransceive().apduExchange(c_cmdpwd);
                // the tag accepted the command, so it is not a NTAG203x
                return false;
            }
            catch(NxpNfcLibException ex) {
                // A rejected cmdpwd command lands here: the reader is closed again, then the read
                // is tried, and a reader exception during that read is logged and treated like no
                // reply.
                ctm.getTransceive().getReader().close();
                byte[] response = null;
                try {
                    byte cmdRead = (byte)0x30;
                    byte A2H = (byte)0x20;
                    byte[] c_cmdRead = CustomModules.getUtility().append(cmdRead, A2H);
                    response = ctm.getTransceive().apduExchange(c_cmdRead);
                }
                catch(NxpNfcLibException ex1) {
                    ctm.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(127, null, null, "").intern(), ex.getMessage());
                    response = null;
                }

                // No reply, or fewer than two bytes, means the tag is not reported as a 203x.
                if(response == null || response.length < 2) {
                    ctm.getTransceive().getReader().close();
                    return false;
                }

                // A reply of two or more bytes leaves this block and reaches the true return at
                // the end.
                ctm.getTransceive().getReader().close();
            }
        }
        catch(RuntimeException ex) {
            // Any runtime failure while probing closes the reader once more, logs at DEBUG and
            // answers false.
            ctm.getTransceive().getReader().close();
            ctm.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(127, null, null, "").intern(), ex.getMessage());
            return false;
        }

        ++NTagFactory.stateA;
        return true;
    }

    /**
     * Like the single-type checks that follow, performs a fresh getNTagType read on every call,
     * stores the result in cardType and compares it with one CardType; both parity branches return
     * the same answer.
     */
    public boolean isTagNTAG210(CustomModules ctm) {
        ++NTagFactory.stateB;
        if(!(NTagFactory.stateB % 2 == 0)) {
            cardType = getNTagType(ctm);
            if(cardType != CardType.NTag210) {
                return false;
            }
        }
        else {
            cardType = getNTagType(ctm);
            if(cardType == CardType.NTag210) {}
            else {
                return false;
            }
        }

        ++NTagFactory.stateA;

        return true;
    }

    /**
     * True only when getNTagType classified the tag as NTag210u, which includes a reply matching a
     * 210u version in all but its last byte.
     */
    public boolean isTagNTAG210u(CustomModules ctm) {
        ++NTagFactory.stateA;
        if((cardType = getNTagType(ctm)) != CardType.NTag210u) {
            return false;
        }

        ++NTagFactory.stateA;
        return true;
    }

    public boolean isTagNTAG212(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((cardType = getNTagType(ctm)) == CardType.NTag212) {
            ++NTagFactory.stateA;
            return true;
        }

        ++NTagFactory.stateA;
        return false;
    }

    public boolean isTagNTAG213(CustomModules ctm) {
        ++NTagFactory.stateA;
        if(NTagFactory.stateA % 2 != 0) {
            cardType = getNTagType(ctm);
            if((cardType == CardType.NTag213)) {
                return true;
            }
        }
        else {
            cardType = getNTagType(ctm);
            if((cardType == CardType.NTag213)) {
                return true;
            }
        }

        ++NTagFactory.stateA;
        return false;
    }

    public boolean isTagNTAG215(CustomModules ctm) {
        ++NTagFactory.stateA;
        if((cardType = getNTagType(ctm)) == CardType.NTag215) {
            ++NTagFactory.stateA;
            return true;
        }

        return false;
    }

    public boolean isTagNTAG216(CustomModules ctm) {
        ++NTagFactory.stateA;
        if((cardType = getNTagType(ctm)) == CardType.NTag216) {
            ++NTagFactory.stateB;
            return true;
        }

        return false;
    }

    public boolean isTagNTAG213F(CustomModules ctm) {
        ++NTagFactory.stateA;
        if((cardType = getNTagType(ctm)) == CardType.NTag213F) {
            ++NTagFactory.stateA;
            return true;
        }

        return false;
    }

    public boolean isTagNTAG216F(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((cardType = getNTagType(ctm)) == CardType.NTag216F) {
            ++NTagFactory.stateB;
            return true;
        }

        return false;
    }

    public boolean isTagNTAGI2C1K(CustomModules ctm) {
        ++NTagFactory.stateA;
        if(!(NTagFactory.stateA % 2 == 0)) {
            cardType = getNTagType(ctm);
            if(cardType == CardType.NTagI2C1K) {}
            else {
                ++NTagFactory.stateA;
                return false;
            }
        }
        else {
            cardType = getNTagType(ctm);
            if(cardType == CardType.NTagI2C1K) {}
            else {
                ++NTagFactory.stateA;
                return false;
            }
        }

        ++NTagFactory.stateB;
        ++NTagFactory.stateA;
        return true;
    }

    /**
     * After a mismatch both paths return false; the stateB parity only decides which return
     * statement runs.
     */
    public boolean isTagNTAGI2C2K(CustomModules ctm) {
        ++NTagFactory.stateA;
        if((cardType = getNTagType(ctm)) == CardType.NTagI2C2K) {
            ++NTagFactory.stateA;
        }
        else {
            ++NTagFactory.stateB;
            if(NTagFactory.stateB % 2 == 0) {
                return false;
            }

            return false;
        }

        return true;
    }

    /**
     * A mismatch returns false whatever the stateA parity; only an NTagI2CPlus1K result returns
     * true.
     */
    public boolean isTagNTAGI2CPlus1K(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((cardType = getNTagType(ctm)) != CardType.NTagI2CPlus1K) {
            ++NTagFactory.stateA;
            if(NTagFactory.stateA % 2 == 0) {
                return false;
            }
        }
        else {
            ++NTagFactory.stateA;
            return true;
        }

        return false;
    }

    public boolean isTagNTAGI2CPlus2K(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((cardType = getNTagType(ctm)) == CardType.NTagI2CPlus2K) {
            ++NTagFactory.stateA;
            return true;
        }

        return false;
    }

    public boolean isTagNTAG213TagTamper(CustomModules ctm) {
        cardType = getNTagType(ctm);
        if(cardType == CardType.NTag213TagTamper) {
            ++NTagFactory.stateB;
            return true;
        }

        ++NTagFactory.stateA;

        return false;
    }

    /**
     * Neither getNTagType nor cardType is used here; the answer comes entirely from
     * DESFireFactory.isCardNTag413DNA, and both parity branches make the same call.
     */
    public boolean isTagNTAG413DNA(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((NTagFactory.stateB % 2 != 0)) {
            boolean out = DESFireFactory.getInstance().isCardNTag413DNA(ctm);
            return out;
        }
        else {
            boolean out = DESFireFactory.getInstance().isCardNTag413DNA(ctm);
            return out;
        }
    }

    public boolean isTagNTAG223DNA(CustomModules ctm) {
        ++NTagFactory.stateB;
        if(!(NTagFactory.stateB % 2 == 0)) {
            if((cardType = getNTagType(ctm)) == CardType.NTAG223DNA) {
                ++NTagFactory.stateA;
                return true;
            }
        }
        else {
            if((cardType = getNTagType(ctm)) == CardType.NTAG223DNA) {
                return true;
            }
        }

        ++NTagFactory.stateA;
        return false;
    }

    public boolean isTagNTAG223DNAStatusDetect(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((NTagFactory.stateB % 2 != 0)) {
            if((cardType = getNTagType(ctm)) == CardType.NTAG223DNAStatusDetect) {
                return true;
            }

            return false;
        }

        if((cardType = getNTagType(ctm)) == CardType.NTAG223DNAStatusDetect) {
            return true;
        }

        ++NTagFactory.stateB;
        return false;
    }

    /**
     * Both parity branches return true exactly when getNTagType yields NTAG224DNA, and false
     * otherwise.
     */
    public boolean isTagNTAG224DNA(CustomModules ctm) {
        ++NTagFactory.stateB;
        if((NTagFactory.stateB % 2 == 0)) {
            if((cardType = getNTagType(ctm)) == CardType.NTAG224DNA) {
                return true;
            }
        }
        else {
            if((cardType = getNTagType(ctm)) == CardType.NTAG224DNA) {
                return true;
            }

            return false;
        }

        return false;
    }

    public boolean isTagNTAG224DNAStatusDetect(CustomModules ctm) {
        ++NTagFactory.stateB;
        if(!(NTagFactory.stateB % 2 == 0)) {
            if((cardType = getNTagType(ctm)) == CardType.NTAG224DNAStatusDetect) {
                return true;
            }
        }
        else {
            if((cardType = getNTagType(ctm)) == CardType.NTAG224DNAStatusDetect) {
                return true;
            }

            ++NTagFactory.stateA;
            return false;
        }

        return false;
    }

    /**
     * Sets the fields decodeString reads. With useBytes true, decodeString takes its byte path,
     * and nothing else in this class reassigns these fields.
     */
    static void initDecoder() {
        NTagFactory.cipherTable = new char[]{};
        NTagFactory.useIntArray = true;
        NTagFactory.offset = 18;
        NTagFactory.useBytes = true;
    }

    // Maps each input unit, read back to front, through the cipher table.
    private static String decodeString(int base, String text, int[] codes, String encoded) {
        // Output position i takes the input unit at position length-1-i, combines it with base to
        // index cipherTable, then subtracts offset. The byte path adds base, while the text and
        // codes paths subtract it. For a three-unit input, output char 0 comes from unit 2, char 1
        // from unit 1 and char 2 from unit 0.
        try {
            char[] cipherArrayChars = text == null ? null : text.toCharArray();
            byte[] keyBytes = encoded == null ? null : encoded.getBytes("");
            char[] cipherArray = NTagFactory.cipherTable;
            int delta = NTagFactory.offset;
            int index = 0;
            int length;
            char[] charsCopy;
            // With initDecoder's flags this path is taken, so text and codes are never read here;
            // encoded must then be non-null or keyBytes.length throws.
            if(NTagFactory.useBytes) {
                length = keyBytes.length;
                charsCopy = new char[length];
                while(index < length) {
                    // Java bytes are signed, so a byte above 0x7F is negative before base is
                    // added; the sum must fall inside cipherTable or the lookup throws.
                    charsCopy[index] = (char)(cipherArray[(keyBytes[length - 1 - index]) + base] - delta);
                    ++index;
                }

                return new String(charsCopy);
            }
            if(NTagFactory.useIntArray) {
                length = cipherArrayChars.length;
                charsCopy = new char[length];
                while(index < length) {
                    charsCopy[index] = (char)(cipherArray[cipherArrayChars[length - 1 - index] - base] - delta);
                    ++index;
                }

                return new String(charsCopy);
            }
            length = codes.length;
            charsCopy = new char[length];
            while(index < length) {
                charsCopy[index] = (char)(cipherArray[codes[length - 1 - index] - base] - delta);
                // Only this path touches stateB, once per unit.
                ++NTagFactory.stateB;
                ++index;
            }

            return new String(charsCopy);
        }
        catch(Throwable thrown) {
            // Every failure, checked or not, reaches the caller as the original throwable, with no
            // wrapper around it.
            throw NTagFactory.<RuntimeException>sneakyThrow(thrown);
        }
    }

    // Rethrows the original throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so the cast performs no check and the original object is thrown
        // as is; the RuntimeException return type lets callers write throw sneakyThrow(...) so the
        // compiler sees that the method does not complete.
        throw (T) thrown;
    }
}
