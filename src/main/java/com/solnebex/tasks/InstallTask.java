/*
 * Installs this device for a client against the remote service, working off the UI thread behind a
 * progress dialog. doInBackground runs a fixed sequence: check connectivity, validate the device
 * name, log in, flush pending local SQL, rebuild tables and save credentials, apply init SQL,
 * check the client scheme, and seed next ids per table. It then applies and acknowledges data SQL
 * until the database reports itself initialised, saves the device and downloads images. Every step
 * shares the fields loginSuccess and exceptionMsg: a failing step clears the flag and adds text.
 * onPostExecute either finalises and opens LoginActivity or shows the collected message.
 */
package com.solnebex.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.solnebex.App;
import com.solnebex.R;
import com.solnebex.activities.LoginActivity;
import com.solnebex.entity.ClientEntity;
import com.solnebex.entity.ClientLoginEntity;
import com.solnebex.entity.SqlStore;
import com.solnebex.network.ApiHelper;
import com.solnebex.network.NetworkHelper;
import com.solnebex.util.Const;
import com.solnebex.util.ImageHandler;
import com.solnebex.util.ToastUtils;
import com.solnebex.util.Util;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only params[0] is read. The Void result means the outcome is carried entirely in fields that
 * onPostExecute reads.
 */
public class InstallTask extends AsyncTask<ClientLoginEntity, Integer, Void> {

    private final String TAG = InstallTask.class.getSimpleName();
    /**
     * Used as the monitor in sendSqlStoreData, both for the synchronized block and for the timed
     * wait between sends.
     */
    private final String LOCK_SEND = "lockSend";

    /**
     * Appended to each item or category id to build the image file name; for example, id 7 becomes
     * "7.png".
     */
    protected static final String imageExtension = ".png";

    ProgressDialog progressDialog;
    private Activity mActivity;
    /**
     * Starts true so that a failure in onPreExecute can reach doInBackground. Each later step
     * clears it on failure, and onPostExecute branches on its final value.
     */
    boolean loginSuccess = true;
    /**
     * Both timestamps are reset, in onPreExecute and onPostExecute respectively; their difference
     * is the install duration that gets logged.
     */
    long startTimeMillis = System.currentTimeMillis();
    long endTimeMillis = System.currentTimeMillis();
    /**
     * Collects user-facing error text. Most failure paths append with +=, but the login failure
     * path replaces it.
     */
    String exceptionMsg = "";

    /**
     * Filled only on the success path of doInBackground. onPostExecute null-checks them before
     * clearing the image dirty flags for those ids.
     */
    List<Integer> itemIdList;
    List<Integer> catIdList;

    public InstallTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        try {
            super.onPreExecute();

            startTimeMillis = System.currentTimeMillis();

            App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(), TAG + "\nInstallTask\nlogin STARTED - onPreExecute", -1);

            Resources res = App.getContext().getResources();
            String msg = App.getContext().getString(R.string.installing);
            // The true argument makes the dialog indeterminate. It is dismissed either in
            // onPostExecute or in loginFailed.
            progressDialog = ProgressDialog.show(mActivity, res.getString(R.string.please_wait), msg, true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(10);
        } catch (Exception e) {
            // Clearing the flag here makes doInBackground return at its first check, and
            // onPostExecute then reports exceptionMsg.
            loginSuccess = false;
            exceptionMsg = e.getMessage();
        }
    }

    @Override
    protected Void doInBackground(ClientLoginEntity... params) {

        // The caller must pass at least one entity. This line sits outside the try, so an empty
        // call is not caught here.
        ClientLoginEntity clientLoginEntity = params[0];
        String clientName = clientLoginEntity.getClientName();
        String clientPassword = clientLoginEntity.getClientPassword();
        String deviceName = clientLoginEntity.getDeviceName();

        try {
            // The password goes into the log only as its MD5 digest.
            App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(), TAG
                    + "\nversion: "
                    + App.getVersion()
                    + "\nip: "
                    + Util.getIpAddress()
                    + "\ndeviceName: "
                    + deviceName
                    + "\nclientName: "
                    + clientName
                    + "\nclientPassword: "
                    + Util.createMD5(clientPassword), -1);

            // Stops before any network call if Wi-Fi or Ethernet is not flagged, onPreExecute
            // failed, or NetworkHelper reports offline. exceptionMsg stays as it was.
            if (!App.isWifiAvaible() || !loginSuccess
                    || !NetworkHelper.isOnline()) {
                loginSuccess = false;
                return null;
            }

            ApiHelper apiHelper = new ApiHelper();
            String sendUrl = "http://v3.service-host.example/" + clientName + "/send";
            // Both a null response and a success value other than 1 are treated as the device name
            // being in use, and the message says so whatever the actual cause.
            JSONObject item = apiHelper.validateDeviceName(sendUrl, deviceName);
            if (item != null) {
                String status = ApiHelper.JSON_TAGS.SUCCESS.toString();
                int success = Util.toInt(item.getString(status));
                if (success != 1) {
                    loginSuccess = false;
                }
            } else {
                loginSuccess = false;
            }

            if (!loginSuccess) {
                exceptionMsg
                        += "\n"
                        + App.getContext().getResources()
                        .getString(R.string.device_name_already_in_use);
                return null;
            }

            Log.d(TAG, "Json doInBackground - START");
            App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(),
                    TAG + "\nInstallTask - doInBackground", -1);

            Log.d(TAG, "Json login START");
            try {
                int success = 0;
                // The URL is rebuilt from the entered clientName because App's stored client name,
                // which getDbURL reads, is only set further down after login succeeds.
                sendUrl = "http://v3.service-host.example/" + clientName + "/send";
                JSONObject jsonObject = apiHelper.clientLogin(sendUrl, clientName, clientPassword);
                if (jsonObject != null) {
                    success = Util.toInt(jsonObject.getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
                    if (success == 1) {
                        // Order matters here. The scheme is cleared and sync is stopped, then
                        // pending stored SQL is sent before recreateTables rebuilds the local
                        // schema, and only then are the new credentials stored.
                        App.setClientScheme(null);

                        App.stopSyncService();

                        // This still runs under the previously stored client name. If none is set,
                        // its isSet check sends nothing.
                        sendSqlStoreData();
                        App.getDao().recreateTables();

                        App.getDao().updateEnvProp(ApiHelper.JSON_TAGS.CLIENT_NAME.toString(), clientName);
                        App.setDeviceName(deviceName);
                        Log.d(TAG, "Device name: " + deviceName
                                + " saved");
                        App.setClientName(clientName);
                        App.setClientPassword(clientPassword);
                        App.getDao().saveClient(new ClientEntity(clientName, clientPassword));
                        Log.d(TAG, "Client name: " + clientName
                                + " saved");
                        loginSuccess = true;
                        App.getDao().writeLog(
                                Const.LOG_TYPES.INFO.toString(),
                                TAG + "\nInstallTask - clientLogin success: "
                                        + clientName, -1);
                    } else {
                        // The message is replaced, not appended to. The throw lands in the catch
                        // below, which then sets exceptionMsg to this same message.
                        exceptionMsg = App.getContext().getResources().getString(R.string.login_failed);
                        exceptionMsg += "\n"
                                + App.getContext().getResources()
                                .getString(R.string.login_password_error);
                        loginSuccess = false;
                        throw new Exception(exceptionMsg);
                    }
                }
            } catch (Exception e) {
                // Any exception in the login step, including JSON parsing errors, ends the task
                // here. exceptionMsg becomes the exception's message.
                loginSuccess = false;
                exceptionMsg = e.getMessage();
                App.handleException(TAG, exceptionMsg, e);
                return null;
            }
            Log.d(TAG, "Json login FINISH");

            if (loginSuccess) {

                // sendUrl still holds the URL built from clientName, which now matches what
                // getDbURL returns.
                JSONObject jsonObject = apiHelper.clientInit(sendUrl);

                Log.d(TAG, "Json clientDbInit START");
                if (jsonObject != null) {
                    int success = Util.toInt(jsonObject
                            .getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
                    if (success == 1) {

                        // Each entry is a base64-encoded statement. Entries whose decoded text
                        // fails Util.isSet are skipped.
                        JSONArray jsonArray = jsonObject
                                .getJSONArray(ApiHelper.JSON_TAGS.SQL.toString());
                        int i = 0;
                        for (i = 0; i < jsonArray.length(); i++) {
                            String statement = Util.base64DecodeString(Util
                                    .toString(jsonArray.get(i)));
                            if (Util.isSet(statement)) {
                                Log.d(TAG, "SQL: " + statement);
                                try {
                                    App.getDao().executeIncomingSql(statement);
                                } catch (SQLiteConstraintException ex) {
                                    App.handleException(TAG, "clientDbInit", ex);
                                } catch (SQLiteException ex) {
                                    // Missing-table errors are ignored and other SQLite errors are
                                    // reported; in both cases the next statement still runs. Any
                                    // other exception aborts the whole install through the outer
                                    // catch.
                                    if (!ex.getMessage().contains("no such table")) {
                                        App.handleException(TAG, "clientDbInit", ex);
                                    }
                                } catch (Exception e) {
                                    App.getDao().writeLog(
                                            Const.LOG_TYPES.INFO.toString(),
                                            TAG
                                                    + " - Install Error - doInBackground\n"
                                                    + e.getLocalizedMessage(), -1);
                                    exceptionMsg += App.getContext().getResources().getString(R.string.error_during_initialization);
                                    exceptionMsg += "\ngetSql";

                                    loginSuccess = false;

                                    App.handleException(TAG, exceptionMsg, e);
                                    throw new Exception(exceptionMsg);
                                }
                            }
                        }
                        // Here i equals the array length, so the count includes any entries that
                        // were skipped.
                        Log.d(TAG, "clientDbInit finished with: " + i
                                + " sql installed");
                        App.getDao().writeLog(
                                Const.LOG_TYPES.INFO.toString(),
                                TAG + "\nInstallTask - clientInit success: "
                                        + clientName, -1);
                    } else {
                        exceptionMsg += App.getContext().getResources().getString(R.string.error_during_initialization);
                        exceptionMsg += "\nClientInit";

                        loginSuccess = false;

                        App.handleException(TAG, exceptionMsg, new Exception(exceptionMsg));
                        throw new Exception(exceptionMsg);
                    }
                }

                Log.d(TAG, "Json clientDbInit FINISH");

                // Runs after the init SQL. It throws to the outer catch when the stored scheme
                // does not fit this build.
                validateClientScheme();

                Log.d(TAG, "Json getMax - START");
                // Each enum constant is lowercased before the request, so ORDER_ITEMS becomes
                // order_items. A null response skips that table without error.
                for (TABLE_NAMES_FOR_MAX_ID name : TABLE_NAMES_FOR_MAX_ID
                        .values()) {
                    sendUrl = getDbURL();

                    String tempTableName = name.toString().toLowerCase();

                    JSONObject jsonObjectMax = apiHelper.getMaxId(sendUrl, tempTableName);
                    if (jsonObjectMax != null) {
                        int success = Util.toInt(jsonObjectMax
                                .getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
                        if (success == 1) {
                            String maxNumber = jsonObjectMax
                                    .getString(ApiHelper.JSON_TAGS.MAX.toString());
                            int maxId = 0;
                            // The next local id is the server max plus one, so a max of "41" gives
                            // 42. An unset value or the literal text "null" starts the table at 1.
                            if (Util.isSet(maxNumber) && !maxNumber.equals("null")) {
                                maxId = Util.toInt(maxNumber);
                                maxId += 1;
                            } else {
                                maxId = 1;
                            }
                            App.getDao().setTableMaxId(tempTableName, maxId,
                                    App.getDeviceId_2());
                            Log.d(TAG, "getMax for: "
                                    + tempTableName + " table");
                        } else {
                            exceptionMsg += App.getContext().getResources().getString(R.string.error_during_initialization);
                            exceptionMsg += "\ngetMax - " + tempTableName;

                            loginSuccess = false;

                            App.handleException(TAG, exceptionMsg, new Exception(exceptionMsg));
                            throw new Exception(exceptionMsg);
                        }
                    }
                }
                Log.d(TAG, "Json getMax - FINISH");
                App.getDao().writeLog(
                        Const.LOG_TYPES.INFO.toString(),
                        TAG + "\nInstallTask - getMaxId success", -1);

                // Runs rounds until checkInit reports true or j passes 5. j goes 1 through 6 after
                // each increment, so at most six rounds run.
                int j = 0;
                do {
                    sendUrl = getDbURL();
                    jsonObject = apiHelper.getSql(sendUrl);

                    if (jsonObject != null) {
                        int success = Util.toInt(jsonObject.getString(ApiHelper.JSON_TAGS.SUCCESS.toString()));
                        if (success == 1) {
                            JSONArray jsonArray = jsonObject
                                    .getJSONArray(ApiHelper.JSON_TAGS.SQL.toString());
                            JSONArray resqlArray = jsonObject
                                    .getJSONArray(ApiHelper.JSON_TAGS.RE_SQL.toString());

                            // The SQL and RESQL arrays must pair up index by index. If their
                            // lengths differ, the batch is skipped silently and the loop condition
                            // decides whether to fetch again.
                            if (jsonArray.length() == resqlArray.length()) {
                                int i = 0;

                                for (i = 0; i < jsonArray.length(); i++) {
                                    String sql = Util.base64DecodeString(Util.toString(jsonArray.get(i)));
                                    if (Util.isSet(sql)) {
                                        Log.d("SQL", sql);
                                        try {
                                            App.getDao().executeIncomingSql(sql);

                                            // The paired RESQL is decoded, re-encoded and sent
                                            // only after its statement has applied, so a statement
                                            // that throws is never acknowledged.
                                            String resql = Util.base64DecodeString(Util.toString(resqlArray.get(i)));
                                            Log.d(TAG, "RESQL: " + resql);
                                            // send resql
                                            apiHelper.sendSql(new SqlStore(Util.base64EncodeString(resql), "resql"), getDbURL());
                                        } catch (SQLiteConstraintException ex) {
                                            App.handleException(TAG, "getSql", ex);
                                        } catch (SQLiteException ex) {
                                            // Every SQLite error goes to the crash log, and those
                                            // other than missing-table errors are also passed to
                                            // handleException.
                                            App.crashlyticsLog(TAG, "getSql", ex);
                                            if (!ex.getMessage().contains("no such table")) {
                                                App.handleException(TAG, "getSql", ex);
                                            }
                                        } catch (Exception e) {
                                            exceptionMsg += App.getContext().getResources().getString(R.string.error_during_initialization);
                                            exceptionMsg += "\ngetSql";

                                            loginSuccess = false;

                                            App.crashlyticsLog(TAG, exceptionMsg, e);
                                            throw new Exception(exceptionMsg);
                                        }
                                    }
                                }
                                Log.d(TAG, " getSql finished with: " + i + " sql installed");
                            }
                        } else {
                            // A success value other than 1 ends the install through the outer
                            // catch, with the value included in the message.
                            exceptionMsg += App.getContext().getResources().getString(R.string.error_during_initialization);
                            exceptionMsg += "\ngetSql - success: " + success;

                            loginSuccess = false;

                            App.crashlyticsLog(TAG, exceptionMsg, new Exception(exceptionMsg));
                            throw new Exception(exceptionMsg);
                        }
                    }

                    j++;
                    // checkInit alone sets the outcome, overwriting loginSuccess. If it is still
                    // false after the last round, the device is saved below but images are skipped
                    // and onPostExecute reports failure.
                    loginSuccess = App.getDao().checkInit();
                } while (!loginSuccess && j <= 5);
                Log.d(TAG, "Json getSql - FINISH");

                Log.d(TAG, "saveDevice start");
                // This is saved whether or not checkInit succeeded.
                App.getDao().saveDevice(App.getDeviceId_2(), deviceName,
                        Util.getIpAddress());
                Log.d(TAG, "saveDevice finish");

                Log.d(TAG, "Login success");
                if (loginSuccess) {
                    App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(),
                            TAG + "\nInstallTask - loginSuccess success", -1);

                    // 150 is passed to getImagelessItems unchanged. The returned ids stay in the
                    // fields so onPostExecute can clear their dirty flags.
                    itemIdList = App.getDao().getImagelessItems(150);
                    catIdList = App.getDao().getImagelessCategories();
                    Log.d(TAG, "image update START");
                    // Items and categories share the same data URL and differ only by the type
                    // folder. Any failed download throws from imageUpdate into the outer catch.
                    imageUpdate(itemIdList, "http://v3.service-host.example/" + clientName + "/data/", "items",
                            imageExtension);
                    imageUpdate(catIdList, "http://v3.service-host.example/" + clientName + "/data/", "categories",
                            imageExtension);
                    ImageHandler
                            .getInstance()
                            .downloadImage("http://v3.service-host.example/" + clientName + "/data/",
                                    "misc",
                                    ImageHandler.printerHeaderLogo);
                    Log.d(TAG, "image update FINISH");
                    App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(),
                            TAG + "\nInstallTask - image success", -1);
                }
            }

        } catch (Exception e) {
            loginSuccess = false;
            App.handleException(TAG, "doInBackgroud", e);
            return null;
        }
        return null;
    }

    /**
     * Downloads each id's image under the name id plus extension; an empty list does nothing. The
     * first failure stops the loop, marks the install failed and rethrows with the collected
     * message.
     */
    private void imageUpdate(List<Integer> ids, String dataUrl, String type, String extension) throws Exception {
        try {
            for (Integer id : ids) {
                String filename = id + extension;
                ImageHandler.getInstance().downloadImage(dataUrl, type, filename);
            }
        } catch (Exception e) {
            exceptionMsg += App.getContext().getResources().getString(R.string.error_during_initialization);
            exceptionMsg += "\nimageUpdate-" + type;
            loginSuccess = false;
            throw new Exception(exceptionMsg);
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // Receives only values passed through publishProgress, and reads just values[0].
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // On success, image dirty flags are cleared for the downloaded ids, the printed order
        // number is reset to its default and timing is logged. The app is then refreshed before
        // LoginActivity opens. Any exception on this path falls back to loginFailed.
        if (loginSuccess) {
            try {
                if (itemIdList != null)
                    App.getDao().massUpdateImageDirtyFlag(
                            "items", itemIdList);
                if (catIdList != null)
                    App.getDao().massUpdateImageDirtyFlag(
                            "categories", catIdList);

                App.getDao().setDefaultPrintedOrderNr();
                progressDialog.dismiss();
                endTimeMillis = System.currentTimeMillis();
                // The last sync time is recorded as the moment the install finished.
                App.setLastSyncTime(System.currentTimeMillis());

                App.getDao().writeLog(Const.LOG_TYPES.INFO.toString(),
                        TAG + "\nlogin finished in: "
                                + Util.millisecondsToMinSeconds(endTimeMillis - startTimeMillis), -1);

                App.refreshApp();

                openLoginActivity();
                Toast.makeText(mActivity, App.getContext().getResources().getString(R.string.install_successful),
                        Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
                App.crashlyticsLog(TAG, "doInBackgroud", e);
                loginFailed();
            }
        } else {
            loginFailed();
        }
    }

    private void validateClientScheme() throws Exception {
        // Fails only in two cases: App.isShopAir() is true and the scheme is wt, or it is false
        // and the scheme is sa. Any other scheme, including null, passes because equals(null) is
        // false.
        if ((App.isShopAir() && Const.CLIENT_SCHEME.wt.name().equals(App.getClientScheme()))
                || (!App.isShopAir() && Const.CLIENT_SCHEME.sa.name().equals(App.getClientScheme()))) {
            exceptionMsg += App.getContext().getResources().getString(R.string.client_scheme_error);

            loginSuccess = false;

            throw new Exception(exceptionMsg);
        }
    }

    /**
     * Dismisses the dialog and calls deleteEnvironmentProp, whose table updateEnvProp wrote the
     * client name into. It then shows the unsuccessful-install text. Exceptions here are reported
     * rather than rethrown.
     */
    private void loginFailed() {
        try {
            progressDialog.dismiss();
            App.getDao().deleteEnvironmentProp();

            String msg = App.getContext().getResources()
                    .getString(R.string.install_unsuccessful);

            // The collected detail is appended on a new line only when exceptionMsg passes
            // Util.isSet.
            if (Util.isSet(exceptionMsg)) {
                msg += "\n";
                msg += exceptionMsg;
            }

            handleError(msg);

        } catch (Exception e) {
            App.handleException(TAG, "loginFailed", e);
        }
    }

    /**
     * Sends each stored SQL row that has both an id and SQL text, then marks it clean, pausing up
     * to 333 ms between rows. Host, IO, hashing and unexpected errors break out of the loop. A
     * JSON error lets it continue with the next row.
     */
    private void sendSqlStoreData() {
        synchronized (LOCK_SEND) {
            try {
                List<SqlStore> jsonSqls = App.getDao().getJsonSqlStoreData();
                for (SqlStore sqlStore : jsonSqls) {
                    if (sqlStore != null) {
                        if (Util.isSet(sqlStore.getId())
                                && Util.isSet(sqlStore.getSql())) {
                            ApiHelper apiHelper = new ApiHelper();
                            try {
                                if (Util.isSet(App.getClientName())) {
                                    // The object's SQL is replaced by its base64 form before
                                    // sending, and the row is marked clean only if sendSql returns
                                    // normally.
                                    sqlStore.setSql(Util.base64EncodeString(sqlStore.getSql()));
                                    apiHelper.sendSql(sqlStore, getDbURL());
                                    App.getDao().undirtyJsonSqlStore(sqlStore.getId());
                                    // wait releases the LOCK_SEND monitor during the pause, and a
                                    // notify on the same object would end the pause early.
                                    LOCK_SEND.wait(333);
                                }
                            } catch (UnknownHostException e) {
                                App.handleException(TAG, "sendSqlStoreData", e);
                                break;
                            } catch (IOException e) {
                                App.handleException(TAG, "sendSqlStoreData", e);
                                break;
                            } catch (JSONException e) {
                                // A reply containing "Value Duplicate" still marks the row clean
                                // so it is not sent again.
                                if (e.toString().contains("Value Duplicate")) {
                                    try {
                                        App.getDao().undirtyJsonSqlStore(sqlStore.getId());
                                    } catch (Exception e1) {
                                        App.handleException(TAG, "sendSqlStoreData", e);
                                    }
                                }

                                App.handleException(TAG, "sendSqlStoreData", e);
                            } catch (NoSuchAlgorithmException e) {
                                App.handleException(TAG, "sendSqlStoreData", e);
                                break;
                            } catch (Exception e) {
                                App.handleException(TAG, "sendSqlStoreData", e);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                App.handleException(TAG, "sendSqlStoreData", e1);
            }
        }
    }

    protected void openLoginActivity() {
        Intent intent = new Intent(mActivity, LoginActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * Rebuilt from App's stored client name on every call, so it reflects the new name only after
     * doInBackground has saved it.
     */
    public String getDbURL() {
        return "http://v3.service-host.example/" + App.getClientName() + "/send";
    }

    /**
     * The alert is posted to the activity's UI thread, so this works from any calling thread.
     */
    protected void handleError(final String msg) {
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtils.showAlert(msg);
            }
        });
    }

    /**
     * Tables whose next local id is seeded from the server. The declaration order sets the request
     * order.
     */
    private enum TABLE_NAMES_FOR_MAX_ID {
        ORDERS, ORDER_ITEMS, BILLS, GUESTS, PAYING, STAND, STAND_ITEMS, STORAGE;
    }
}
