package com.ralvelor.nfclib.desfire;

/**
 * Helper class for mifare desfire card functionality. 
 */
final class MFPCardHelper {
	 
	/**
	 * Returns Desfire communication mode for a given file reference
	 * @param candidateValue file reference value
	 * @return appropriate Desfire communication mode for a given file reference
	 */
	 static MFPCard.CommunicationMode getCommunicationModeForFile(byte candidateValue)
	{
		int internalmode = candidateValue & 0x03;
		MFPCard.CommunicationMode commMode;
		switch (internalmode)
		{
				case 0x00: 
				commMode = MFPCard.CommunicationMode.Plain; 
				break;
				case 0x01: commMode = MFPCard.CommunicationMode.MAC; break;
				case 0x03: commMode = MFPCard.CommunicationMode.Encrypted; break;
				default:
				commMode = MFPCard.CommunicationMode.Unknown;
		}
		return (commMode);
	}
	
	/**
	 * Returns byte representation of desfire communication mode
	 * @param commMode desfire communication mode
	 * @return byte representation of desfire communication mode
	 */
	 static byte getCommunicationCodeValue(MFPCard.CommunicationMode commMode)
	{
		switch(commMode)
		{
		case Encrypted: return 0x03;
		case MAC: return 0x01;
		default: return 0x00;
		
		}
	}
}
