/*
 * Builds a CardDetails snapshot for a Plus card at SL3 on top of the SL0 card base. getCardDetails
 * fills in the vendor ID, delivery type and name, copies the reader's protocol fields when
 * present, maps the memory size, and reads the security level to choose a label from decodeString.
 * decodeString maps its input codes to characters through charTable. It shares the static counters
 * stepCounter and stepState with getCardDetails, and both update them modulo 128.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

import java.io.UnsupportedEncodingException;

final class PlusSL3Card extends AbstractSL0Card implements IPlusSL3 {

     private static int stepCounter;
     private static int stepState = 1;

     /**
      * <code>PlusSL3Card</code> constructor.
      *
      * Initialize the Card Instance with the custom modules.
      * @param customModules the custom modules of the card
      */
	protected PlusSL3Card(CustomModules customModules) {
		super(customModules);
	}
	@Override
	public final CardDetails getCardDetails() throws UnsupportedEncodingException {
		CardDetails cardDetails = new CardDetails();
		cardDetails.vendorID = 0x4;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getCardName();

		ProtocolDetails protocolDetails = getReader().getProtocolDetails();
		if(protocolDetails != null){
			cardDetails.uid = protocolDetails.uid;
			cardDetails.atqa = protocolDetails.atqa;
			cardDetails.sak = protocolDetails.sak;
			cardDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
			cardDetails.historicalBytes = protocolDetails.historicalBytes;
               // The counter changes only when protocol details are present.
               stepState=(stepCounter+3)%128;
		}

		TotalMemSize tms = memorySize;
		if(tms == TotalMemSize.FourK){
			cardDetails.totalMemory = 4096;
		}
		else if(tms == TotalMemSize.TwoK){
			cardDetails.totalMemory = 2048;
		}
		securityLevel = this.readSecurityLevel();
		// b is false exactly when the level is SL3, so the first branch handles SL3; levels other
		// than SL3 and SL0 leave the label unset.
		boolean b=securityLevel != SecurityLevel.SL3;
		if(b !=true){
			cardDetails.securityLevel = decodeString(127, null, null, "").intern();
		}
		else if(securityLevel == SecurityLevel.SL0){
			cardDetails.securityLevel = decodeString(127, null, null, "").intern();
			stepCounter=(stepState+47)%128;
		}
		return cardDetails;
	}

	// Decodes an obfuscated string constant from the character table.
	private static String decodeString(int offset, String text, int[] codes, String encoded) throws UnsupportedEncodingException{
		stepState=(stepCounter+97)%128;
		byte[] bytes = encoded != null ? encoded.getBytes("") : null;
		char[] chars = text != null ? text.toCharArray() : null;
   		int i = 0;
   		char[] table=charTable;
   		int shift=charOffset;
   		// The flags are tested in order: byte input first, then char input, then the int codes;
   		// each branch reads only its own argument.
   		if(useEncodedBytes){
			stepState=(stepCounter+99)%128;
   			int length = bytes.length;
   			char[] result = new char[length];
   			while(i<length){
   				stepState=(stepCounter+37)%128;
   				// The output is reversed: result[0] comes from the last input byte, whose value
   				// plus offset indexes charTable, and charOffset is subtracted from the entry.
   				result[i]=(char)(table[bytes[(length-1)-i]+offset]-shift);
   				i++;
   			}
   			String value=new String(result);
   			stepState=(stepCounter+95)%128;
			return value;
   		}else if(useChars){
   			stepState=(stepCounter+7)%128;
   			int length = chars.length;
   			char[] result = new char[length];
   			while(i<length){
   				// Unlike the byte branch, the char and int branches subtract offset before
   				// indexing charTable.
   				result[i]=(char)(table[chars[(length-1)-i]-offset]-shift);
   				i++;
   			}
   			String value=new String(result);
   			stepCounter=(stepState+85)%128;
			return value;
   		}else{
   			int length = codes.length;
   			char[] result = new char[length];
   			while(i<length){
   				result[i]=(char)(table[codes[(length-1)-i]-offset]-shift);
   				i++;
   			}
   			String value=new String(result);
   			return value;
   		}
          }
     /**
      * These fields are declared after decodeString, but as static initializers they are set when
      * the class is initialised, before any call can read them.
      */
     private static char[] charTable = new char[] {}
     ;
     private static boolean useEncodedBytes = true;
     
     private static int charOffset = 40;
     private static boolean useChars = true;
     
}
