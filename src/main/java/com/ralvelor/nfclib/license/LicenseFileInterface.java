/*
 * Reads a license file from disk, parses it as XML, computes a hex digest over the serialized text
 * of one element, stores that digest as an attribute on another element, then encrypts the whole
 * document and overwrites the file with the ciphertext. All state is static: the static
 * initializer sets the file name, key bytes and cipher, and setLicenseAbsoluteFilePath can prefix
 * a directory before generateInitialHashSignature runs. Every string constant comes from decode
 * reading a character table. Most failures are logged at debug level or printed rather than
 * thrown.
 */
package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LicenseFileInterface {

	/** Character table holding the encoded strings. */
	private static char[] encodedChars;
	/** Key used to decode the strings of the character table. */
	private static long xorKey;
	/** Path of the license file; starts as the bare file name. */
	private static String licensePath;
	/** The parsed license document. */
	private static Document document;
	/** The key used to encrypt the license file. */
	private static byte[] keyBytes;
	/** Cipher used to encrypt the license file. */
	private static Cipher cipher;

    static{
        // This must run first, because every later decode call reads encodedChars and xorKey.
        initEncodedStrings();
        // The path starts as a bare file name, and setLicenseAbsoluteFilePath prepends a directory
        // to it.
        licensePath = decode('\0', 165, 15).intern();
        document = null;
        keyBytes = new byte[] {};
        cipher = null;
        try {
            // If the cipher lookup fails, the exception is logged and cipher stays null.
            cipher = Cipher.getInstance(decode('\0', 180, 17).intern());
        } catch (NoSuchAlgorithmException e) {
            CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
        } catch (NoSuchPaddingException e) {
            CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
        }
    }

	/**
	 * Reads the file and gets a byte array of the file.
	 * 
	 * @param pathname
	 * @return byte[]
	 */
	private static byte[] readFileBytes(String pathname) {
		File file = new File(pathname);
		// The buffer is sized from File.length, cast to int; a missing file throws
		// FileNotFoundException, which is logged, and a zero-length array is returned.
		byte[] fileBytes = new byte[(int) file.length()];
		InputStream in = null;
		try {
			try {
				in = new BufferedInputStream(new FileInputStream(file));
				int size = fileBytes.length;
				int readBytes = 0;
				// A read may return fewer bytes than requested, so the offset advances by each
				// positive count until the buffer is full.
				while (readBytes < size) {
					int count = in.read(fileBytes, readBytes, size - readBytes);
					if (count > 0)
						readBytes += count;
				}
			} finally {
				// Closing in finally releases the stream even when a read throws; the outer catch
				// also logs close failures.
				if (in != null) {
					in.close();
				}
			}
		} catch (FileNotFoundException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		} catch (IOException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		}
		return fileBytes;
	}

	/**
	 * Writes the generated hash signature to the encrypted file.
	 */
	public static void generateInitialHashSignature() {
		try {
			byte[] fileBytes = readFileBytes(licensePath);

			// The same decoded charset name is used here, in encryptString, digestToHex, parseXml
			// and the transformer output encoding.
			document = parseXml(new String(fileBytes, Charset.forName(decode('\0', 20, 5).intern())));
			// The first element with this tag name receives the hash attribute.
			Node rootNode = document.getElementsByTagName(decode('\u094c', 25, 9).intern()).item(0);

			Node data = document.getElementsByTagName(decode('\u3302', 42, 7).intern()).item(0);
			// The digest covers only the serialized subtree of the first element with this second
			// tag name.
			String dataString = nodeToString(data);

			String hash = digestToHex(dataString);

			((Element) rootNode).setAttribute(decode('\0', 34, 5).intern(), hash);
			// The document is serialized again, now with the attribute, then encrypted, so the
			// file's plaintext is replaced by ciphertext.
			fileBytes = encryptString(documentToString(document));

			// An IOException from opening or writing is logged and not rethrown.
			OutputStream out = new FileOutputStream(new File(licensePath));
			out.write(fileBytes);
			out.close();
		} catch (IOException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		}
	}

	/***
	 * Encrypts the given text.
	 * 
	 * @param text
	 * @return encrypted bytes
	 */
	private static byte[] encryptString(String text) {
		SecretKeySpec key = new SecretKeySpec(keyBytes, decode('\0', 39, 3).intern());
		// The IV is sixteen zero bytes.
		byte[] iv = new byte[16];
		Arrays.fill(iv, (byte) 0x00);
		byte[] fileBytes = text.getBytes(Charset.forName(decode('\0', 20, 5).intern()));
		// The text is zero-padded to a 16-byte multiple before doFinal.
		fileBytes = padToBlock(fileBytes);
		byte[] encryptedBytes = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			encryptedBytes = cipher.doFinal(fileBytes);
		} catch (InvalidKeyException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		} catch (IllegalBlockSizeException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		} catch (BadPaddingException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			CustomModules.getLogger().log(ILogger.LogLevel.DEBUG, decode('\ueaac', 0, 20).intern(), e.getMessage());
		}
		// Any caught cipher exception leaves this null.
		return encryptedBytes;
	}
	

	/**
	 * Gets the hash value of the given text.
	 * 
	 * @param text
	 * 
	 * @return Hash value of the text
	 */
	private static String digestToHex(String text) {
		String output = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(decode('\u140c', 49, 3).intern());
			digest.update(text.getBytes(Charset.forName(decode('\0', 20, 5).intern())));

			byte[] hashedBytes = digest.digest();
			// Signum 1 makes BigInteger read the bytes as unsigned, so no minus sign appears, but
			// leading zero nibbles are dropped; the loop then prepends a one-character string
			// until the text is 32 characters long, so a digest that starts with byte 0x0A gives
			// 31 characters and one prefix is added.
			output = new BigInteger(1, hashedBytes).toString(16);
			while (output.length() < 32) {
				output = decode('\udb5d', 52, 1).intern() + output;
			}
		} catch (NoSuchAlgorithmException ex) {
			// A digest lookup failure is thrown as NxpNfcLibException, unlike the failures other
			// methods here only log.
			throw new NxpNfcLibException(ex);
		}
		
		return output;
	}

	/**
	 * Parse the XML into DOM
	 * 
	 * @param xmlString
	 * @return Document
	 */
	private static Document parseXml(String xmlString) {
		Document document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Keep external entities out where the parser supports it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Parser does not support these features
		}
		// Entity references are left unexpanded whether or not the two features above were
		// accepted.
		factory.setExpandEntityReferences(false);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource source = new InputSource();
			source.setCharacterStream(new StringReader(xmlString));
			source.setEncoding(decode('\0', 20, 5).intern());
			document = builder.parse(source);
		} catch (ParserConfigurationException e) {
			// The caller receives null on any configuration, syntax or read error.
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		}

		return document;
	}

	/**
	 * Gets the string representation
	 * 
	 * @param node
	 * @return string of the given node
	 */
	private static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			// A transformer with no stylesheet copies the node as it is; the output property sets
			// the declared encoding.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(decode('\0', 53, 8).intern(), decode('\0', 20, 5).intern());
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			// On failure a message is printed to standard output and whatever was written so far,
			// possibly nothing, is returned.
			String throwMsg = decode('\ue754', 61, 34).intern();
			System.out.println(throwMsg);
		}
		return sw.toString();
	}

	/**
	 * 
	 * @param doc
	 * @return string of Document
	 */
	private static String documentToString(Document doc) {
		// This works like nodeToString but on the whole document, including the attribute just
		// set.
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(decode('\0', 53, 8).intern(), decode('\0', 20, 5).intern());
			t.transform(new DOMSource(doc), new StreamResult(sw));
		} catch (TransformerException te) {
			String throwMsg = decode('\ue754', 61, 34).intern();
			System.out.println(throwMsg);
		}
		return sw.toString();
	}

	/**
	 * 
	 * @param input
	 * @return padded data
	 */
	private static byte[] padToBlock(byte[] input) {
		// Null and empty input come back unchanged.
		if (input == null) {
			return input;
		}

		if (input.length == 0) {
			return input;
		}

		// For 20 bytes, 16 - 4 = 12 and 12 % 16 = 12, giving 32 bytes; for 32 bytes, 16 - 0 = 16
		// and 16 % 16 = 0, so no padding is added. The added bytes are zero by Java's array
		// default.
		int pad = 16 - (input.length % 16);
		pad = pad % 16;
		byte[] res = new byte[input.length + pad];
		System.arraycopy(input, 0, res, 0, input.length);

		return res;
	}

	public static void setLicenseAbsoluteFilePath(String path) {
		if (path != null) {
			// With "/data/" the name is appended directly, and with "/data" a separator is
			// inserted first. Each call prepends again to the current licensePath.
			if (path.endsWith(File.separator) || path.endsWith(decode('\0', 164, 1).intern())) {
				licensePath = path + licensePath;
			} else {
				licensePath = path + File.separator + licensePath;
			}
		} else {
			// A null path prints a message and leaves licensePath unchanged.
			System.out.println(decode('\u1340', 95, 69).intern());
		}
	}

	// Decodes a string from the character table at the given offset and length
	private static String decode(char key, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Multiplication binds tighter than XOR, so each stored char is XORed with i * xorKey
			// and with key as longs, and the cast to char keeps the low 16 bits; at i = 0 only key
			// takes effect.
			chars[i] = (char) (encodedChars[offset + i] ^ i * xorKey ^ key);
		}
		return new String(chars);
	}

	static void initEncodedStrings() {
		// This sets the table and key that decode reads, and the static initializer calls it
		// before any decode.
		encodedChars = new char[] {};
		xorKey = -8371031577584922508L;
	}
}
