/*
 * Checks the tag and reports the outcome either by throwing CloneDetectedException or by returning
 * UnknownCard. isGenuineTag first compares the first UID byte with an expected value, then sends a
 * command over NfcA and compares a slice of the reply with an expected array; it closes the
 * connection before each return. The static fields operationState and counter are shared by all
 * methods and are recomputed modulo 128 on each call; their parity chooses between two UID bytes
 * and two command variants. decodeConstant builds the exception message by passing packed
 * character blocks and a copy of decodeKey through Rc5Cipher.processBlock.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.crypto.Rc5Cipher;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

class  CloneCheckCardType extends  com.ralvelor.nfclib.BaseCardDetector
{

  

   /**
    * Tag used for every NxpLogUtils error entry from this class.
    */
   private final static java.lang.String logTag = com.ralvelor.nfclib.CloneCheckCardType.class.getSimpleName();
  
   /**
    * These two fields are static and rewritten by every method, so which branch a parity test
    * takes depends on the history of earlier calls in the process.
    */
   private static int operationState = 1;
   private static int counter;

/* Key for decoding the obfuscated text */
private static int[] decodeKey;

   static {
	   // The key is set when the class loads, before decodeConstant can read it.
	   initDecodeKey();
	   int tempOperationState = operationState + 39;
	   counter = tempOperationState % 128;
	   if ((tempOperationState % 2) != 0) {
		   try {
			   int length = ((Object[]) null).length;
		   } catch (Throwable t) {
			   throw t;
		   }
	   }
   }
 
   @Override
   public final CardType detectCardType (CustomModules customModules) throws NxpNfcLibException {
	    
	      boolean isGenuineTag = false;
	      CardType cardType = CardType.UnknownCard;
	     
	      // For example, a counter of 40 gives 47, which is odd; operationState becomes 47.
	      int tempOperationState = counter + 7;
	      
	      operationState = tempOperationState % 128;
	      
	    if((tempOperationState % 2) != 0) {	    	 
	    	isGenuineTag = isGenuineTag();
	    } 
	    else {
	    	isGenuineTag = isGenuineTag();
	    	try
		    {
	    	  int i = 38 / 0;
		    } catch (Throwable t) {
		       throw t;
		    }
	    }

	    if (isGenuineTag) {  			 	
	      // A true result from isGenuineTag is reported as CloneDetectedException with a
	      // 22-character message; a false result returns UnknownCard.
	      throw new CloneDetectedException(decodeConstant(new int[]{}, 22).intern());
	    }
	    else {
	       
	       tempOperationState = counter + 109;
	       
	       operationState = tempOperationState % 128;

	       if((tempOperationState % 2 ) == 0)
	       {
	        try 
	        {
	           int i = 80 / 0;
	        }catch (Throwable t) {
	        	  throw t;
	        }
	       }
	       
	       cardType = CardType.UnknownCard;
	    }
	    
	    return cardType;
   }

   
   /**
    * Returns false as soon as the UID byte or the reply slice fails to match, or when I/O fails;
    * it returns true only after both checks pass.
    */
   private boolean isGenuineTag() {
    
	NfcA nfcATag;
	byte snippet[];
		
	 // Parity picks the expected first UID byte: odd gives 0x34, even gives 0x7b. For example,
	 // counter 20 gives 37, which is odd, so 0x34 is expected.
	 int tempOperationState = counter + 17;
	 
	 operationState = tempOperationState % 128;
	 
	if((tempOperationState % 2) != 0)
	{
		nfcATag = NfcA.get(getTag());
		byte[] tagId = getTag().getId();
		snippet = new byte[]{};
		if(tagId[0] != (byte)0x34)
    	{
	        try {
			   nfcATag .close();	   			
			  } catch (IOException e) {
	         NxpLogUtils.e(logTag, e.getMessage(), e);   
	      }
    	  return false;
    	}	    		
	}
	else
	{
		nfcATag = NfcA.get(getTag());
		byte[] tagId = getTag().getId();
		snippet = new byte[]{};
	    	if(tagId[0] != (byte)0x7b)
	    	{
		        try {
				    nfcATag .close();	   			
				  } catch (IOException e) {
		         NxpLogUtils.e(logTag, e.getMessage(), e);   
		      }
	    	  return false;
	    	}	    	
	}
	 
    // Odd parity sends 0x5C 0x13 and compares the first 3 reply bytes; even parity sends 0x30 0x13
    // and compares the first 4.
    int tempCounter = operationState + 13;
    counter = tempCounter % 128;

    try {
     if((tempCounter % 2) != 0)
     {
	   if(!Arrays.equals(Arrays.copyOfRange(nfcATag.transceive(Utilities.append((byte)0x5C, (byte)0x13)), 0, 3), snippet))
	   {
		   nfcATag.close();
		   return false;
	   }
     }
     else
     {
	   if(!Arrays.equals(Arrays.copyOfRange(nfcATag.transceive(Utilities.append((byte)0x30, (byte)0x13)), 0, 4), snippet))
	   {
		   nfcATag.close();
		   return false;
	   }
     }
     nfcATag.close();
   } catch (IOException e) {
	  // Any I/O error is logged, and the connection is closed before the method returns false.
	  NxpLogUtils.e(logTag, e.getMessage(), e); 
	  try {
	      nfcATag.close();
        } catch (IOException ex) {
	     NxpLogUtils.e(logTag, ex.getMessage(), ex);  
       }     
      return false;
   }
   
   tempOperationState = counter + 77;

   operationState = tempOperationState % 128;

  if((tempOperationState % 2) == 0)
      try {
        	 int i = 58 / 0;
             } catch (Throwable t) {
              throw t;
        }   
   
    return true;
   }   

   /**
    * Each pair of ints is split into four 16-bit chars, high half first, and processed as one
    * block. For example, an int of 0x00410042 yields the chars 0x0041 and 0x0042. The input length
    * must be even, and orig_length must not exceed twice that length.
    */
   private static java.lang.String decodeConstant(int[] orig_chars_ls, int orig_length) {

       char[] orig_Char_arr = new char[4];

       char[] orig_str_chars = new char[2 * orig_chars_ls.length];
       
       // The clone means whatever processBlock does to its key array leaves decodeKey unchanged
       // for later calls.
       int[] copyKey = (int[]) decodeKey.clone();
       
       int i = 0;

       for(int j = 0 ;   orig_chars_ls.length > j;  j += 2) {
    	   
    	   int tempOperationState = counter + 47 ;
    	   
    	   operationState = tempOperationState % 128;
           
           orig_Char_arr[0] = (char) (orig_chars_ls[j] >> 16);

           orig_Char_arr[1] = (char) (orig_chars_ls[j]);

           orig_Char_arr[2] = (char) (orig_chars_ls[j+1] >> 16);

           orig_Char_arr[3] = (char) (orig_chars_ls[j+1]);
           
           Rc5Cipher.processBlock(orig_Char_arr, copyKey, false);

           orig_str_chars[i++] = orig_Char_arr[0];

           orig_str_chars[i++] = orig_Char_arr[1];

           orig_str_chars[i++] = orig_Char_arr[2];

           orig_str_chars[i++] = orig_Char_arr[3];

           int tempCounter = operationState + 73 ;

           counter =  tempCounter % 128;

       }

       // Only the first orig_length decoded chars form the result; any trailing chars of the last
       // block are dropped.
       return new String(orig_str_chars, 0, orig_length);

   }                  
   
   
   static void initDecodeKey() {
    
    decodeKey = new int[]{};
   }
   

      
 }
