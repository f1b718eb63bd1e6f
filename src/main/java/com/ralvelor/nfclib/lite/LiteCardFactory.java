/*
 * Chooses the lite-card adapter for a given card type, creating the card through the matching
 * family factory. Ultralight types go to UltralightCardWrapper, NTag types to LiteTagAdapter, and
 * ICode types to ICodeCard, which receives only the card because it reads its reader and block
 * size from it. All three family singletons are fetched on every call, whichever type is
 * requested, and types without a case raise UsageException. The factory itself is a lazily created
 * singleton, and its static initializer loads the table and key that decodeString needs.
 */
package com.ralvelor.nfclib.lite;

import com.decoder.table.CharTable;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.icode.ICodeFactory;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightFactory;

public class LiteCardFactory {
	private static LiteCardFactory instance = null;
	
	static {
		initTables();
	}
	LiteCardFactory(){

	}
	
	/**
	   * Singleton instance
	   * 
	   */	
	public static LiteCardFactory getInstance(){
		// The first call creates the instance and later calls return the same object.
		if(instance==null){
			instance = new LiteCardFactory();
		}
	
		return instance;
	}
	  
 

	public ICardLite getLiteCard(CustomModules module,CardType cardType){		
		UltralightFactory ucFactory = UltralightFactory.getInstance();
		NTagFactory ntagFactory = NTagFactory.getInstance();
		ICodeFactory icodeFactory = ICodeFactory.getInstance();
		switch(cardType){
		case Ultralight:
			return new UltralightCardWrapper(ucFactory.getUltralight(module),module);
		case UltralightC:
			return new UltralightCardWrapper(ucFactory.getUltralightC(module), module);
		// Both EV1 variants share one card implementation; the Nano pair below does the same.
		case UltralightEV1_11:
		case UltralightEV1_21:
			return new UltralightCardWrapper(ucFactory.getUltralightEV1(module), module);
			
		case UltralightNano_40:
		case UltralightNano_48:
			return new UltralightCardWrapper(ucFactory.getUltralightNano(module), module);
			
		case NTag203X:
			return new LiteTagAdapter(ntagFactory.getNTAG203x(module),module);
		case NTag210:
			return new LiteTagAdapter(ntagFactory.getNTAG210(module),module);
		case NTag210u:
			return new LiteTagAdapter(ntagFactory.getNTAG210u(module),module);
		case NTag213:
			return new LiteTagAdapter(ntagFactory.getNTAG213(module),module);
		case NTag213F:
			return new LiteTagAdapter(ntagFactory.getNTAG213F(module),module);
		case NTag215:
			return new LiteTagAdapter(ntagFactory.getNTAG215(module),module);
		case NTag216:
			return new LiteTagAdapter(ntagFactory.getNTAG216(module),module);
		case NTag216F:
			return new LiteTagAdapter(ntagFactory.getNTAG216F(module),module);
		case NTagI2C1K:
			return new LiteTagAdapter(ntagFactory.getNTAGI2C1K(module),module);
		case NTagI2C2K:
			return new LiteTagAdapter(ntagFactory.getNTAGI2C2K(module),module);
		case NTagI2CPlus1K:
			return new LiteTagAdapter(ntagFactory.getNTAGI2CPlus1K(module),module);
		case NTagI2CPlus2K:
			return new LiteTagAdapter(ntagFactory.getNTAGI2CPlus2K(module),module);
		case ICodeDNA:
			return new ICodeCard(icodeFactory.getICodeDNA(module));
		case ICodeSLI:
			return new ICodeCard(icodeFactory.getICodeSLI(module));
		case ICodeSLIL:
			return new ICodeCard(icodeFactory.getICodeSLIL(module));
		case ICodeSLIS:
			return new ICodeCard(icodeFactory.getICodeSLIS(module));
		case ICodeSLIX:
			return new ICodeCard(icodeFactory.getICodeSLIX(module));
		case ICodeSLIX2:
			return new ICodeCard(icodeFactory.getICodeSLIX2(module));
		case ICodeSLIXL:
			return new ICodeCard(icodeFactory.getICodeSLIXL(module));
		case ICodeSLIXS:
			return new ICodeCard(icodeFactory.getICodeSLIXS(module));

		default:
			// Unlisted card types end here with a UsageException.
			throw new UsageException(decodeString(18,"",(byte)67)
						.intern());
		}
	}

	private static char[] decryptTable;
	
	private static char keyChar;


/**
 * Builds a string of exactly length characters from input, so input must hold at least that many.
 */
private static String decodeString(int length,String input, byte d){
	char[] cA;
	
	if(input == null){
	cA = null;
	}
	else{
	 cA = input.toCharArray();
	}
	char[] luTable = (char[])decryptTable;
	
	char key = keyChar;
	
	char[] dStr = new char[length];
	
	// an odd trailing character is only shifted
	if(length % 2 != 0){
	length--;
	dStr[length] = (char) (cA[length] - d);
	}
	
	if(length > 1){
	// characters are decoded in pairs
	for (int it=0; it<length ;it+=2)
	{
		char c1 = cA[it];
		char c2 = cA[it+1];
		// A pair of equal characters bypasses the table and is only shifted by d.
		if(c1 == c2)
		{
			dStr[it] = (char) (c1 - d);
			dStr[it+1] = (char) (c2 - d);	
		}
		else
		{
			int row1 = CharTable.rowOf(c1, key);
			int col1 = CharTable.colOf(c1, key);
			int row2 = CharTable.rowOf(c2, key);	
			int col2 = CharTable.colOf(c2, key);
			
				// Same column: each row is turned into a linear index before the cell is read.
				if(col1 == col2){
				
				row1 = CharTable.linearIndex(row1, key);
				row2 = CharTable.linearIndex(row2, key);
				int temp1 = CharTable.charAt(row1, col1, key);
				int temp2 = CharTable.charAt(row2, col2, key);
				dStr[it]= luTable [ temp1  ];
				dStr[it+1]=luTable [ temp2   ];
				} 
			
			else if(row1 != row2){
			
			int temp1 = CharTable.charAt(row1, col2, key);
			int temp2 = CharTable.charAt(row2, col1, key);
			dStr[it]= luTable [ temp1  ]; 
			dStr[it+1]=luTable [ temp2  ];
			
			}else{
			
			// Same row: the columns are turned into linear indexes before the cell is read.
			col1 = CharTable.linearIndex(col1, key);
			col2 = CharTable.linearIndex(col2, key);
			row1 = CharTable.charAt(row1, col1, key);
			
			row2= CharTable.charAt(row2, col2, key);
	
			dStr[it]=luTable [ row1   ];
			dStr[it+1] = luTable [ row2 ];
			
			}
		}
	}
	}

	return (new String(dStr));
}


/**
 * Sets the lookup table and key character used by decodeString; called from the static
 * initializer, so both are in place before any decode.
 */
static void initTables(){ 

decryptTable =new char[]{};
keyChar = 4;

}


}
