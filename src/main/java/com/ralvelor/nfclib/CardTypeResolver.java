/*
 * Identifies MIFARE Ultralight and NTAG family cards by sending the version command 0x60 and
 * matching the 8-byte reply against known version arrays from UltralightEV1, UltralightNano,
 * UltralightAES and UltralightVersionSignatures. The third reply byte picks the family: 0x03 leads
 * to the Ultralight variants and 0x04 to the NTAG variants. When the command fails or the reply
 * has an unexpected shape, detectUltralightFallback reconnects the reader and probes with commands
 * 0x1A and 0x30 to tell Ultralight, Ultralight C and NTag203X apart. Both methods use the same
 * reader connection from customModules and the tag from getTag().
 */
package com.ralvelor.nfclib;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.ultralight.UltralightAES;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightNano;

import java.util.Arrays;

final class  CardTypeResolver extends com.ralvelor.nfclib.BaseCardDetector
{
      

      /**
       * Returns a non-null CardType on every return path: a matched variant, the fallback's
       * verdict, or UnknownCard.
       */
      @Override
      public final com.ralvelor.nfclib.CardType detectCardType (com.ralvelor.nfclib.CustomModules customModules) throws 
              com.ralvelor.nfclib.exceptions.NxpNfcLibException {
    
    byte[] versionResponse;
   
    // The factory instance is fetched, but the return value is not kept.
    com.ralvelor.nfclib.ntag.NTagFactory.getInstance();
    
    
    // Stays UnknownCard unless a branch below recognises the reply.
    com.ralvelor.nfclib.CardType cardType=com.ralvelor.nfclib.CardType.UnknownCard;
   
    
    try {
     	
      // A transceive failure here is not propagated; the catch hands detection to the fallback
      // probe instead.
      versionResponse = customModules.getTransceive().apduExchange(customModules.getUtility().append((byte)0x60, new byte[0][0]));
    
    }catch (com.ralvelor.nfclib.exceptions.NxpNfcLibException e)
    {
       	// The fallback opens a fresh connection itself, so it does not depend on the state the
       	// failed command left behind.
       	cardType = detectUltralightFallback(customModules);
       	return cardType; 
     
    }
    
    // Only a well-formed reply is matched against the signatures: exactly 8 bytes whose first byte
    // is 0x00. A 9-byte reply, or one starting with 0xAF, is not null and goes to the fallback
    // further down.
    if (versionResponse != null && (versionResponse.length == 8) && versionResponse[0] == 0x00)
    {
    	
    	// Byte 2 of the reply selects the family; any other value leaves cardType at UnknownCard
    	// and returns it without trying the fallback.
    	switch (versionResponse[2])
    	{
    		case 0x03:
    			// If the tag does not expose the MifareUltralight technology, the break leaves the
    			// result at UnknownCard.
    			MifareUltralight mifareUltralight = MifareUltralight.get(getTag());
    			
    			if (mifareUltralight == null){
    				break;
    			}
    			
    			// Arrays.equals demands a full 8-byte match, so two replies that differ only in
    			// one byte map to different types or to none. Nano and AES variants each accept
    			// more than one version array.
    			if (Arrays.equals(versionResponse, UltralightEV1.getUltralightEV1Version_11())) {
    	            cardType = CardType.UltralightEV1_11;
    	        }
    	        // check for ul ev1-21
    	        else if (Arrays.equals(versionResponse, UltralightEV1.getUltralightEV1Version_21())) {
                    cardType = CardType.UltralightEV1_21;
                }
                else if (Arrays.equals(versionResponse, UltralightNano.getUltralightNanoVersion_40_17pf()) ||
                		Arrays.equals(versionResponse, UltralightNano.getUltralightNanoVersion_40_50pf()) ) {
                	cardType = CardType.UltralightNano_40;
                }
                else if (Arrays.equals(versionResponse, UltralightNano.getUltralightNanoVersion_48_17pf()) ||
                		Arrays.equals(versionResponse, UltralightNano.getUltralightNanoVersion_48_50pf())) {
                	cardType = CardType.UltralightNano_48;
                }
                else if (Arrays.equals(versionResponse, UltralightAES.getUltralightAES104B17pfVersion()) ||
                		Arrays.equals(versionResponse, UltralightAES.getUltralightAES104B50pfVersion()) ||
                		Arrays.equals(versionResponse, UltralightAES.getUltralightAES208B17pfVersion()) ||
                		Arrays.equals(versionResponse, UltralightAES.getUltralightAES208B50pfVersion()))
                {
                	cardType = CardType.MIFAREUltralightAES;
                }
                break;
			// The NTAG chain is ordered and the first match wins; NTag216F and NTagI2C1K each
			// accept two different arrays.
			case 0x04:
    	      cardType = com.ralvelor.nfclib.CardType.UnknownCard;
		      // The NTag210u tests compare all bytes except the last. For example, an 8-byte reply
		      // is cut to its first 7 bytes and compared with each 210u array minus its final
		      // byte, so any last byte is accepted.
		      if (Arrays.equals(versionResponse, UltralightVersionSignatures.ntag210Signature))
    	         cardType = com.ralvelor.nfclib.CardType.NTag210;
    	      else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag212Signature))
	             cardType = com.ralvelor.nfclib.CardType.NTag212;
		      else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag213Signature))
	             cardType = com.ralvelor.nfclib.CardType.NTag213;
					else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag215Signature))
	             cardType = com.ralvelor.nfclib.CardType.NTag215;
	           else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag216Signature))
	             cardType = com.ralvelor.nfclib.CardType.NTag216;
	           else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag213FSignature))
	             cardType = com.ralvelor.nfclib.CardType.NTag213F;
	           else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag216FSignature))
	             cardType = com.ralvelor.nfclib.CardType.NTag216F;		    		    		        		         
	         else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag216FSignatureAlt))
	             cardType = com.ralvelor.nfclib.CardType.NTag216F;
	         else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntagI2C1KSignature))
			         cardType = com.ralvelor.nfclib.CardType.NTagI2C1K;
	          	else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntagI2C1KSignatureAlt))
							 cardType = com.ralvelor.nfclib.CardType.NTagI2C1K;
			     else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntagI2C2KSignature))
			         cardType = com.ralvelor.nfclib.CardType.NTagI2C2K;	
			     else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntagI2CPlus1KSignature))
			   		     cardType = com.ralvelor.nfclib.CardType.NTagI2CPlus1K;			    	      				          	
						  else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntagI2CPlus2KSignature))
                  cardType = com.ralvelor.nfclib.CardType.NTagI2CPlus2K;
		      else if(Arrays.equals(Arrays.copyOfRange(versionResponse, 0, versionResponse.length - 1), 
			    	                                       Arrays.copyOfRange(UltralightVersionSignatures.ntag210uSignatureA, 0, UltralightVersionSignatures.ntag210uSignatureA.length - 1)))
		                cardType = com.ralvelor.nfclib.CardType.NTag210u;
			  else if(Arrays.equals(Arrays.copyOfRange(versionResponse, 0, versionResponse.length - 1), 
			    	                                       Arrays.copyOfRange(UltralightVersionSignatures.ntag210uSignatureB, 0, UltralightVersionSignatures.ntag210uSignatureB.length - 1))) 
					
		               cardType = com.ralvelor.nfclib.CardType.NTag210u;
		              else if(Arrays.equals(Arrays.copyOfRange(versionResponse, 0, versionResponse.length - 1), 
		    	                                              Arrays.copyOfRange(UltralightVersionSignatures.ntag210uSignatureC, 0, UltralightVersionSignatures.ntag210uSignatureC.length - 1)))
	                   cardType = com.ralvelor.nfclib.CardType.NTag210u;
	              else if(Arrays.equals(Arrays.copyOfRange(versionResponse, 0, versionResponse.length - 1), 
	    	                                              Arrays.copyOfRange(UltralightVersionSignatures.ntag210uSignatureD, 0, UltralightVersionSignatures.ntag210uSignatureD.length - 1)))
	                   cardType = com.ralvelor.nfclib.CardType.NTag210u;
			     else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag213TagTamperSignature))
	                   cardType = com.ralvelor.nfclib.CardType.NTag213TagTamper;
	             else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag223DnaSignature))
                   cardType = com.ralvelor.nfclib.CardType.NTAG223DNA;			 
                 else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag223DnaStatusDetectSignature))
                   cardType = com.ralvelor.nfclib.CardType.NTAG223DNAStatusDetect;
                 else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag224DnaSignature))
                   cardType = com.ralvelor.nfclib.CardType.NTAG224DNA;
                 else if(Arrays.equals(versionResponse, UltralightVersionSignatures.ntag224DnaStatusDetectSignature))
                   cardType = com.ralvelor.nfclib.CardType.NTAG224DNAStatusDetect;
	          	
		      
		     
    		} // end switch
    		
    		// Reached for both the 0x03 and 0x04 families, matched or not; an unmatched reply in
    		// either family returns UnknownCard here rather than falling back.
    		return cardType;
    	
    }
    else if(versionResponse != null)
    {
   	    // A reply that is present but badly shaped, for example the 9-byte 0xAF answer, is
   	    // classified by the fallback probe.
   	    cardType = detectUltralightFallback(customModules);
   	    return cardType;
    }
   
    // it now could only be unknown... return it as such
    return com.ralvelor.nfclib.CardType.UnknownCard; 
}
   
	                   
/**
 * Tells plain Ultralight, Ultralight C and NTag203X apart. It tries command 0x1A 0x00 first, then
 * reads page 0x20 and checks the SAK value where needed.
 */
private com.ralvelor.nfclib.CardType detectUltralightFallback(com.ralvelor.nfclib.CustomModules customModules) {
	
   
   com.ralvelor.nfclib.CardType cardType = com.ralvelor.nfclib.CardType.UnknownCard;
   com.ralvelor.nfclib.interfaces.IApduHandler inst = customModules.getTransceive(); 
   byte[] versionResponse;
   // Stays null if the page read fails, which sends classification to the SAK test.
   byte[] response = null;
   
   boolean isUltralight = false;
   
   try
   { 
      // Closing and then reconnecting gives the probe command a fresh connection to the tag.
      if (customModules.getTransceive().getReader().isConnected())
		  customModules.getTransceive().getReader().close();    
	  if (!customModules.getTransceive().getReader().isConnected())
	      customModules.getTransceive().getReader().connect();
	  
	  // If this exchange throws, the catch below classifies the tag by a page read instead.
	  versionResponse = inst.apduExchange(customModules.getUtility().append((byte)0x1A, (byte)0x00));    	   	
   }
   catch(com.ralvelor.nfclib.exceptions.NxpNfcLibException e) {
   
	   // Reads page 0x20 (command 0x30); a failure is swallowed and leaves response null.
	   try {
		   response = inst.apduExchange(customModules.getUtility().append((byte)0x30, (byte) 0x20));
	   } catch (com.ralvelor.nfclib.exceptions.NxpNfcLibException exception) {}
	   
	   // A readable page 0x20, meaning at least 2 bytes back, marks the tag as NTag203X.
	   // Otherwise, a SAK of 0x00 from NfcA marks it as plain Ultralight, and anything else gives
	   // UnknownCard.
	   if(response != null && (response.length >= 2)) {  	   
		      isUltralight = false;   	  	     		   
	   } else {   		
		   NfcA nfcA = NfcA.get(getTag());
		   if(nfcA.getSak() == 0x00) {
			    isUltralight = true;  
		   }
	   }
		   
	  
	   if(isUltralight)
		  cardType =  CardType.Ultralight;
	   else if(response != null && (response.length >= 2))
		  cardType =  CardType.NTag203X;
	   else		  
		   cardType = CardType.UnknownCard;
	   
	   return cardType;
   }
   
   // A reply starting with 0x00 gets the same reconnect, page-read and SAK test as the failure
   // path.
   if(versionResponse[0] == (byte)0x00)	
   {
		   try
		   {
			      	
			   if(customModules.getTransceive().getReader().isConnected())
					 customModules.getTransceive().getReader().close();			   
			   if(!customModules.getTransceive().getReader().isConnected())
					 customModules.getTransceive().getReader().connect();
			   
				response = inst.apduExchange(customModules.getUtility().append((byte)0x30, (byte) 0x20)); 
	 		  
		   } catch (com.ralvelor.nfclib.exceptions.NxpNfcLibException exception) {}
		   
		   if(response != null && (response.length >= 2)) {  	   
			      isUltralight = false;   	  	     		   
		   } else {   		
			   NfcA nfcA = NfcA.get(getTag());
			   if(nfcA.getSak() == 0x00) {
				    isUltralight = true;  
			   }
		   }
			   
		  
		   if(isUltralight)
			  cardType =  CardType.Ultralight;
		   else if(response != null && (response.length >= 2))
			  cardType =  CardType.NTag203X;
		   
		   else
			   
			   cardType = CardType.UnknownCard;
		   
		   return cardType;
				
	}   
    else if(versionResponse != null && versionResponse.length == 9 &&
            versionResponse[0] == (byte)0xaf)
    {
    	// A 9-byte reply whose first byte is 0xAF is classed as Ultralight C.
    	cardType = CardType.UltralightC;
    	return cardType;
    }

    // Covers any reply with another first byte or with 0xAF at a length other than 9.
    return CardType.UnknownCard;
     
   }         
}
