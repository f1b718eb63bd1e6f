/*
 * Runs the app's background sync for the local SQLite store on timer threads. It pushes pending
 * SQL rows and log rows to a per-client server, pulls remote SQL and applies it locally, relays
 * SQL to the devices from App.getTargetDevicesId() over sockets, and downloads missing item and
 * category images. onStartCommand starts all the timers. Each task first checks Wi-Fi and the
 * online flag; if either is off, or a request fails, it calls handleNetworkError. After more than
 * ten counted failures that method stops every timer and starts a tester, which restarts them once
 * connectivity returns.
 */
package com.solnebex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.solnebex.App;
import com.solnebex.db.SolneBexSqlDAO;
import com.solnebex.entity.SqlStore;
import com.solnebex.network.ApiHelper;
import com.solnebex.network.NetworkHelper;
import com.solnebex.network.SimpleSocketClient;
import com.solnebex.util.Const;
import com.solnebex.util.ImageHandler;
import com.solnebex.util.Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public  class SyncService extends Service {
	private static final String imageExtension = ".png";
	private static final String TAG_SEND = "SYNC_SEND";
	private static final String TAG_SEND_LOCALHOST = "SYNC_SEND_LOCALHOST";
	/**
	 * Each timer task serialises its runs with synchronized on one of these string literals. Its
	 * wait calls on the same object pause between requests and release the monitor meanwhile.
	 */
	private final String LOCK_SEND = "lockSend";
	private final String LOCK_SEND_LOG = "lockSendLog";
	private final String LOCK_GET = "lockGet";
	private final String LOCK_NETWORK_TEST = "lockNetworkTest";
	private String LOCK_NETWORK_ERROR = "lockNetworkError";

	/**
	 * Handed out by onBind; gives in-process clients direct access to this service instance.
	 */
	private final IBinder mBinder = new JsonSqlStoreBinder();
	protected SolneBexSqlDAO dao;	
	/**
	 * Static, so the count of network failures survives across service instances for the life of
	 * the process, and each instance adds to the same count.
	 */
	private static int mNetworkErrorCounter;
	private String ip;
	private String mClientName;
	/**
	 * Running flags for the timers. The start methods check them so a second start call does not
	 * schedule a duplicate timer, and the stop methods clear them.
	 */
	private boolean sendSqlRunning, getSqlRunning, networkTesterRunning,
			localhostSendSqlRunning,imageUpdateRunning,sendLogSqlRunning;
	private  Timer sendSqlTimer, getSqlTimer, 
			networkTesterTimer, localhostSendSqlTimer,imageUpdateTimer,validateDbTimer,sendLogSqlTimer;
	
	/**
	 * Always true, so startAllServices and stopAllServices always include the image update timer.
	 */
	public boolean isTabletScreen ()
	{
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// From Android 8 on, the service creates a notification channel and promotes itself to the
		// foreground with a blank notification. The channel id and name depend on App.isShopAir().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID;
			String channelName;
			if (App.isShopAir()) {
				NOTIFICATION_CHANNEL_ID = "sa_sync_service_id";
				channelName = "ShopAir";
			} else {
				NOTIFICATION_CHANNEL_ID = "wt_sync_service_id";
				channelName = "Solnebex";
			}
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setContentTitle("")
					.setContentText("").build();
			startForeground(1, notification);
		}

		Log.d(TAG, "Service creating");
		// These values are read once, when the service is created. The localhost task compares
		// target ids against ip, and the image URLs use mClientName, so later changes in App are
		// not seen here. getDbURL reads the client name again on every call.
		dao = App.getDao();
		ip = Util.getIpAddress();
		mClientName = App.getClientName();
	}

	private static final String TAG = "SyncService";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			if (intent != null) {
				intent.getExtras();
			}
			startAllServices();

		} catch (Exception ex) {
			handleException(ex, TAG + " - onStart");
		}
		return startId;
	}

	@Override 
	public void onDestroy() {
		super.onDestroy();
		writeLog(TAG + " - onDestroy");
		// Every periodic timer is cancelled, including the network tester, so no task runs after
		// the service is gone.
		stopAllServices();
		stopNetworkTester();
	}

	/**
	 * Schedules the upload, log upload, localhost relay, download and image timers, marks sync as
	 * started in App, and then cancels the network tester. NetworkTestTask calls this once
	 * connectivity is back.
	 */
	private void startAllServices() {
		Log.d(TAG, "startAllServices");
		startLocalhostSendSql();
		startSendSql();
		startSendLogSql();
		startGetSql();
		if (isTabletScreen ())
			startImageUpdate();
		writeLog(TAG + " - startAllServices");
		App.setSyncServiceStarted(true);
		stopNetworkTester();
	}
	
	/**
	 * Cancels the same timers that startAllServices schedules and clears their flags, but leaves
	 * the network tester alone. handleNetworkError relies on this when it swaps the sync timers
	 * for the tester.
	 */
	private void stopAllServices() {
		try {
			Log.d(TAG, "stopAllServices");
			stopLocalhostSendSql();
			stopSendSql();
			stopSendLogSql();
			stopGetSql();
			if (isTabletScreen ())
				stopImageUpdate();
			App.setSyncServiceStarted(false);
			writeLog(TAG + " - stopAllServices");
		} catch (Exception ex) {
			handleException(ex, TAG + " - stopAllServices");
		}
	}

	private synchronized void processSendList(List<SqlStore> list) {
		for (SqlStore store : list) {
			if (store != null && Util.isSet(store.getId()) && Util.isSet(store.getSql())) {
				ApiHelper jsonFunction = new ApiHelper();
				JSONObject json = null;
				try {
					store.setSql(Util.base64EncodeString(store.getSql()));
					json = jsonFunction.sendSql(store, getDbURL());

					if (json != null) {
						if ((Integer) json.get("success") == 1) {
							dao.undirtyJsonSqlStore(store.getId());
							LOCK_SEND_LOG.wait(333);
						} else {
							throw new JSONException(json.toString());
						}
					} else
						throw new JSONException("response json is null");
				} catch (UnknownHostException ex) {
					handleException(ex, TAG + " - " + store.getSql() + " - sendlog");
					handleNetworkError();
					break;
				} catch (IOException ex) {
					handleException(ex, TAG + " - " + store.getSql() + "- sendlog");
					handleNetworkError();
					break;
				} catch (JSONException ex) {
					handleException(ex, TAG + " - " + store.getSql() + "- sendlog");
				} catch (NoSuchAlgorithmException ex) {
					handleException(ex, TAG + "- " + store.getSql() + " - sendlog");
					break;
				} catch (Exception ex) {
					handleException(ex, TAG + "- " + store.getSql() + " - sendlog");
					break;
				}
			}
		}
	}

	/**
	 * Records the current wall-clock time in milliseconds as the last successful pull. GetSqlTask
	 * calls it only when the fetch did not throw.
	 */
	private void storeLastSyncDate() {
		App.setLastSyncTime(System.currentTimeMillis());
	}

	/**
	 * Counts a failure only while App reports online mode. With the counter starting at 0, the
	 * 11th counted call pushes it to 11, which is above 10. That call resets it to 0, stops all
	 * sync timers and starts the tester, which polls every 30 s.
	 */
	private synchronized void handleNetworkError() {
		if (App.isWorkingOnline()) {
			synchronized (LOCK_NETWORK_ERROR) {
				mNetworkErrorCounter++;
				if (mNetworkErrorCounter > 10) {
					mNetworkErrorCounter = 0;
					writeLog(TAG + " - handleNetworkError");
					stopAllServices();
					startNetworkTester();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * Binder returned by onBind; getService exposes the running instance to a bound caller in the
	 * same process.
	 */
	public class JsonSqlStoreBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}

	/**
	 * Keeps two runs of the localhost relay from overlapping; lock() is taken before the try so
	 * that the finally block only unlocks a lock that was actually acquired.
	 */
	private ReentrantLock localhostSendLock = new ReentrantLock();

	// Tasks
	private class LocalhostSendSqlTask extends TimerTask {

		@Override
		public void run() {
			localhostSendLock.lock();
			Log.d(TAG, "localhostsend started");
			String encryptedSql = "";
			try {
				if (NetworkHelper.isWifiAvaible()) {
					// Each entry is used both as the key for that target's pending rows in the DAO
					// and as the socket host. The entry equal to this device's own IP is skipped
					// so the device never sends to itself.
					for (String targetDeviceId : App.getTargetDevicesId()) {
						Log.d("SOCKET IP", targetDeviceId);
						if (!targetDeviceId.equals(ip)) {
							try {
								List<SqlStore> list = dao.getLocalhostSqlStoreData(targetDeviceId);
								if (list != null && list.size() > 0) {
									for (SqlStore store : list) {
										if (store != null && Util.isSet(store.getId()) && Util.isSet(store.getSql())) {
											// A fresh millisecond stamp goes into the payload and
											// into the MD5 hash input. The hash covers the Base64
											// SQL plus the stamp plus a fixed suffix.
											String stamp = "" + System.currentTimeMillis();
											Log.d(TAG_SEND_LOCALHOST, store.getSql());
											encryptedSql = Util.base64EncodeString(store.getSql());
											JSONObject json = new JSONObject();
											json.put(ApiHelper.JSON_TAGS.TAG.toString(), ApiHelper.FUNCTION_TYPE.SEND_LOCALHOST_SQL);
											json.put(ApiHelper.JSON_TAGS.SQL.toString(), encryptedSql);
											json.put(ApiHelper.JSON_TAGS.SQL_ID.toString(), store.getId());
											json.put(ApiHelper.JSON_TAGS.DEVICE_ID.toString(), App.getDeviceId_2());
											json.put(ApiHelper.JSON_TAGS.TABLE_NAME.toString(), store.getTableName());
											json.put(ApiHelper.JSON_TAGS.STAMP.toString(), stamp);
											json.put(ApiHelper.JSON_TAGS.HASH.toString(), Util.createMD5(encryptedSql + stamp + "HASH_SALT_PLACEHOLDER"));
											// The payload is handed to a new SimpleSocketClient
											// for that target. insertSqlStoreDirty is then called
											// with the row id and the target, so delivery is
											// tracked per row and per target.
											new SimpleSocketClient(targetDeviceId, json.toString());

											dao.insertSqlStoreDirty(store.getId(), targetDeviceId);
										}
									}
								}
							} catch (Exception ex) {
								// Catching here, inside the target loop, means a failure on one
								// target skips only its remaining rows, and the next target is
								// still tried. encryptedSql is declared outside the loop so the
								// log carries the last encoded SQL.
								handleException(ex, TAG + " - " + encryptedSql + "- LocalhostSendSqlTask");
							}
						} // VEGE EGYES IP
					} // VEGE ITERATOR
				} else {
					// No Wi-Fi counts as a network failure toward the limit of ten, as in the
					// other tasks.
					handleNetworkError();
				}
			} catch (Exception ex) {
				handleException(ex, TAG + " - LocalhostSendSqlTask");
			} finally {
				localhostSendLock.unlock();
			}
			Log.d(TAG, "localhostsend finished");
		}
	}

	/**
	 * Pushes locally queued SQL rows to the server every 15 s. Its fields are reused across runs
	 * of the one scheduled instance, and only that timer's thread touches them.
	 */
	private class SendSqlTask extends TimerTask {
		ApiHelper jsonFunction = null;
		JSONObject json = null;
		List<SqlStore> list = null;

		@Override
		public void run() {
			synchronized (LOCK_SEND) {
				Log.d(TAG, "sendsql started");
				if (NetworkHelper.isWifiAvaible() && App.isWorkingOnline()) {
					try {
						// Rows come from getJsonSqlStoreData. A row is sent only if it is non-null
						// and has both an id and SQL, and it is undirtied only when the reply has
						// success equal to 1.
						list = dao.getJsonSqlStoreData();
						for (SqlStore store : list) {
							if (store != null && Util.isSet(store.getId()) && Util.isSet(store.getSql())) {
								jsonFunction = new ApiHelper();
								try {
									// The in-memory row's SQL is replaced by its Base64 form
									// before sending, so the SQL in the log messages below is the
									// encoded text.
									store.setSql(Util.base64EncodeString(store.getSql()));
									json = jsonFunction.sendSql(store, getDbURL());
									
									if (json != null) {
										// The cast expects success to be an Integer; any other
										// type throws ClassCastException, which lands in the
										// generic catch and ends this run.
										if ((Integer) json.get("success") == 1) {
											dao.undirtyJsonSqlStore(store.getId());
											// pause between requests, releasing the lock meanwhile
											LOCK_SEND.wait(333);
										} else {
											throw new JSONException(json.toString());
										}
									} else
										throw new JSONException("response json is null");
								} catch (UnknownHostException ex) {
									// UnknownHostException is a subclass of IOException, so it has
									// to be caught first to compile. Both cases count a network
									// failure and break out, leaving the remaining rows for the
									// next run.
									handleException(ex, TAG + " - " + store.getSql() + " - sendsql");
									handleNetworkError();
									break;
								} catch (IOException ex) {
									handleException(ex, TAG + " - " + store.getSql() + "- sendsql");
									handleNetworkError();
									break;
								} catch (JSONException ex) {
									// A reply such as {"success":0}, or a null reply, is only
									// logged. That row is not undirtied, and the loop goes on to
									// the next row.
									handleException(ex, TAG + " - " + store.getSql() + "- sendsql");
								} catch (NoSuchAlgorithmException ex) {
									handleException(ex, TAG + "- " + store.getSql() + " - sendsql");
									break;
								} catch (Exception ex) {
									handleException(ex, TAG + "- " + store.getSql() + " - sendsql");
									break;
								}
							}
						}
					} catch (Exception ex) {
						handleException(ex, TAG + "-  sendSql");
					}
				} else {
					handleNetworkError();
				}

				Log.d(TAG, "sendsql finished");
			}
		}
	}
	
	/**
	 * Same flow as SendSqlTask, but for the rows getLogFromJsonSqlStore returns; it runs every 10
	 * minutes and holds its own lock.
	 */
	private class SendLogSqlTask extends TimerTask {
		ApiHelper jsonFunction = null;
		JSONObject json = null;
		List<SqlStore> list = null;

		@Override
		public void run() {
			synchronized (LOCK_SEND_LOG) {
				Log.d(TAG, "sendlog started");
				if (NetworkHelper.isWifiAvaible() && App.isWorkingOnline()) {
					try {
						list = dao.getLogFromJsonSqlStore();
						for (SqlStore store : list) {
							if (store != null && Util.isSet(store.getId()) && Util.isSet(store.getSql())) {
								jsonFunction = new ApiHelper();
								try {
									store.setSql(Util.base64EncodeString(store.getSql()));
									json = jsonFunction.sendSql(store, getDbURL());
									
									if (json != null) {
										if ((Integer) json.get("success") == 1) {
											dao.undirtyJsonSqlStore(store.getId());
											LOCK_SEND_LOG.wait(333);
										} else {
											throw new JSONException(json.toString());
										}
									} else
										throw new JSONException("response json is null");
								} catch (UnknownHostException ex) {
									handleException(ex, TAG + " - " + store.getSql() + " - sendlog");
									handleNetworkError();
									break;
								} catch (IOException ex) {
									handleException(ex, TAG + " - " + store.getSql() + "- sendlog");
									handleNetworkError();
									break;
								} catch (JSONException ex) {
									handleException(ex, TAG + " - " + store.getSql() + "- sendlog");
								} catch (NoSuchAlgorithmException ex) {
									handleException(ex, TAG + "- " + store.getSql() + " - sendlog");
									break;
								} catch (Exception ex) {
									handleException(ex, TAG + "- " + store.getSql() + " - sendlog");
									break;
								}
							}
						}
					} catch (Exception ex) {
						handleException(ex, TAG + "-  sendSql");
					}
				} else {
					handleNetworkError();
				}

				Log.d(TAG, "sendlog finished");
			}
		}
	}
	
	/**
	 * The constructor writes an INFO row as soon as startNetworkTester creates the task, before
	 * its first run.
	 */
	private class NetworkTestTask extends TimerTask {
		public NetworkTestTask() {
			dao.writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\nNetworkTester running", -2);
		}
		@Override
		public void run() {
			synchronized (LOCK_NETWORK_TEST) {
				try {
					// Once Wi-Fi and the online check both pass, the tester cancels its own timer
					// and restarts every sync timer. The current run still completes, and no later
					// run of the tester follows.
					if (NetworkHelper.isWifiAvaible() && NetworkHelper.isOnline()) {
						stopNetworkTester();
						startAllServices();
						dao.writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\nNetworkTester NOT running", -2);
					}
				} catch (Exception ex) {
					dao.writeLog(Const.LOG_TYPES.EXCEPTION.toString(), TAG + "\nNetworkTester Exception", -2);
				}
			}
		}
	}
	
	private class ValidateDbTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "validateDbTask task doing work");
			ApiHelper jsonFunction = new ApiHelper();
			JSONObject object = null;
			try {
				object = jsonFunction.validateDb("trafik", getDbURL());
				if (object != null)
				{
					int result = Util.toInt(object.getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
					if (result == 0)
					{
						
					}
				}
				Log.d(TAG, "Timer task sql has been sent!");

			} catch (IOException ex) {
				handleException(ex, TAG + " - validateDbTask");
			} catch (JSONException ex) {
				handleException(ex, TAG + " - validateDbTask");
			} catch (NoSuchAlgorithmException ex) {
				handleException(ex, TAG + " - validateDbTask");
			}
		}
	}
	
	
	/**
	 * Runs in the background on the AsyncTask executor; ImageUpdateTask starts a new instance on
	 * each tick that finds Wi-Fi and online mode.
	 */
	private class ImageDownloaderAsyncTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.d(TAG + " imageUpdateSql", "imageUpdateTask task doing work");
				// ITEMS
				List<Integer> list = dao.getImagelessItems(40);
				// Each id is saved as "<id>.png" in the items folder, fetched from the client's
				// data path; all ids of the batch are then passed to massUpdateImageDirtyFlag at
				// once.
				for (Integer id : list) {
					ImageHandler.getInstance().downloadImage("http://v3.sync-server.example/" + mClientName + "/data/", "items", id + imageExtension);
				}
				if (list != null && list.size() > 0)
				{
					dao.massUpdateImageDirtyFlag("items", list);
				}
				Log.d(TAG + " imageUpdateSql", list.size() + " item image(s) has been inserted!");
				
				// CATEGORIES
				List<Integer> list_cat = dao.getImagelessCategories();
				// Same as for items, with the categories folder and no argument to the DAO query.
				for (Integer id : list_cat) {
					ImageHandler.getInstance().downloadImage("http://v3.sync-server.example/" + mClientName + "/data/", "categories", id + imageExtension);
				}
				
				if (list_cat != null && list_cat.size() > 0)
				{
					dao.massUpdateImageDirtyFlag("categories", list_cat);
				}
				Log.d(TAG + " imageUpdateSql", list_cat.size() + "category image(s) has been inserted!");
				// When neither query returns an id, the 3-minute image timer stops itself.
				// GetSqlTask restarts it when pulled SQL touches items or categories.
				if (list.isEmpty() && list_cat.isEmpty())
					stopImageUpdate();
			} catch (Exception ex) {
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Fires every 3 minutes. It only launches the download task and does not wait for it, so a
	 * slow download can overlap the next tick's launch.
	 */
	private class ImageUpdateTask extends TimerTask {
		@Override
		public void run() {
			if (NetworkHelper.isWifiAvaible() && App.isWorkingOnline())
			{
				new ImageDownloaderAsyncTask().execute();
			}
			else
				handleNetworkError();
		}
	}
	
	/**
	 * Pulls remote SQL every 30 s and applies it locally. Its fields are kept between runs, and
	 * json is overwritten by each reply inside the loop.
	 */
	private class GetSqlTask extends TimerTask {
		JSONArray sqlArray, reSqlArray, sqlIdArray, deviceIdArray;
		String sql,reSql;
		JSONObject json;
		ApiHelper jsonFunction;

		@Override
		public void run() {
			synchronized (LOCK_GET) {
				Log.d(TAG, "getsql  started");
				if (NetworkHelper.isWifiAvaible() && App.isWorkingOnline()) {
					Log.d("GETSQL", "Service - start");

					jsonFunction = new ApiHelper();
					try {
						json = jsonFunction.getSql(getDbURL());
						if (json != null) {
							// The reply carries four parallel arrays, SQL, RE_SQL, SQL_ID and
							// DEVICE_ID, that are read by the same index.
							sqlArray = json.getJSONArray(ApiHelper.JSON_TAGS.SQL.toString());
							reSqlArray = json.getJSONArray(ApiHelper.JSON_TAGS.RE_SQL.toString());
							sqlIdArray = json.getJSONArray(ApiHelper.JSON_TAGS.SQL_ID.toString());
							deviceIdArray = json.getJSONArray(ApiHelper.JSON_TAGS.DEVICE_ID.toString());

							// The three equalities together mean all four lengths match; otherwise
							// nothing is applied, yet storeLastSyncDate still runs.
							if (sqlArray.length() == reSqlArray.length() && sqlArray.length() == sqlIdArray.length() && sqlIdArray.length() == deviceIdArray.length()) {
								for (int i = 0; i < sqlArray.length(); i++) {
									sql = Util.base64DecodeString(Util.toString(sqlArray.get(i)));
									reSql = "";
									try {
										String sqlId = Util.toString(sqlIdArray.get(i));
										String deviceId = Util.toString(deviceIdArray.get(i));

										// A statement runs only if validateIncomingSql accepts its
										// id and device id, and it is then recorded with
										// insertIncomingSql; a rejected pair is removed with
										// deleteIncomingSql instead.
										if (dao.validateIncomingSql(sqlId, deviceId)) {
											dao.executeIncomingSql(sql);
											Log.d("GETSQL", "Service - " + sql);
											dao.insertIncomingSql(sqlId, deviceId);
										} else
											dao.deleteIncomingSql(sqlId, deviceId);

										// Whether or not the statement ran, the matching RE_SQL
										// entry is decoded, Base64-encoded again and sent back as
										// a "resql" row.
										reSql = Util.base64DecodeString(Util.toString(reSqlArray.get(i)));
										SqlStore sqlStoreEntity = new SqlStore(Util.base64EncodeString(reSql), "resql");
										json = jsonFunction.sendSql(sqlStoreEntity, getDbURL());

										// Java binds && before ||, so this reads (isSet and
										// "items" and not "order_items") or "categories". For
										// example, "UPDATE items ..." refreshes the caches,
										// "INSERT INTO order_items ..." does not, and any text
										// containing "categories" does.
										if (Util.isSet(sql) && (sql.contains("items") && !sql.contains("order_items")) || (sql.contains("categories"))) {
											if (!imageUpdateRunning)
												startImageUpdate();
											
											App.refreshCategoriesList();
											App.refreshItemsMap();
											App.refreshCategoryPrinterIpMap();
											App.refreshCategoryPrintCountMap();
										}
										if (Util.isSet(sql) && (sql.contains("misc") && sql.contains(ImageHandler.printerHeaderLogo))) {
											ImageHandler.getInstance().downloadImage("http://v3.sync-server.example/" + mClientName + "/data/", "misc", ImageHandler.printerHeaderLogo);
										}
										if (Util.isSet(sql) && sql.contains("desks")) {
											App.refreshDeskPosition();
										}
										// A devices change refreshes the caches only for INSERT
										// statements, with the match done case-insensitively
										// through toUpperCase. The refreshed target list is what
										// LocalhostSendSqlTask iterates over.
										if (Util.isSet(sql) && (sql.contains("devices") && sql.toUpperCase().contains("INSERT INTO"))) {
											App.refreshSqlStoreDirty(sql);
											App.refreshTargetDevices();
										}
										if (Util.isSet(sql) && (sql.contains("printers"))) {
											App.refreshPrintEntity();
											App.refreshPrinterIpNameMap();
											App.refreshCategoryPrinterIpMap();
										}
										if (Util.isSet(sql) && (sql.contains("environment_prop"))) {
											App.refreshPrintEntity();
											App.refreshAutoServiceChargeItemRowEntities();
										}
										// Waits 500 ms between statements and releases LOCK_GET
										// meanwhile.
										LOCK_GET.wait(500);
									} catch (SQLiteConstraintException ex) {
										// A constraint violation skips insertIncomingSql, but the
										// RE_SQL row is still sent back, the same as for an
										// applied statement.
										reSql = Util.base64DecodeString(Util.toString(reSqlArray.get(i)));
										SqlStore sqlStoreEntity2 = new SqlStore(Util.base64EncodeString(reSql), "resql");
										jsonFunction.sendSql(sqlStoreEntity2, getDbURL());
									} catch (SQLiteException ex) {
										// A missing table is ignored without a log; any other
										// SQLite error is logged, and the loop goes on to the next
										// index.
										if (!ex.getMessage().contains("no such table"))
											handleException(ex, TAG + " - getSql\n" + "sql:" + sql);

									} catch (Exception ex) {
										// A constraint violation wrapped as the cause of another
										// exception also gets the RE_SQL row sent back, and it is
										// logged as well.
										if (ex.getCause() instanceof SQLiteConstraintException) {
											reSql = Util.base64DecodeString(Util.toString(reSqlArray.get(i)));
											SqlStore sqlStoreEntity3 = new SqlStore(Util.base64EncodeString(reSql), "resql");
											jsonFunction.sendSql(sqlStoreEntity3, getDbURL());
										}
										handleException(ex, TAG + " - getSql\n" + "sql:" + sql);
									}
								}
							}
						}
						// Reached only when fetching and parsing the reply did not throw, even if
						// the arrays were skipped.
						storeLastSyncDate();
						Log.d("GETSQL", "Service - finished");
					} catch (UnknownHostException ex) {
						handleException(ex, TAG + " - getSql");
						// Unknown host, I/O and unexpected errors count toward the network failure
						// limit; JSON and hashing errors are only logged.
						handleNetworkError();
					} catch (IOException ex) {
						handleException(ex, TAG + " - getSql");
						handleNetworkError();
					} catch (JSONException ex) {
						handleException(ex, TAG + "\n" + "json: " + json + "\n\n" + ex.toString() + "\n" + ex.getMessage() + " - getSql");
					} catch (NoSuchAlgorithmException ex) {
						handleException(ex, TAG + " - getSql");
					} catch (Exception ex) {
						handleException(ex, TAG + " - getSql");
						handleNetworkError();
					}
				} else {
					handleNetworkError();
				}
				Log.d(TAG, "getsql finished");
			}
		}
	}
	
	// Timers
	private void startLocalhostSendSql() {
		// Cancels any earlier timer first, because a cancelled Timer cannot be reused and each new
		// Timer runs its own thread. The first run comes after 600 ms, then one every 10 s.
		if (!localhostSendSqlRunning) {
			stopLocalhostSendSql();
			localhostSendSqlTimer = new Timer("localhostSendSqlTimer");
			localhostSendSqlTimer.schedule(new LocalhostSendSqlTask(), 600, 10000);
			localhostSendSqlRunning = true;
		}
	}

	private void stopLocalhostSendSql() {
		if (localhostSendSqlTimer != null) {
			// cancel stops further runs, and a run already in progress finishes; purge then drops
			// the cancelled tasks from the queue.
			localhostSendSqlTimer.cancel();
			localhostSendSqlTimer.purge();
		}
		localhostSendSqlRunning =false;
	}

	private void startSendSql() {
		if (!sendSqlRunning) {
			stopSendSql();
			sendSqlTimer = new Timer("sendSqlTimer");
			// First run after 600 ms, then one every 15 s.
			sendSqlTimer.schedule(new SendSqlTask(), 600, 15000);
			sendSqlRunning = true;
		}
	}
	
	private void stopSendSql() {
		if (sendSqlTimer != null) {
			sendSqlTimer.cancel();
			sendSqlTimer.purge();
		}
		sendSqlRunning = false;
	}

	private void startSendLogSql() {
		if (!sendLogSqlRunning) {
			stopSendLogSql();
			sendLogSqlTimer = new Timer("sendLogSqlTimer");
			// First run after 900 ms, then one every 600000 ms, that is, every 10 minutes.
			sendLogSqlTimer.schedule(new SendLogSqlTask(), 900, 600000);
			sendLogSqlRunning = true;
		}
	}
	
	private void stopSendLogSql() {
		if (sendLogSqlTimer != null) {
			sendLogSqlTimer.cancel();
			sendLogSqlTimer.purge();
		}
		sendLogSqlRunning = false;
	}
	
	private void startGetSql() {
		if (!getSqlRunning) {
			stopGetSql();
			getSqlTimer = new Timer("getSqlTimer");
			// First run after 300 ms, then one every 30 s.
			getSqlTimer.schedule(new GetSqlTask(), 300, 30000);
			getSqlRunning = true;
		}
	}
	
	private void stopGetSql() {
		if (getSqlTimer != null) {
			getSqlTimer.cancel();
			getSqlTimer.purge();
		}
		getSqlRunning = false;
	}
	
	private void startImageUpdate() {
		if (!imageUpdateRunning) {
			stopImageUpdate();
			imageUpdateTimer = new Timer("imageUpdateTimer");
			// First run after 500 ms, then one every 180000 ms, that is, every 3 minutes.
			imageUpdateTimer.schedule(new ImageUpdateTask(), 500, 180000);
			imageUpdateRunning = true;
		}
	}
	
	private void stopImageUpdate() {
		if (imageUpdateTimer != null) {
			imageUpdateTimer.cancel();
			imageUpdateTimer.purge();
		}
		imageUpdateRunning = false;
	}
	
	private void startValidateDb() {
		stopValidateDb();
		validateDbTimer = new Timer("validateDbTimer");
		validateDbTimer.schedule(new ValidateDbTask(), 100, 60000);
	}
	
	private void stopValidateDb() {
		if (validateDbTimer != null) {
			validateDbTimer.cancel();
			validateDbTimer.purge();
		}
	}
	
	private void startNetworkTester() {
		// The flag keeps repeated calls from handleNetworkError from stacking testers; the first
		// check comes after 300 ms, then one every 30 s.
		if (!networkTesterRunning) {
			stopNetworkTester();
			networkTesterTimer = new Timer("networkTesterTimer");
			networkTesterTimer.schedule(new NetworkTestTask(), 300, 30000);
			networkTesterRunning = true;
		}
	}
	
	private void stopNetworkTester() {
		if (networkTesterTimer != null) {
			networkTesterTimer.cancel();
			networkTesterTimer.purge();
		}
		networkTesterRunning = false;
	}
	
	/**
	 * Writes an INFO row through the DAO, prefixed with the service tag on its own line.
	 */
	private void writeLog(String message) {
		dao.writeLog(Const.LOG_TYPES.INFO.toString(), TAG+"\n" + message, -2);
	}
	
	/**
	 * Sends the error to the App crash log hook and then asks the DAO to handle it in the SQL
	 * store. If that call fails, only a fallback row is written, so logging goes on.
	 */
	private void handleException(Exception ex, String message) {
		String logtype = Const.LOG_TYPES.EXCEPTION.toString();
		App.crashlyticsLog(TAG,message,ex);
		try {
			dao.handleExceptionInSqlStore();
		} catch (Exception e) {
			dao.writeLog(logtype, TAG + "\n handleExceptionInSqlStore", -2);
		}
		
		String m = "";
		// The message is the exception class name, its message and the caller's context, each on
		// its own line; a null exception is labelled "NullPointer".
		if (ex != null) {
			m = ex.getClass().getName() + "\n" + ex.getMessage();
			m += "\n" + message;
		} else {
			m = "NullPointer\n" + message; 
		}
		
		// The log type string serves as the logcat tag, and the same text is stored as an
		// EXCEPTION row.
		Log.d(logtype, m);
		dao.writeLog(logtype, m, -2); 
	}

	/**
	 * Built on each call from the client name App holds at that moment; the upload, log upload and
	 * pull tasks all post to it.
	 */
	private String getDbURL() {
		return "http://v3.sync-server.example/" + App.getClientName() + "/send";
	}
}
