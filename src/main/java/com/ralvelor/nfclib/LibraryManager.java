/*
 * Holds a set of support modules and runs a registration check against a remote server. A
 * constructor sets url from the static string table and either creates or adopts a CustomModules
 * instance; setApduHandler and the getters then work through that instance. registerJavaApp reads
 * six properties from a file, places them in a request body, POSTs it to url, parses the XML reply
 * and sets the static registered flag that isRegistered reports. decrypt reads the table that the
 * static initializer loads, so the table must be filled before any constructor or static getter
 * runs.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LibraryManager {
	
	// Encoded string table and the key used to decode it
	private static char[] encryptedStrings;
	private static long stringKey;
	
	// Control-flow state updated throughout the class
	private static int flowCounter = 1;
	/**
	 * Both counters are rewritten modulo 128, so after their first update they stay within 0 to
	 * 127; their parity selects branches in decrypt and registerJavaApp.
	 */
	private static int flowIndex;
	
	/**
	 * Set by both constructors and used without a null check, so a null argument to the second
	 * constructor makes setApduHandler and registerJavaApp throw NullPointerException.
	 */
	private CustomModules modules = null;
	
	/**
	 * Overwritten only when a parsed reply has at least one element with the looked-up tag name;
	 * otherwise it keeps its value from an earlier call.
	 */
	private String version = "";
	/**
	 * Target of the registration POST, filled in each constructor from the table slice at offset
	 * 21, length 70.
	 */
	private String url;
	/**
	 * Static, so one result is shared by every instance.
	 */
	private static boolean registered;
	
	static {
		// Loads the table that decrypt reads, before any constructor or getTaplinxVersion call
		// needs it.
		initStrings();
		registered = false;
		int step = flowCounter + 117;
		flowIndex = step % 128;
		int parity = step % 2;
	}
	
	public LibraryManager() {
		// The slices at offsets 0, 91 and 118 are discarded here and decoded again later as the
		// log tag, a request header value and the version marker.
		decrypt('\0', 0, 21).intern();
		url = decrypt('\0', 21, 70).intern();
		decrypt('\u3a6e', 91, 27).intern();
		decrypt('\u48f2', 118, 6).intern();
		modules = new CustomModules();
	}
	
	/**
	 * Shares the caller's modules, so managers built from one instance share its handler and
	 * logger.
	 */
	public LibraryManager(CustomModules instance) {
		decrypt('\0', 0, 21).intern();
		url = decrypt('\0', 21, 70).intern();
		decrypt('\u3a6e', 91, 27).intern();
		decrypt('\u48f2', 118, 6).intern();
		modules = instance;
	}
	
	/**
	 * False until registerJavaApp finds the marker; a later reply without it resets it to false,
	 * while an exception leaves it unchanged.
	 */
	public static boolean isRegistered() {
		int counter = flowCounter;
		int step = counter + 49;
		flowIndex = step % 128;
		int parity = step % 2;
		boolean result = registered;
		int next = counter + 39;
		flowIndex = next % 128;
		int nextParity = next % 2;
		return result;
	}
	
	/**
	 * Returns the instance set at construction, not a copy.
	 */
	public CustomModules getSupportModules() {
		int step = flowIndex + 55;
		int counter = flowCounter = step % 128;
		int parity = step % 2;
		CustomModules result = modules;
		int next = counter + 61;
		flowIndex = next % 128;
		int nextParity = next % 2;
		return result;
	}
	
	public IUtility getUtility() {
		int step = flowIndex + 119;
		flowCounter = step % 128;
		IUtility utility;
		if ((step % 2 == 0 ? 0 : 1) != 0) {
			utility = CustomModules.getUtility();
		} else {
			utility = CustomModules.getUtility();
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
		int next = flowCounter + 99;
		flowIndex = next % 128;
		int nextParity = next % 2;
		return utility;
	}
	
	/**
	 * Passes the handler to the modules through setTransceive.
	 */
	public void setApduHandler(IApduHandler handler) {
		int step = flowIndex + 63;
		flowCounter = step % 128;
		int parity = step % 2;
		modules.setTransceive(handler);
		int next = flowIndex + 63;
		flowCounter = next % 128;
		if ((next % 2 == 0 ? 0 : 1) != 1) {
			try {
				int trap = 87 / 0;
				return;
			} catch (Throwable e) {
				throw e;
			}
		}
	}
	
	/**
	 * Static and instance-free: decodes the three-character slice at offset 124.
	 */
	public static String getTaplinxVersion() {
		int step = flowCounter + 15;
		flowIndex = step % 128;
		int parity = step % 2;
		String result = decrypt('\ue7df', 124, 3).intern();
		int next = flowCounter + 93;
		flowIndex = next % 128;
		if ((next % 2 != 0 ? 22 : 21) != 21) {
			try {
				int trap = 96 / 0;
				return result;
			} catch (Throwable e) {
				throw e;
			}
		}
		return result;
	}
	
	public void registerJavaApp(String configFileName) {
		// Rejects a null or empty name before any file or network access.
		if ((configFileName != null ? 0 : 1) == 1 || configFileName.isEmpty()) {
			throw new UsageException(decrypt('\u8295', 127, 37).intern());
		}
		
		Properties configFile = new Properties();
		try {
	        // A missing or unreadable file lands in the final catch, so the error is only printed.
	        configFile.load(new FileReader(configFileName));
	        // An absent property yields null, which string concatenation writes into the body as
	        // the text "null".
	        String firstSetting = configFile.getProperty(decrypt('\0', 164, 8).intern());
	        String secondSetting = configFile.getProperty(decrypt('\u3636', 172, 7).intern());
	        String thirdSetting = configFile.getProperty(decrypt('\u319c', 179, 12).intern());
	        String fourthSetting = configFile.getProperty(decrypt('\u281b', 191, 7).intern());
	        String fifthSetting = configFile.getProperty(decrypt('\u2701', 198, 15).intern());
	        String sixthSetting = configFile.getProperty(decrypt('\0', 213, 3).intern());
	        
	        // Fixed table slices are interleaved with the settings in the order fifth, sixth,
	        // fourth, first, second, third.
	        String configData = decrypt('\0', 216, 610).intern() + fifthSetting
	        		+ decrypt('\0', 826, 52).intern() + sixthSetting + decrypt('\u6010', 878, 44).intern()
	        		+ fourthSetting + decrypt('\0', 922, 42).intern() + firstSetting
	        		+ decrypt('\u8a80', 964, 42).intern() + secondSetting + decrypt('\0', 1006, 46).intern()
	        		+ thirdSetting + decrypt('\u5286', 1052, 74).intern();
	        byte[] postData       = configData.getBytes( Charset.forName( decrypt('\0', 1126, 5).intern() ) );
	        
	        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
	        conn.setDoOutput(true);
	        // Redirects are not followed, so a 3xx reply is read as the final response.
	        conn.setInstanceFollowRedirects(false);
	        conn.setRequestMethod(decrypt('\0', 1131, 4).intern());
	        conn.setRequestProperty(decrypt('\u9dee', 1135, 10).intern(), decrypt('\u3a6e', 91, 27).intern());
	        conn.setRequestProperty(decrypt('\0', 1145, 12).intern(), decrypt('\0', 1157, 8).intern());
	        conn.setRequestProperty(decrypt('\0', 1165, 7).intern(), decrypt('\0', 1172, 5).intern());
	        conn.setUseCaches(false);
	        OutputStream wr = new DataOutputStream( conn.getOutputStream());
	        wr.write( postData );
	        wr.flush();
	        wr.close();

	        int responseCode = conn.getResponseCode();
	        String responseCodeStr = decrypt('\ude34', 1177, 14).intern() + String.valueOf(responseCode);
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, decrypt('\0', 0, 21).intern(), responseCodeStr);
	        
	        StringBuffer response = new StringBuffer();
	        // For a status of 400 or above getInputStream throws IOException, which skips parsing
	        // and reaches the catch.
	        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        
	        String inputLine;
	        // readLine strips line terminators, so the lines are joined with no separator.
	        while ((inputLine = in.readLine()) != null) {
	            response.append(inputLine);
	            int lineStep = flowIndex + 63;
	            flowCounter = lineStep % 128;
	            int lineParity = lineStep % 2;
	        }
	        in.close();
	        String responseStr = decrypt('\ud3dc', 1191, 13).intern() + response.toString();
	        modules.getLogger().log(ILogger.LogLevel.DEBUG, decrypt('\0', 0, 21).intern(), responseStr);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			// The response comes from the network, so external entities are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(response.toString())));
			if ((doc != null ? 55 : 48) == 55) {
				NodeList nodeList = doc.getElementsByTagName(decrypt('\u77bb', 1204, 6).intern());
				// Only the first matching element's text is used.
				if (nodeList.getLength() > 0) {
					int matchStep = flowCounter + 11;
					flowIndex = matchStep % 128;
					int matchParity = matchStep % 2;
					version = nodeList.item(0).getTextContent();
				}
			}
			
			String versionData = decrypt('\0', 1210, 17).intern() + version;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decrypt('\0', 0, 21).intern(), versionData);

			// Registration needs the version text to contain the same slice that the constructors
			// decode at offset 118.
			if (!version.contains(decrypt('\u48f2', 118, 6).intern())) {
				registered = false;
				return;
			}
			
			// The parity only chooses which message is logged; both branches set registered to
			// true.
			int resultStep = flowIndex + 25;
			flowCounter = resultStep % 128;
			int resultParity = resultStep % 2;
			if (resultParity == 0) {
				String logData = decrypt('\0', 28206, 95).intern();
				modules.getLogger().log(ILogger.LogLevel.DEBUG, decrypt('\0', 0, 4).intern(), logData);
				registered = true;
				return;
			}
			String logData = decrypt('\0', 1227, 25).intern();
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decrypt('\0', 0, 21).intern(), logData);
			registered = true;
	    } catch (Exception e) {
	    	// Any I/O, parse or configuration error is printed and swallowed, so callers can only
	    	// learn the outcome through isRegistered.
	    	e.printStackTrace();
	    } 
	}
	
	// Decodes a slice of the string table
	private static String decrypt(char key, int offset, int length) {
		int step = flowIndex + 51;
		flowCounter = step % 128;
		int parity = step % 2;
		int index = 0;
		char[] chars;
		if ((parity == 0 ? 0 : 1) != 0) {
			chars = new char[length];
		} else {
			chars = new char[length];
			index = 1;
		}
		for (; (index < length ? 25 : 62) == 25; index++) {
			// Character i is table[offset + i] XOR (i * stringKey) XOR key, cast to char so only
			// the low 16 bits count; at index 0 the product is 0, so with key '\0' the stored
			// character passes through unchanged. offset + length must not exceed the table length
			// of 1252, or the read throws ArrayIndexOutOfBoundsException.
			chars[index] = (char) (int) (encryptedStrings[offset + index] ^ index * stringKey ^ key);
		}
		String result = new String(chars);
		int next = flowCounter + 29;
		flowIndex = next % 128;
		int nextParity = next % 2;
		return result;
	}
	
	static void initStrings() {
		try {
			char[] chars = new char[1252];
			// The bytes are read as big-endian UTF-16 pairs, so 1252 characters need 2504 bytes.
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1252);
			encryptedStrings = chars;
			stringKey = 8647268170361366914L;
		} catch (Throwable thrown) {
			// Any failure is rethrown unchecked; from the static initializer it surfaces as
			// ExceptionInInitializerError.
			throw sneakyThrow(thrown);
		}
	}
	
	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable propagates unchanged; the return type lets
		// callers write throw.
		throw (T) thrown;
	}

}
