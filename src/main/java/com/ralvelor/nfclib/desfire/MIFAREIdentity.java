/*
 * Implements MIFARE Identity card operations on top of a DESFire EV2 helper object, which sends
 * every card command. Most reads first select the identity application by its ID, then
 * authenticate with the key number tied to the data wanted: key 4 before reading the manufacturer
 * UID, and key 1 before reading data file 0. Transaction parameters are length-checked and joined
 * in a fixed order. The joined bytes are then either sent to the card to commit as a reader ID, or
 * written as an enciphered record to file 1, whose records are read back as 32-byte entries.
 * getMIFAREIdentityValidationAttributes chains these steps into one sequence and ends with a
 * commit whose response is split into the TMC and TMV fields.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MIFAREIdentity implements IMIFAREIdentity {

    private static final String MIFAREIDENTITY = "MIFARE IDENTITY";
    private static final byte[] applicationId = {};

    // Key and table used to decode the encoded message strings
    private static long decodeKey = 1573651936912831061L;
    private static char[] encodedChars = {};

    /**
     * Sends all card commands. It is created once in the constructor and switched to the ISO
     * command set there.
     */
    private final IDESFireEV2 desfireObj;

    private final CardType type = CardType.MIFAREIdentity;

    private IdentityFCIInfoForC1Type fciInfo = null;

    MIFAREIdentity(CustomModules libCustomModules) {
        desfireObj = new MIFAREIdentityHelper(libCustomModules);
        // Set before any command is sent, so every later call on desfireObj uses the ISO command
        // set.
        desfireObj.setCommandSet(IDESFireEV1.CommandSet.ISO);
    }

    public static byte[] getRID() {
        // Returns a new copy, so callers cannot change the shared static application ID.
        return Arrays.copyOfRange(applicationId, 0, applicationId.length);
    }

    @Override
    public byte[] selectMIFAREIdentityAppAndReturnFCI() {
        byte[] resp;
        byte[] adfId = applicationId;
        // Selects by the application ID, with 0x04 as selection control and indicateLe true so the
        // card is asked for response data. getMIFAREIdentityValidationAttributes stores the
        // returned bytes as the FCI.
        resp = desfireObj.isoSelectFile(false,
                (byte) 0x04 /* selectionControl */,
                true /* indicateLe */, adfId);
        return resp;
    }

    @Override
    public void authenticate(int keyNo, IKeyData keyData) {
        byte[] tmp = null;
        // An empty array is passed as the third argument of EV2 first authentication.
        tmp = new byte[0];
        desfireObj.authenticateEV2First(keyNo, keyData, tmp);
    }

    @Override
    public byte[] getApplicationUID(IKeyData keyData) {
        // Checked before any card traffic, so a null key fails without selecting the application.
        if (keyData == null) {
            throw new UsageException(decode('\ub233', 0, 38).intern());
        }
        // Select runs before authentication. Key 4 is the key used before the UID is read, both
        // here and in getMIFAREIdentityValidationAttributes.
        selectMIFAREIdentityAppAndReturnFCI();
        authenticate(0x4, keyData);
        return desfireObj.getManufacturerUID();
    }

    @Override
    public byte[] readMIFARESecureToken(IKeyData keyData, int offSet, int dataLengthToRead) {
        // The analytics event is sent before the null check, so it is recorded even when the call
        // then throws.
        AnalyticsTracker.getInstance().sendEvent(decode('\u7d06', 38, 84).intern());
        if (keyData == null) {
            throw new UsageException(decode('\0', 122, 45).intern());
        }
        selectMIFAREIdentityAppAndReturnFCI();
        // Key 1 authenticates the read of file 0, starting at offSet, for dataLengthToRead bytes.
        authenticate(1, keyData);
        return desfireObj.readData(0, offSet, dataLengthToRead);
    }

    @Override
    public byte[] commitTransaction() {
        return desfireObj.commitAndGetTransactionMac();
    }

    @Override
    public byte[] issueTransaction(IssueTransactionParams issueTransactionParams) {

        AnalyticsTracker.getInstance().sendEvent(decode('\ub071', 167, 77).intern());
        // A null field skips its check, but a present field must have its exact size: POS ID 5,
        // Unix time 4, GPS 6 and summary 1 byte.
        if (issueTransactionParams.getPosId() != null && issueTransactionParams.getPosId().length != 5) {
            throw new UsageException(decode('\u019d', 244, 34).intern());
        }
        if (issueTransactionParams.getUnixTime() != null && issueTransactionParams.getUnixTime().length != 4) {
            throw new UsageException(decode('\0', 278, 37).intern());
        }
        if (issueTransactionParams.getGpsCoordinates() != null && issueTransactionParams.getGpsCoordinates().length != 6) {
            throw new UsageException(decode('\0', 315, 42).intern());
        }
        if (issueTransactionParams.getTransactionSummary() != null && issueTransactionParams.getTransactionSummary().length != 1) {
            throw new UsageException(decode('\ub6ab', 357, 46).intern());
        }
        // Fields are joined in the order POS ID, time, GPS, summary. With every field present, the
        // data is 5 + 4 + 6 + 1 = 16 bytes.
        byte[][] middle = new byte[][]{issueTransactionParams.getPosId(), issueTransactionParams.getUnixTime(), issueTransactionParams.getGpsCoordinates(), issueTransactionParams.getTransactionSummary()};
        byte[] data = CustomModules.getUtility().append(middle);
        // getMIFAREIdentityValidationAttributes stores the returned bytes as PTMRi.
        return desfireObj.commitReaderId(data);
    }

    @Override
    public void writeOfflineTransaction(IssueTransactionParams issueTransactionParams) {

        // Uses the same analytics event and the same size checks as issueTransaction.
        AnalyticsTracker.getInstance().sendEvent(decode('\ub071', 167, 77).intern());
        if (issueTransactionParams.getPosId() != null && issueTransactionParams.getPosId().length != 5) {
            throw new UsageException(decode('\u019d', 244, 34).intern());
        }
        if (issueTransactionParams.getUnixTime() != null && issueTransactionParams.getUnixTime().length != 4) {
            throw new UsageException(decode('\0', 278, 37).intern());
        }
        if (issueTransactionParams.getGpsCoordinates() != null && issueTransactionParams.getGpsCoordinates().length != 6) {
            throw new UsageException(decode('\0', 315, 42).intern());
        }
        if (issueTransactionParams.getTransactionSummary() != null && issueTransactionParams.getTransactionSummary().length != 1) {
            throw new UsageException(decode('\ub6ab', 357, 46).intern());
        }
        byte[][] middle = new byte[][]{issueTransactionParams.getPosId(), issueTransactionParams.getUnixTime(), issueTransactionParams.getGpsCoordinates(), issueTransactionParams.getTransactionSummary()};
        byte[] data = CustomModules.getUtility().append(middle);
        // Writes the joined data as an enciphered record to file 1 at offset 0, the file that
        // readOfflineTransaction reads back.
        desfireObj.writeRecord(1, 0, data, IDESFireEV1.CommunicationType.Enciphered);
    }

    @Override
    public List<byte[]> readOfflineTransaction() {
        byte[] dataBuffer = desfireObj.readRecords(1, 0, 0);
        int dataLength = dataBuffer.length;
        // Integer division drops a partial tail. For example, a 70-byte buffer gives cnt 2, with
        // entries at bytes 0-31 and 32-63, and the last 6 bytes are not returned.
        int cnt = dataLength / 32;
        List datasets = new ArrayList<byte[]>();

        // split the record data into 32-byte entries
        for (int i = 0; i < cnt; i++) {
            // i << 5 equals i * 32, the start of entry i.
            byte[] arrSec = Arrays.copyOfRange(dataBuffer, i << 5, (i << 5) + 32);
            datasets.add(arrSec);
        }

        return datasets;
    }

    @Override
    public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IssueTransactionParams issueTransactionParams, IKeyData keyData4, IKeyData keyData1, int offSet, int dataLengthToRead) {
        // Steps run in a fixed order: select, key 4 then the UID, key 1 then the token read, then
        // issue, and finally commit. No null check is made on the keys here.
        MIFAREIdentityValidationAttributes mifareIdentityValidationAttributes = new MIFAREIdentityValidationAttributes();
        //Select Application
        byte[] fci = selectMIFAREIdentityAppAndReturnFCI();
        //Authenticate with key 4
        authenticate(0x4, keyData4);
        //UID
        mifareIdentityValidationAttributes.setUid(desfireObj.getManufacturerUID());
        //FCI
        mifareIdentityValidationAttributes.setFci(fci);
        //Authenticate with key 1
        authenticate(1, keyData1);
        //MST
        byte[] mst = desfireObj.readData(0, offSet, dataLengthToRead);
        // The same token bytes are stored both as MST and, further down, as Data.
        mifareIdentityValidationAttributes.setMst(mst);
        //PTMRi
        byte[] ptmrI = issueTransaction(issueTransactionParams);
        //TMRi
        byte[][] middle = new byte[][]{issueTransactionParams.getPosId(), issueTransactionParams.getUnixTime(), issueTransactionParams.getGpsCoordinates(), issueTransactionParams.getTransactionSummary()};
        // TMRi is rebuilt from the params exactly as issueTransaction joins them, so it matches
        // the data sent to the card.
        byte[] tmrI = CustomModules.getUtility().append(middle);
        //Set PTMRi
        mifareIdentityValidationAttributes.setPtmri(ptmrI);
        //Set TMRi
        mifareIdentityValidationAttributes.setTmri(tmrI);
        //Fill the Command Parameter
        byte[] commandParameter = new byte[]{(byte) 0xAD};
        // The command and file number are fixed one-byte values, and file 0 matches the file read
        // above. Offset and length are each stored as 4-byte arrays.
        mifareIdentityValidationAttributes.setCommand(commandParameter);
        //File number
        byte[] initializeParameter = new byte[]{(byte) 0x00};
        mifareIdentityValidationAttributes.setFileNo(initializeParameter);
        //OffSet Byte Array
        mifareIdentityValidationAttributes.setOffset(CustomModules.getUtility().intToBytes(offSet, 4));
        //Data Length Array
        mifareIdentityValidationAttributes.setLength(CustomModules.getUtility().intToBytes(dataLengthToRead, 4));
        //Data
        mifareIdentityValidationAttributes.setData(mst);
        //TMC and TMV
        byte[] tmcAndTmv = commitTransaction();
        // The commit runs last. Bytes 0-3 of its response become TMC and bytes 4-11 become TMV.
        // Arrays.copyOfRange pads with zeros if the response is shorter than 12 bytes, and throws
        // if it is shorter than 4.
        mifareIdentityValidationAttributes.setTmc(Arrays.copyOfRange(tmcAndTmv, 0, 4));
        mifareIdentityValidationAttributes.setTmv(Arrays.copyOfRange(tmcAndTmv, 4, 12));
        return mifareIdentityValidationAttributes;
    }

    @Override
    public IReader getReader() {
        return desfireObj.getReader();
    }

    @Override
    public String getDeliveryType() {
        // Always throws NotSupportedException, as getCardDetails does with the same message.
        throw new NotSupportedException(decode('\udb4d', 403, 19).intern());
    }

    @Override
    public CardType getType() {
        return type;
    }

    @Override
    public int getTotalMemory() {
        return desfireObj.getTotalMemory();
    }

    @Override
    public byte[] getUID() {
        return desfireObj.getUID();
    }

    @Override
    public byte[] getManufacturerUID() {
        return desfireObj.getManufacturerUID();
    }

    @Override
    public boolean isNXP() {
        return desfireObj.isNXP();
    }

    @Override
    public CardDetails getCardDetails() {
        throw new NotSupportedException(decode('\udb4d', 403, 19).intern());
    }

    @Override
    public byte[] selectVirtualCard(byte[] vcUid, IKeyData keyData1, IKeyData keyData4) {
        return desfireObj.selectVirtualCard(vcUid, keyData1, keyData4);
    }

    @Override
    public byte[] commitTranscation() {
        // Makes the same call as commitTransaction.
        return desfireObj.commitAndGetTransactionMac();
    }

    /**
     * Each output char is the encoded char XORed with its index times decodeKey and with key,
     * keeping the low 16 bits. offset and length select the slice of encodedChars to use.
     */
    private static String decode(char key, int offset, int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }
}
