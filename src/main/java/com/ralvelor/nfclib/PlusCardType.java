/*
 * Classifies MIFARE Plus cards and their security level over IsoDep. PlusFactory first reports
 * whether the card is EV1 or EV2. Any other card needs historical bytes that match one of four
 * signatures or, when it has no historical bytes, a positive answer to the probe in
 * isPlusResponse. Once a card counts as Plus, one more command is sent, and a first reply byte of
 * 0x0B or 0x0C means SL3 or SL0; this level is combined with the EV1 and EV2 flags to give the
 * final CardType, and all other outcomes give UnknownCard.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.PlusFactory;

import java.util.Arrays;

final class  PlusCardType extends BaseCardDetector
{
    private static final byte[] historicalSignatureA =  {};
     private static final byte[] historicalSignatureB =  {};
      private static final byte[] historicalSignatureC =  {};
      private static final byte[] historicalSignatureD =  {};
      
      @Override
      public final CardType detectCardType (CustomModules customModules) throws NxpNfcLibException {
    	 
    	  
        byte[] response = null;
        boolean isplusSL1EV1EV2 = false;
        IsoDep isoDep = IsoDep.get(getTag());
        
        boolean isCardPlusEV1 = PlusFactory.getInstance().isCardPlusEV1(customModules);
        byte[] historicalBytes =  isoDep.getHistoricalBytes(); 
        
        // Any failure while reading the version is turned into false, so detection continues as if
        // the card were not EV2.
        boolean isCardPlusEV2 = isCardPlusEV2(customModules);
        IPlus.SecurityLevel plusSL = IPlus.SecurityLevel.UNKNOWN; 
        
        if (isCardPlusEV1 || isCardPlusEV2) {
            isplusSL1EV1EV2 = true;
        }
    
        
        // if SL1 ,SL1 EV1 ,SL1 EV2... Historical bytes are not needed.
          if (((! isCardPlusEV2) && (! isCardPlusEV1) && (historicalBytes != null) && (historicalBytes.length > 0)))
        	{
        	 
        	   // Historical bytes that are present but match none of the four signatures end
        	   // detection immediately.
        	   if (Arrays.equals(historicalBytes, historicalSignatureB) ||
                  Arrays.equals(historicalBytes, historicalSignatureA) || Arrays.equals(historicalBytes, historicalSignatureC) || Arrays.equals(
                  historicalBytes, historicalSignatureD))
               {
        	         isplusSL1EV1EV2 = true;     			 
        		 
        	   }
        	   else
        	   {
        		     return CardType.UnknownCard;
        	   }        	   
        	}        		 
        else if ((! isCardPlusEV1) && (! isCardPlusEV2))
           {
           	
            // Reached only for cards that are neither EV1 nor EV2 and have null or empty
            // historical bytes.
            isplusSL1EV1EV2  = isPlusResponse(customModules);
           }
        
        
         if (((isCardPlusEV1) || (isCardPlusEV2) || isplusSL1EV1EV2))
         {
           
        	
            byte[] createMasterAppCmd = new byte []{}; 
            response = customModules.getTransceive().apduExchange(createMasterAppCmd);
            
            
            // A null or empty reply leaves the level UNKNOWN, which gives UnknownCard.
            if ((response != null) && (response.length > 0))
            {
                if (response[0] == (byte) 0x0b)
                    plusSL = IPlus.SecurityLevel.SL3;
                else if(response[0] == (byte) 0x0c)
                    plusSL = IPlus.SecurityLevel.SL0;
                else
                    plusSL = IPlus.SecurityLevel.UNKNOWN;
            }
            
        
            
        // EV2 is checked before EV1, so a card reported as both is classed as EV2.
        switch (plusSL)
        {
            case SL3:
                if (isCardPlusEV2)
                    return CardType.PlusEV2SL3;
                else if (isCardPlusEV1)
                    return CardType.PlusEV1SL3;
                else
                    return CardType.PlusSL3;

            case SL0:
                if (isCardPlusEV2)
                    return CardType.PlusEV2SL0;
                else if (isCardPlusEV1)
                    return CardType.PlusEV1SL0;
                else
                    return CardType.PlusSL0; 
             default:
                  return CardType.UnknownCard;   
        }
    	
         }  
      
      return CardType.UnknownCard;  
      }
      

    
     /**
      * A reply counts as positive only if it has at least 2 bytes and its first byte is 0x90,
      * 0x09, 0x0B or 0x0C.
      */
     private static boolean isPlusResponse(CustomModules customModules)
     {
    	 byte[] wPCC = {}; 
    	 byte[]  response = customModules.getTransceive().apduExchange(wPCC);
    	 if (response == null  ||  response.length == 0 || response.length <= 0x01) {
  	       return false;
         }
    
         else 
         {
	 	   if (response[0] == (byte)0x90 ||  response[0] == (byte)0x09 || response[0] == (byte)0x0b ||  response[0] == (byte)0x0c )
	 	        return true;        
         }
	  return false;
      }
     
     /**
      * Any exception from getInstance, getVersion or the EV2 test yields false instead of
      * propagating.
      */
     private static boolean isCardPlusEV2(CustomModules customModules)
     {
         try
         {
         	PlusFactory plusFactory = PlusFactory.getInstance();

         	return plusFactory.isCardPlusEV2(plusFactory.getVersion(customModules));
         }
         catch(Exception e)
         {
             return false;
         }
     }
	   
}
