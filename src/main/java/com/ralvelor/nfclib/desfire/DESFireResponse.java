package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.crypto.TeaCipher;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

/**
 * base response for CL and ISO type responses
 *
 */
class DESFireResponse {

	/**
	 * static utility object
	 */
	static CustomModules modules;

	/**
	 * Counters driving the obfuscated control flow
	 */
	private static int opCounter;
	private static int opIndex = 0x01;
	/**
	 * status word 1
	 */
	byte mSW1 = 0x00;
	/**
	 * status word 2
	 */
	byte mSW2 = 0x00;
	/**
	 * data in the APDU
	 */
	byte[] mData = null;
	/**
	 * expected data length
	 */
	int mExpectedDataLength = -1;
	/**
	 * has additional frames to read
	 */
	private boolean mHasAdditionalFrame = true;
	/**
	 * padding used for this APDU
	 */
	ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;
	/**
	 * communication type
	 */
	final IDESFireEV1.CommunicationType mComType;
	/**
	 * the DESFire command set
	 */
    private final IDESFireEV1.CommandSet mCmdSet;

    private static char keyPart1 = '\u5cd0';
    private static char keyPart2 = '\u2f81';
    private static char keyPart3 = '\ud7f5';
    private static char keyPart0 = '\u7615';

    /**
     * Constructor
     *
     * @param comType communication type
     * @param cmdSet  command set
     */
    public DESFireResponse(IDESFireEV1.CommunicationType comType, IDESFireEV1.CommandSet cmdSet) {
		this.mComType = comType;
		mCmdSet = cmdSet;
	}

    /**
     * Additional frame byte. Values are specific to native/ISO command
     *
     * @return byte array containing correspnding to additional frame
     */
	public final byte[] additionalFrame() {

        byte[] frameBytes = null;
        int check = opCounter + 23;
        opIndex = check % 128;
        int ok = check % 2;
        switch (mCmdSet) {
            case Native:
                return new byte[]{(byte) 0xAF};

            case ISO:
                boolean check2 = ((mSW1 & 0xff) == 0x91) ? false : true; //if first status word is 91
                if (!check2 && (mSW2 == (byte) 0xAF)) {
                    frameBytes = new byte[]{(byte) 0xAA, (byte) 0x01};
                } else {
                    frameBytes = new byte[]{};
                }
                break;

            default:
                int i3 = opIndex + 51;
                opCounter = i3 % 128;
                int i2 = i3 % 2;
                break;

        }
        
        return frameBytes;
        
	}

	/**
	 * additional frames left to be read?
	 *
	 * @return true/false
	 */
    public boolean hasAdditionalFrame() {
        int index = opIndex;
        opCounter = (index + 73) % 128;
        boolean mAdditionalFrame = mHasAdditionalFrame;
        opCounter = (index + 27) % 128;
        return mAdditionalFrame;
    }

    /**
     * Additional Frame. Please note that for ISO type only transport commands
     * are needed until the last Frame is indicated by the PCD When data is
     * received the sw1 and sw2 values are separated from data. Please note
     * that in ISO transportation commands data will end with Native command
     * response code.
     *
     * @param response - additional frame byte buffer
     */
    public void addFrame(byte[] response) {
        int op2 = opIndex + 77;
        opCounter = op2 % 128;
        int op = op2 % 2;
        if (response == null) {
            throw new NullPointerException(decodeStringConstant("").intern());
        }

        boolean resp = true;
        switch (mCmdSet) {
            case Native:
                mSW1 = (byte) 0x91;
                mSW2 = response[0];
                mData = CustomModules.getUtility().append(new byte[][]{
                        mData,
                        Arrays.copyOfRange(response, 1, response.length)});
                int op3 = ((response[0] == ((byte) 0xAF)) ? 1 : 0);
                if (op3 != 1) {
                    resp = false;

                }else {
                    int i4 = opCounter + 67;
                    opIndex = i4 % 128;
                    int i3 = i4 % 2;
                }
                mHasAdditionalFrame = resp;
                return;
            case ISO:
                int res = (response[response.length - 2]) & 0xff;
                if (res == 0x91) {
                    mSW1 = response[response.length - 2];
                    mSW2 = response[response.length - 1];
                    mData = CustomModules.getUtility().append(new byte[][]{
                            mData,
                            Arrays.copyOfRange(response, 0, response.length - 2)});

                    if (!(mSW2 == (byte) 0xAF)) {
                        int op4 = opIndex + 101;
                        opCounter = op4 % 128;
                        int op5 = op4 % 2;
                        mHasAdditionalFrame = false;
                        return;
                    }
                } else {
                    mSW1 = response[response.length - 2];
                    mSW2 = response[response.length - 1];
                    mData = CustomModules.getUtility().append(new byte[][]{
                            mData,
                            Arrays.copyOfRange(response, 0, response.length - 2)});
                    mHasAdditionalFrame = false;
                }
                break;
            default:
                break;
        }
        int op6 = opCounter + 89;
        opIndex = op6 % 128;
        if (op6 % 2 == 0) {
            try {
                ((DESFireResponse) null).hashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Sets the expected response Data length.
     *
     * @param expectedDataLength the new expected data length
     */
    public final void setExpectedDataLength(int expectedDataLength) {
	
		int op = opIndex + 45;
		opCounter = op % 128;
		int op2 = op % 2;
		
      boolean res = (expectedDataLength < 0);
        if (res != true) {
        	
            mExpectedDataLength = expectedDataLength;
            int op3 = opCounter + 103;
    		opIndex = op3 % 128;
    		int op4 = op3 % 2;
        } else {
            mExpectedDataLength = -1;
        }
    }

    /**
     * Gets the data.
     *
     * @return the data
     */
    public final byte[] getData() {
    	
    	int op = opIndex + 41;
    	opCounter = op % 128;
    	int op2 = op % 2;
    	
    	byte[] ret = mData;
    	int op3 = opCounter + 19;
    	opIndex = op3 % 128;
    	int op4 = op3 % 2;
    	
        return ret;
    }

    /**
     * Status words of the response
     *
     * @return byte array holding SW1 and SW2
     */
 
    public final byte[] getSW1SW2() {
    	
    	int index = opIndex;
    	int op = index + 53;
    	opCounter = op % 128;
    	int op2 = op % 2;
    	boolean cond = true;
    	byte[] sws = null;
    
    	cond = ((op2 == 0) ? true : false);
    	
    		
    		if(cond == true) {
    			sws = new byte[] {mSW1, mSW2};
    		} 
    		else {
    			sws = new byte[5];
    			sws[0] = mSW1;
    			sws[0] = mSW2;
    		}
    	
    		int op3 = index + 7;
    		opCounter = op3 % 128;
    		int op4 = op3 % 2;
    	
    	return sws;
    	
    	}
  


    public void invalidResponse() {
        int op = opIndex + 97;
        opCounter = op % 128;
        int op2 = op % 2;
        switch (mCmdSet) {
            case Native:
                DESFireUtil.invalidResponse(this);
                int op3 = opCounter + 3;
                opIndex = op3 % 128;
                int op4 = op3 % 2;
            case ISO:
                DESFireUtil.invalidResponse(this);
                break;
            default:
                break;
        }
    }

    
    private static String decodeStringConstant(String errorString) {
    	
    	String decodedString;
    	char[] mapPosnArray;
		int op = opCounter + 95;
		opIndex = op % 128;
		int op2 = op % 2;
		boolean cond = false;

		cond = (errorString != null);
    	
		if(op2 == 0) {
			try {
				((DESFireResponse) null).hashCode();

			} catch (Throwable e) {
				throw e;
			}
		}
		if (cond) {
			int op3 = opIndex + 45;
			opCounter = op3 % 128;
			if (op3 % 2 != 0) {
				mapPosnArray = errorString.toCharArray();
				try {
					((DESFireResponse) null).hashCode();

				} catch (Throwable e) {
					throw e;
				}
			} else {
				mapPosnArray = errorString.toCharArray();
			}
		} else {
			mapPosnArray = null;
		}
		char[] map = mapPosnArray;
		char[] ergSeqArray = new char[map.length];
		char[] pairArray = new char[2];

		for (int i3 = 0; i3 < map.length; i3 += 2) {
			int op4 = opCounter + 125;
    		opIndex = op4 % 128;
    		int op5 = op4 % 2;
			
            pairArray[0] = map[i3];
            pairArray[1] = map[i3 + 1];
            
            TeaCipher.decipherPair(pairArray,keyPart1,keyPart2,keyPart3,keyPart0);
    		
    		ergSeqArray[i3] = pairArray[0];
            ergSeqArray[i3 + 1] = pairArray[1];
        }
        
        // first decoded char holds the string length
        decodedString = new String(ergSeqArray, 1, ergSeqArray[0]);
        return decodedString;
    }
    
}
