/*
 * Enumerates the card families the library tells apart, with UnknownCard as the fallback, and
 * exposes each constant's declared identifier as its display name.
 */
package com.ralvelor.nfclib;

/**
 * The card types the library can detect.
 */
public enum CardType {
	UnknownCard,
	MIFAREClassic, MIFAREClassicEV1, MIFAREIdentity,
	Ultralight, UltralightC, UltralightEV1_11, UltralightEV1_21, UltralightNano_40, UltralightNano_48, MIFAREUltralightAES,
	NTag203X, NTag210, NTag210u, NTag212, NTag213, NTag213F, NTag215, NTag216, NTag216F, NTag213TagTamper,
	NTagI2C1K, NTagI2C2K, NTagI2CPlus1K, NTagI2CPlus2K,
	NTAG223DNA, NTAG223DNAStatusDetect, NTAG224DNA, NTAG224DNAStatusDetect, NTag413DNA, NTAG424DNA, NTAG424DNATagTamper,
	NTAG5Boost, NTAG5Link, NTAG5Switch,
	ICodeSLI, ICodeSLIL, ICodeSLIS, ICodeSLIX, ICodeSLIX2, ICodeSLIXL, ICodeSLIXS, ICodeDNA,
	DESFireEV1, DESFireEV2,
	PlusSL0, PlusSL1, PlusSL3, PlusEV1SL0, PlusEV1SL1, PlusEV1SL3, PlusEV2SL0, PlusEV2SL1, PlusEV2SL3;

	/**
	 * @return the name of the card type
	 */
	public String getTagName() {
		// The name is the constant identifier exactly as written, for example "UltralightEV1_11",
		// so renaming a constant changes the text callers such as getDeliveryType report.
		return name();
	}
}
