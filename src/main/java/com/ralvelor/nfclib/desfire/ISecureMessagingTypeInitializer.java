/*
 * Declares setup with a key number, key and handler, a part 1 command, a step that returns an
 * Object[] from the part 1 response, part 2 response handling, and session key generation from two
 * random values.
 */
package com.ralvelor.nfclib.desfire;

/**
 * Initializer for the concrete Secure Messaging Type classes.
 */
interface ISecureMessagingTypeInitializer {

	public void initialize(byte keyNo, byte[] key, Object handler);

	public CommandAPDU generateSecureMessagingPart1Command(byte cla, byte[] commandData, Object encData); 
	
	public Object[] handleSecureMessagingPart1ResponseAndGeneratePart2Command(ResponseAPDU RAPDU);
	
	public void handleSecureMessagingPart2Response(byte[] cmd, byte[] cmdData, ResponseAPDU RAPDU);

	public byte[] generateSessionKeysForSecureMessaging(byte[] randA, byte[] rndB);
}
