/*
 * Wraps an Android NdefMessage, building it from record wrappers or raw bytes, returning its
 * records as NdefRecordWrapper objects and delegating size, serialisation, equality and text to
 * the wrapped message.
 */
package com.ralvelor.nfclib.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

public class NdefMessageWrapper implements INdefMessage{
	
	private NdefMessage message = null;
	
	public NdefMessageWrapper(NdefMessage message){
		this.message = message;
	}

	/**
	 * Taking the first record apart guarantees at least one; it stays first, so (a, b, c) gives
	 * records a, b, c.
	 */
	public NdefMessageWrapper(NdefRecordWrapper recordWrapper, NdefRecordWrapper... otherRecordWrappers){
		NdefRecord[] ndefRecords = new NdefRecord[otherRecordWrappers.length];
		for(int i =0; i<otherRecordWrappers.length; i++)
			ndefRecords[i] = otherRecordWrappers[i].getNdefRecord();
		
		NdefRecord nRecord = recordWrapper.getNdefRecord(); 
		
		this.message = new NdefMessage(nRecord,ndefRecords);
	}
	
	/**
	 * Parse errors are rethrown as this package's FormatException with only the message, not the
	 * cause.
	 */
	public NdefMessageWrapper(byte[] data) throws FormatException{
		try{
			this.message = new NdefMessage(data);
		}catch(android.nfc.FormatException e){
			throw new FormatException(e.getMessage());
		}
	}
	
	/**
	 * Unlike the varargs form, nothing here requires a non-empty array; array order becomes record
	 * order.
	 */
	public NdefMessageWrapper(NdefRecordWrapper[] records){
		NdefRecord[] ndefRecords = new NdefRecord[records.length];
		for(int i =0; i<records.length; i++)
			ndefRecords[i] = records[i].getNdefRecord();
		
		this.message = new NdefMessage(ndefRecords);
	}
	
	/**
	 * Each call allocates new wrappers around the message's records.
	 */
	public NdefRecordWrapper[] getRecords(){
		NdefRecord[] ndefRecords = message.getRecords();
		NdefRecordWrapper[] recordWrappers = new NdefRecordWrapper[ndefRecords.length]; 
		
		for(int i=0 ; i<ndefRecords.length; i++){
			recordWrappers[i] = new NdefRecordWrapper(ndefRecords[i]);		
		}
		
		return recordWrappers;
	}
	
	public int getByteArrayLength(){
		return message.getByteArrayLength();
	}

	public byte[] toByteArray(){
		return message.toByteArray();
	}
		
	public int hashCode(){
		return message.hashCode();
	}
	
	public boolean equals(Object object){
		return object instanceof NdefMessageWrapper && message.equals(((NdefMessageWrapper) object).message);
	}
	
	public String toString(){
		return message.toString();
	}
	
	/**
	 * Returns a whole message holding one TNF_EMPTY record with no type, id or payload.
	 */
	public static NdefMessageWrapper getEmptyNdefRecord() {
		NdefRecordWrapper record = new NdefRecordWrapper(
		NdefRecordWrapper.TNF_EMPTY, null, null, null);
		return new NdefMessageWrapper(record);
	}

}
