/*
 * Wraps a single Android NdefRecord, mirroring its TNF and RTD constants and factory methods so
 * callers build records through this type. Every accessor delegates to the wrapped record, and
 * getNdefRecord hands it back out, which is how NdefMessageWrapper assembles messages.
 */
package com.ralvelor.nfclib.ndef;

import android.nfc.NdefRecord;

public class NdefRecordWrapper {

	/**
	 * TNF values as plain shorts, matching the three-bit type name format codes of NDEF; the RTD
	 * arrays refer to NdefRecord's own arrays.
	 */
	public static final  short TNF_EMPTY = 0;
	public static final byte[] RTD_TEXT = NdefRecord.RTD_TEXT; 
	public static final  byte[] RTD_URI = NdefRecord.RTD_URI;
	public static final short TNF_WELL_KNOWN = 1;
	public static final  short TNF_ABSOLUTE_URI = 3;
	public static final  short TNF_EXTERNAL_TYPE = 4;
	public static final short TNF_MIME_MEDIA = 2;
	public static final  short TNF_UNKNOWN = 5;
	
	public static final short TNF_UNCHANGED = 6;
	
	public static final byte[] RTD_SMART_POSTER = NdefRecord.RTD_SMART_POSTER;
	public static final byte[] RTD_ALTERNATIVE_CARRIER = NdefRecord.RTD_ALTERNATIVE_CARRIER;
	public static final byte[] RTD_HANDOVER_CARRIER = NdefRecord.RTD_HANDOVER_CARRIER;
	public static final byte[] RTD_HANDOVER_REQUEST = NdefRecord.RTD_HANDOVER_REQUEST;
	public static final byte[] RTD_HANDOVER_SELECT = NdefRecord.RTD_HANDOVER_SELECT;
	
	private NdefRecord record;
	
	public NdefRecordWrapper(NdefRecord record){
		this.record = record;
	}
	
	/**
	 * Arguments go straight to NdefRecord's constructor, so any check on their combination happens
	 * there.
	 */
	public NdefRecordWrapper(short tnf, byte[] type, byte[] id, byte[] payload){
		this.record = new NdefRecord(tnf, type, id, payload);
	}
	
	/**
	 * Parses one record from raw bytes; unlike NdefMessageWrapper's byte constructor, it lets
	 * android.nfc.FormatException through unconverted.
	 */
	@Deprecated
	public NdefRecordWrapper(byte[] data) throws android.nfc.FormatException{
		this.record = new NdefRecord(data);
	}
	
	/**
	 * Each factory builds the record with NdefRecord's matching helper and wraps the result.
	 */
	public static NdefRecordWrapper createApplicationRecord(String packageName){
		return new NdefRecordWrapper(NdefRecord.createApplicationRecord(packageName));
	}
	
	public static NdefRecordWrapper createUri(android.net.Uri uri){
		return new NdefRecordWrapper(NdefRecord.createUri(uri));
	}
	
	public static NdefRecordWrapper createUri(String uriString){
		return new NdefRecordWrapper(NdefRecord.createUri(uriString));
	}

	public static NdefRecordWrapper createMime(String mimeType, byte[] mimeData){
		return new NdefRecordWrapper(NdefRecord.createMime(mimeType,mimeData));
	}
	
	public static NdefRecordWrapper createExternal(String domain, String type, byte[] data){
		return new NdefRecordWrapper(NdefRecord.createExternal(domain,type,data));
	}
	
	
	public short getTnf(){
		return record.getTnf();
	}
	
	public byte[] getType(){
		return record.getType();
	}
	
	public byte[] getId(){
		return record.getId();
	}
	
	public byte[] getPayload(){
		return record.getPayload();
	}
	
	@Deprecated
	public byte[] toByteArray(){
		return record.toByteArray();
	}
	
	public String toMimeType(){
		return record.toMimeType();
	}
	
	public android.net.Uri toUri(){
		return record.toUri();
	}
	
	public int hashCode(){
		return record.hashCode();
	}
	
	/**
	 * Equality and hash both come from the wrapped record, so two wrappers around equal records
	 * are equal.
	 */
	public boolean equals(Object object){
		return object instanceof NdefRecordWrapper && record.equals(((NdefRecordWrapper) object).record);
	}
	
	public String toString(){
		return record.toString();
	}
	
	/**
	 * Returns the wrapped record itself; NdefMessageWrapper calls this to put records into a
	 * message.
	 */
	public NdefRecord getNdefRecord(){
		return record;
	}
	
}
