/*
 * Builds POST requests for a remote server and returns its JSON reply. Each request method
 * collects name/value pairs: a tag naming the server function, its own fields, a millisecond
 * timestamp, an MD5 hash over selected fields plus that timestamp and a fixed suffix, and the
 * device id from App. Parameter names and tag values come from the two enums, whose toString gives
 * the wire string. The list goes to NetworkHelper.sendPostRequest, and IO, JSON and hashing
 * exceptions propagate to the caller.
 */
package com.solnebex.network;

import com.solnebex.App;
import com.solnebex.entity.SqlStore;
import com.solnebex.util.NameValuePair;
import com.solnebex.util.Util;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

	/**
	 * Server function names sent as the tag parameter; toString returns the wire string rather
	 * than the constant name, so GET_MAX_ID becomes "get_max" and STAND_ID becomes "stand".
	 */
	public enum FUNCTION_TYPE {
		SEND_LOCALHOST_SQL("send_localhost_sql"),
		SEND_SQL("send_sql"),
		GET_SQL("get_sql"),
		GET_IP("get_ip"),
		VALIDATE_DB("validate_db"),
		CLIENT_LOGIN("client_login"),
		CLIENT_INIT("client_init"),
		CLIENT_INIT_AND_CLEAR("client_init_and_clear"),
		GET_MAX_ID("get_max"),
		STAND_ID("stand"),
		DAY_CLOSING("day_closing"),
		VALIDATE_DEVICE_NAME("validate_device_name");

		private String name;

		private FUNCTION_TYPE(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Keys for the POST parameters; toString gives the lowercase key, e.g. CLIENT_NAME yields
	 * "client_name". STAND_ID here is "stand_id", unlike the same-named function constant.
	 */
	public enum JSON_TAGS {
		TAG("tag"),
		SQL("sql"),
		RE_SQL("re_sql"),
		SUCCESS("success"),
		HASH("hash"),
		STAMP("stamp"),
		CLIENT_NAME("client_name"),
		CLIENT_PASSWORD("client_password"),
		TABLE_NAME("table_name"),
		MAX("max"),
		STAND_ID("stand_id"),
		SQL_ID("sql_id"),
		DEVICE_ID("device_id"),
		MSG("msg"),
		DEVICE_NAME("device_name"),
		APP_VERSION("app_version");

		private String name;

		private JSON_TAGS(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Posts one stored SQL statement with its id and table name. The stamp is read once and reused
	 * for both the hash input and the stamp pair, so the two always agree within one request.
	 */
	public JSONObject sendSql(SqlStore sqlStore, String url) throws IOException, JSONException, NoSuchAlgorithmException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.SEND_SQL.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.SQL.toString(), sqlStore.getSql()));
		// Hash input is the SQL, then the stamp, then the fixed suffix; for SQL "X" at stamp 12345
		// the digest is taken over "X12345" followed by the suffix. Reordering these parts changes
		// the digest.
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(sqlStore.getSql() + stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		// Concatenating with "" turns the numeric id into its decimal string.
		postParameters.add(new NameValuePair(JSON_TAGS.SQL_ID.toString(), sqlStore.getId() + ""));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		postParameters.add(new NameValuePair(JSON_TAGS.TABLE_NAME.toString(), sqlStore.getTableName()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * Sends no payload fields, so only the stamp and suffix are hashed.
	 */
	public JSONObject getSql(String url) throws IOException, JSONException, NoSuchAlgorithmException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.GET_SQL.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * The customer name is both sent and included in the hash, ahead of the stamp.
	 */
	public JSONObject validateDb(String customerName, String url) throws IOException, JSONException, NoSuchAlgorithmException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.VALIDATE_DB.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.CLIENT_NAME.toString(), customerName));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(customerName + stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * The password is sent only as its MD5 digest; the request hash covers the customer name and
	 * stamp but not the password.
	 */
	public JSONObject clientLogin(String url, String customerName, String customerPassword) throws NoSuchAlgorithmException, IOException, JSONException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.CLIENT_LOGIN.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.CLIENT_NAME.toString(), customerName));
		postParameters.add(new NameValuePair(JSON_TAGS.CLIENT_PASSWORD.toString(), Util.createMD5(customerPassword)));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(customerName + stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * The only request here that also sends the app version from App.getVersion.
	 */
	public JSONObject clientInit(String url) throws NoSuchAlgorithmException, IOException, JSONException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.CLIENT_INIT.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		postParameters.add(new NameValuePair(JSON_TAGS.APP_VERSION.toString(), App.getVersion()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * The table name is sent in clear but is not part of the hash, which covers only the stamp.
	 */
	public JSONObject getMaxId(String url, String tableName) throws NoSuchAlgorithmException, IOException, JSONException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.GET_MAX_ID.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.TABLE_NAME.toString(), tableName));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * Tag uses FUNCTION_TYPE.STAND_ID ("stand") while the key uses JSON_TAGS.STAND_ID
	 * ("stand_id"); the int is converted with Util.toString and is not hashed.
	 */
	public JSONObject sendStandId(String url, int standId) throws NoSuchAlgorithmException, IOException, JSONException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.STAND_ID.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.STAND_ID.toString(), Util.toString(standId)));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}

	/**
	 * The device name travels as its own parameter and, like most payload fields here, is left out
	 * of the hash.
	 */
	public JSONObject validateDeviceName(String url, String deviceName) throws NoSuchAlgorithmException, IOException, JSONException {
		String stamp = System.currentTimeMillis() + "";
		List<NameValuePair> postParameters = new ArrayList<>();
		postParameters.add(new NameValuePair(JSON_TAGS.TAG.toString(), FUNCTION_TYPE.VALIDATE_DEVICE_NAME.toString()));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_NAME.toString(), deviceName));
		postParameters.add(new NameValuePair(JSON_TAGS.HASH.toString(), Util.createMD5(stamp + "HASH_SALT_PLACEHOLDER")));
		postParameters.add(new NameValuePair(JSON_TAGS.STAMP.toString(), stamp));
		postParameters.add(new NameValuePair(JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2()));
		return NetworkHelper.sendPostRequest(url, postParameters);
	}
}
