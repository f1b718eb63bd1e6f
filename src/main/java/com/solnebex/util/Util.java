/*
 * Static helpers used across the app: converting values to and from text with sentinel numbers for
 * missing values, Base64 and MD5 encoding, date and duration formatting, shrinking bitmaps,
 * network queries and merging rows. The sentinel rule ties several methods together.
 * Integer.MIN_VALUE, Long.MIN_VALUE and Double.MIN_VALUE mean unset, and the values one above the
 * integer minimums stand for the n.a. text. toString, toInt and the isSet overloads translate
 * between these numbers, null and n.a. isWifiAvaible reads App.getContext(), and addTextViewColon
 * changes a view.
 */
package com.solnebex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.solnebex.App;
import com.solnebex.entity.ItemRowEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class Util {

	private static final String TAG = Util.class.getSimpleName();


	public static String toString(final BigDecimal val) {
		if (val == null) return null;
		return val.toString();
	}


	public static String toString(final Object o) {
		if (o == null) return null;
		return o.toString();
	}


	public static boolean toBoolean(final Object s) {
		boolean result = false;
		if (s == null) return result;
		String str = (String) s;
		if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("Y") || str.equalsIgnoreCase("I") || str.equalsIgnoreCase("1")) {
			result = true;
		}
		return result;
	}


	public static boolean isSet(final String str) {
		// Here notNullStringEqual always gets two non-null strings, so its null case cannot arise.
		return str != null && str.length() > 0 && !notNullStringEqual("n.a.", str);
	}


	public static boolean isSet(final Object str) {
		// The argument is cast to String, so a non-String argument throws ClassCastException.
		return Util.isSet((String) str);
	}


	public static String base64EncodeString(String s) throws UnsupportedEncodingException {
		byte[] result = s.getBytes("UTF-8");
		// DEFAULT flags wrap the encoded text with line breaks, including one at the end.
		String base64 = Base64.encodeToString(result, Base64.DEFAULT);
		return base64;
	}

	public static String base64DecodeString(String s) throws UnsupportedEncodingException {
		byte[] base64Decoded = Base64.decode(s, Base64.DEFAULT);
		return new String(base64Decoded, "UTF-8");
	}


	public static String createMD5(String input) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// getBytes() uses the platform default charset, so the hash of non-ASCII input depends on
		// that charset.
		md.update(input.getBytes());
		byte byteData[] = md.digest();

		//convert the byte to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. Each
			// byte becomes two lowercase digits, so 0x0a gives 10a and then 0a, and the result is
			// 32 characters long.
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		return  sb.toString();
	}


	/**
	 * Returns true if <code>str1 == str2</code>, or if both have the same length and
	 * <code>str1.startsWith(str2)</code>.
	 *
	 * @param str1 ...
	 * @param str2 ...
	 * @return true if str1 == str2 OR (same length AND str1.startsWith(str2))
	 */
	@Deprecated
	public static boolean notNullStringEqual(final String str1, final String str2) {
		// Two nulls match by reference. Otherwise both strings are dereferenced, so one null with
		// one non-null throws NullPointerException.
		if (str1 == str2) {
			return true;
		}
		if (str1.length() == str2.length()) {
			// anyString == anyString2 -> anyString.equals(anyString2)
			return str1.startsWith(str2);
		}
		return false;
	}


	public static String toString(final double l) {
		// Double.MIN_VALUE and the negative sentinel give null. Any other value goes through
		// String.valueOf, so 2.5 gives 2.5.
		if(l == Double.MIN_VALUE) return null;
		if (l == -9.223372036854776E18) return null;
		if (l == -9.223372036854776E18) return "n.a.";
		return String.valueOf(l);
	}


	public static String toString(final long l) {
		// Long.MIN_VALUE gives null and the value just above it gives n.a., mirroring
		// toString(int).
		if (l == Long.MIN_VALUE) return null;
		if (l == -9223372036854775807L) return "n.a.";
		return String.valueOf(l);
	}


	public static String toString(final int i) {
		// Integer.MIN_VALUE gives null and Integer.MIN_VALUE + 1 gives n.a. This inverts toInt, so
		// toString(toInt of n.a.) returns n.a. again.
		if (i == Integer.MIN_VALUE) return null;
		if (i == -2147483647) return "n.a.";
		return String.valueOf(i);
	}

	public static int toInt(final String str){
		// Null or empty text becomes Integer.MIN_VALUE and n.a. becomes its own sentinel. Any
		// other non-integer text throws NumberFormatException from parseInt.
		if(str == null || str.length() == 0) return Integer.MIN_VALUE;
		if("n.a.".equals(str)) return -2147483647;
		return Integer.parseInt(str);
	}

	public static boolean isWifiAvaible() {
        boolean result = false;
        // Only the active network reported by ConnectivityManager is checked, whatever its
        // transport.
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.isAvailable() && info.isConnectedOrConnecting()) {
                result = true;
            }
        }
        return result;
    }


	/**
	 * The copy is made through Java serialization, so the whole object graph must be Serializable.
	 * Any failure prints the stack trace and returns null instead of throwing.
	 */
	public static Object deepClone(Object object) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object);
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public static String dateTimeFromEpoch(long millis){

		Date date = new Date(millis);
		// Uses the device's default time zone, so the same millis can format differently on other
		// devices.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar months are zero-based, hence the + 1. Index 8 gives 09 and index 9 gives 10,
		// which is why the test is > 8.
		String month = calendar.get(Calendar.MONTH) > 8 ? "" + (calendar.get(Calendar.MONTH) + 1) : "0" + (calendar.get(Calendar.MONTH) + 1);
		String day = calendar.get(Calendar.DAY_OF_MONTH) > 9 ? "" + calendar.get(Calendar.DAY_OF_MONTH) : "0" + calendar.get(Calendar.DAY_OF_MONTH);
		String minutes = calendar.get(Calendar.MINUTE) > 9 ? "" + calendar.get(Calendar.MINUTE) : "0" + calendar.get(Calendar.MINUTE);
		String seconds = calendar.get(Calendar.SECOND) > 9 ? "" + calendar.get(Calendar.SECOND) : "0" + calendar.get(Calendar.SECOND);


		StringBuilder dateTime = new StringBuilder();
		// Month, day, minute and second are zero-padded but the hour is not, so 7:05:03 and
		// 17:05:03 differ in length.
		dateTime.append(calendar.get(Calendar.YEAR))
				.append("-")
				.append(month)
				.append("-")
				.append(day)
				.append(" ")
				.append(calendar.get(Calendar.HOUR_OF_DAY))
				.append(":")
				.append(minutes)
				.append(":")
				.append(seconds);

		return dateTime.toString();
	}


	public static long timeInMillisFromStringDate(String stringDate) throws ParseException {
		// Parses in the default time zone, so the result is local midnight of that day. Text that
		// does not match the pattern throws ParseException.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy.MM.dd");
		java.util.Date date = dateformat.parse(stringDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	public static long timeInMillisFromStringDate(String stringDate, String pattern) throws ParseException {
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException.
		SimpleDateFormat dateformat = new SimpleDateFormat(pattern);
		java.util.Date date = dateformat.parse(stringDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.getTimeInMillis();
	}

	public static boolean isInteger(final String str) {
		try{
			// A null str throws here, and the catch turns that into false.
			String[] parts = str.split("\\.");
			// 5.0 splits into 5 and 0, and toInt(0) is 0, so only 5 is parsed and the result is
			// true. 5.5 fails in parseInt and gives false. 5. splits into one part, so parts[1]
			// throws and the catch returns false.
			if(isSet(str) && str.contains(".") && toInt(parts[1]) == 0){
				Integer.parseInt(parts[0]);
			}else {
				Integer.parseInt(str);
			}
			return true;
		} catch(final Exception e){
			return false;
		}
	}


	public static boolean isInteger(final Double value) {
		// For a Double argument the compiler picks toString(Object), so 5.0 becomes the text 5.0
		// and is accepted. A null becomes null and yields false.
		return Util.isInteger(Util.toString(value));
	}


	public static String millisecondsToMinSeconds( long nTimeInterval)
	{
		// Minutes are not capped at 59. 125000 ms gives 2 min, 5 sec and 3723000 ms gives 62 min,
		// 3 sec.
		String nTime = String.format("%d min, %d sec",
				TimeUnit.MILLISECONDS.toMinutes(nTimeInterval),
				TimeUnit.MILLISECONDS.toSeconds(nTimeInterval) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(nTimeInterval))
		);

		return nTime;
	}

	public static List<String> splitString(String string, int maxLength) {
		// Capacity is length / maxLength rounded up. Length 10 with maxLength 4 gives 3, and the
		// loop yields pieces of 4, 4 and 2. An empty string gives an empty list, and maxLength 0
		// throws ArithmeticException.
		List<String> strings = new ArrayList<>((string.length() + maxLength-1) / maxLength);
		for (int start = 0; start < string.length(); start += maxLength) {
			strings.add(string.substring(start, Math.min(string.length(), start + maxLength)));
		}
		return strings;
	}

	public static Bitmap bitmapConverter(byte[] bytes) {
		Bitmap bitmap = null;
		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
		bitmapFatoryOptions.inPurgeable = true;
		bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapFatoryOptions);
		// Scales to exactly 50 by 50 with filtering, ignoring aspect ratio. Bytes that
		// BitmapFactory cannot decode leave bitmap null before this call.
		Bitmap resized = Bitmap.createScaledBitmap(bitmap , 50, 50, true);

		return resized;
	}

	public static byte[] resizeImage(byte[] bitmap) {
		Bitmap decodedByte = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
		Bitmap resized = Bitmap.createScaledBitmap(decodedByte , 50, 50, true);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		resized.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bArray = stream.toByteArray();

		return bArray;
	}

	/**
	 * This is an instance method, so callers need a Util object. It parses the text between the
	 * first and second @. a@12 gives 12, no @ or nothing after it gives Integer.MIN_VALUE, and
	 * non-numeric text there throws NumberFormatException.
	 */
	public int getIdFromTag(Object tag){
		int result = Integer.MIN_VALUE;
		String[] arr = String.valueOf(tag).split("@");
		if(arr != null && (arr.length > 1)){
			result = Util.toInt(arr[1]);
		}
		return result;
	}

	public static String getIpAddress() {
		try {

			// Returns the first non-loopback IPv4 address in interface enumeration order and logs
			// every address it sees. No match, or a SocketException, yields an empty string.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					Log.d(TAG,"ip1--:" + inetAddress);
					Log.d(TAG,"ip2--:" + inetAddress.getHostAddress());
					// for getting IPV4 format
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {

						String ipAddress = inetAddress.getHostAddress().toString();
						Log.d(TAG,"ip---::" + ipAddress);
						return ipAddress;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("TAG", ex.toString());
		}
		return "";
	}


	public static String cardNumberFormatter(long cardNumber){
		// A dash goes before the 5th, 9th and 13th characters. 1234567890123456 gives
		// 1234-5678-9012-3456, and shorter numbers get fewer dashes.
		StringBuilder stringBuilder = new StringBuilder(Util.toString(cardNumber));
		StringBuilder stringBuilderFinal = new StringBuilder();
		for(int i = 0; i < stringBuilder.length(); i++){
			if(i == 4 || i == 8 || i == 12){
				stringBuilderFinal.append("-");
			}
			stringBuilderFinal.append(stringBuilder.charAt(i));
		}

		return stringBuilderFinal.toString();
	}

	public static String bytesToGarconSerial(byte[] value) {
		StringBuilder stringBuilder = new StringBuilder();
		char[] hexChars = new char[value.length * 2];
		for ( int j = 0; j < value.length; j++) {
			// Each byte is appended as its unsigned decimal value with no separator or padding, so
			// bytes 0x01 and 0xFF give 1255.
			int v = (int) value[j] & 0xFF;
			stringBuilder.append(v);
		}
		return stringBuilder.toString();
	}

	public static void copyStream(InputStream is, OutputStream os) {
		try {
			byte[] bytes = new byte[1024];
			int count;
			// Read or write errors are rethrown unchecked, so a partial copy is not reported as
			// success. Neither stream is closed here.
			while ((count = is.read(bytes, 0, 1024)) != -1) {
				os.write(bytes, 0, count);
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "copyStream failed", ex);
			throw new RuntimeException(ex);
		}
	}

	public static void addTextViewColon(TextView textView) {
		// Appends every time, so calling it twice gives two colons.
		textView.setText(textView.getText() + ":");
	}


	public static boolean isNumeric(String strNum) {
		if (strNum == null) {
			return false;
		}
		try {
			// Double.parseDouble also accepts forms such as 1e3, NaN, Infinity and surrounding
			// whitespace, so these count as numeric.
			double d = Double.parseDouble(strNum);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}


	public static List<ItemRowEntity> cumulateListItems(List<ItemRowEntity> listToModify) {
		List<ItemRowEntity> cumulatedList = new ArrayList<>();
		// indexOf uses ItemRowEntity.equals to decide which rows merge. The first row of each
		// group is deep-cloned and later matches add their quantity to that clone, so the input
		// rows are not modified. Equal rows with quantities 2 and 3 give one row of 5, kept in
		// first-seen order.
		for (ItemRowEntity entity : listToModify) {
			int index = cumulatedList.indexOf(entity);
			if (index != -1) {
				int qty = cumulatedList.get(index).getQuantity();
				cumulatedList.get(index).setQuantity(qty + entity.getQuantity());
			}
			else cumulatedList.add((ItemRowEntity) deepClone(entity));
		}
		return cumulatedList;
	}


	public static String convertStringToHex(String str) {

		char[] chars = str.toCharArray();

		StringBuffer hex = new StringBuffer();
		for (char aChar : chars) {
			// Hex digits are not padded, so AB gives 4142 while a newline gives just a.
			hex.append(Integer.toHexString(aChar));
		}
		return hex.toString();
	}


	public static boolean isSet(Double d) {
		// The boxed overloads treat null as unset and otherwise use the primitive sentinel checks
		// below.
		return d != null && isSet(d.doubleValue());
	}
	public static boolean isSet(Integer i) {
		return i != null && isSet(i.intValue());
	}
	public static boolean isSet(Long l) {
		return l != null && isSet(l.longValue());
	}
	public static boolean isSet(Vector v) {
		return v != null && v.size() > 0;
	}
	public static boolean isSet(double l) {
		if(l == -9.223372036854776E18 || l == Double.MIN_VALUE) return false;
		return true;
	}
	public static boolean isSet(long l) {
		if(l == -9223372036854775807L || l == Long.MIN_VALUE) return false;
		return true;
	}
	public static boolean isSet(int i) {
		// Both the unset and the n.a. sentinels count as not set, matching toString(int) and
		// toInt.
		if (i == -2147483647 || i == Integer.MIN_VALUE) return false;
		return true;
	}

}
