/*
 * Recognises MIFARE Plus cards in security level 1 from the NfcA SAK value 0x08 or 0x12. A short
 * command exchange follows, and bytes 1, 2 and 4 of the final reply refine the result to
 * PlusEV1SL1 or PlusEV2SL1. Any exception during this sequence returns UnknownCard, even when the
 * SAK had matched.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

final class  PlusSL1CardType extends BaseCardDetector
{
   @Override
   public final CardType detectCardType (CustomModules customModules) throws NxpNfcLibException 
   {
	CardType cardType;  
	cardType = CardType.UnknownCard;
	  

	short sak = (short)0x00;
	//Identify SL1 and EV1/EV2 SL1 cards     
	  try
	  {
	  	
	  	NfcA nfcA = NfcA.get(getTag());
	  	sak = nfcA.getSak();
	  	if (sak == 0x12 || sak == 0x08)
	  	{
	  		cardType = CardType.PlusSL1;
	  	}
	  	

	  byte[]  selectMasterAppCmd = com.ralvelor.nfclib.utils.Utilities.append(new byte[][]{});
	  byte[] response = customModules.getTransceive().apduExchange(selectMasterAppCmd);
	   
	  // The card's first reply is sent back to it as the next command, and that answer is
	  // discarded.
	  customModules.getTransceive().apduExchange(response);
	  byte command[]= new byte []{};
	  response =  customModules.getTransceive().apduExchange(command);
	
	  //determine if the card is SL1 EV1 or EV2
	  if(response[1] == (byte)0x04)
	  {
	       // Byte 1 must be 0x04 and byte 2 must be 0x02; then byte 4 of 0x11 means EV1 and 0x22
	       // means EV2, whatever the SAK was. A reply shorter than 5 bytes throws and ends in the
	       // catch, giving UnknownCard.
	       if(response[2] == (byte)0x02)
	       {
	           if(response[4] == (byte)0x11)
	           cardType = CardType.PlusEV1SL1;
	           else if(response[4] == (byte)0x22)	           
	           {
		               cardType = CardType.PlusEV2SL1;
	           }
	            
	       }
	    }
	  }catch (Exception e)
	  {
		//unknown card 
		  cardType = CardType.UnknownCard;
	  }    
	return cardType;
}
}
