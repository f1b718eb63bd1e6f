/*
 * Lazily created singleton that starts a background pass over stored SQL records read from App's
 * DAO. A volatile running flag is checked by send before starting another pass and cleared when a
 * pass ends. For each non-null record whose id and SQL are set, the loop waits 60000 ms.
 */
package com.solnebex.network;

import com.solnebex.App;
import com.solnebex.entity.SqlStore;
import com.solnebex.util.Util;

import java.util.List;

public class SendSqlHelper {

	private final String TAG = SendSqlHelper.class.getCanonicalName();
	private static SendSqlHelper mInstance;
	private volatile boolean mRunning;

	private SendSqlHelper() {
	}

	public static SendSqlHelper getInstance() {
		if (mInstance == null) {
			mInstance = new SendSqlHelper();
		}
		return mInstance;
	}

	public void send() {
		// Setting the flag before the thread starts makes a repeat call that arrives before run
		// begins return without starting another pass.
		if (!mRunning) {
			mRunning = true;
			try {
				Runnable runnable = new Runnable() {

					@Override
					public void run() {
						try {
							mRunning = true;
							List<SqlStore> sqlList = App.getDao().getJsonSqlStoreData();
							for (SqlStore sqlStore : sqlList) {
								if (sqlStore != null) {
									if (Util.isSet(sqlStore.getId()) && Util.isSet(sqlStore.getSql())) {
										Thread.sleep(60000);
									}
								}
							}
						} catch (Exception e) {
							App.crashlyticsLog(TAG, "send", e);
						} finally {
							// Cleared in finally so a finished or failed pass lets the next send
							// call start a new one.
							mRunning = false;
						}
					}
				};

				Thread myThread = new Thread(runnable);
				myThread.start();
			} catch (Exception e) {
				App.crashlyticsLog(TAG, "send", e);
				// Reset here because run never executes if creating or starting the thread throws.
				mRunning = false;
			}
		}
	}
}
