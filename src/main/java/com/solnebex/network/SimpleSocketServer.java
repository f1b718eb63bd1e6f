/*
 * Runs a TCP server on port 6010 that accepts peers and reads newline-separated JSON messages,
 * with each connection on its own thread. A message that carries base64 SQL and a hash is checked
 * against an MD5 built from the encoded SQL, the stamp and a shared key. If the hash matches and
 * the DAO accepts the sqlId and deviceId pair, the SQL is executed and cached item or category
 * data is refreshed. The pair is then recorded, and a signed confirmation JSON is built for the
 * sender's host. The constructor starts the listener at once, and closeSocket stops it.
 */
package com.solnebex.network;

import android.util.Log;

import com.solnebex.App;
import com.solnebex.db.CreateTables;
import com.solnebex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

public class SimpleSocketServer {

    public static final String TAG = SimpleSocketServer.class.getSimpleName();
    /**
     * Fixed listening port. A second instance in the same process fails to bind, and its listener
     * thread ends after logging.
     */
    public static final int SERVERPORT = 6010;

    /**
     * Assigned on the listener thread rather than in the constructor, so it stays null until that
     * thread has bound the port.
     */
    private ServerSocket mServerSocket;
    Thread mServerThread = null;


    /**
     * Starts the listener thread immediately, so construction returns before the port is bound.
     */
    public SimpleSocketServer() {
        this.mServerThread = new Thread(new ServerThread());
        this.mServerThread.start();
    }


    /**
     * Interrupts the listener, then closes its server socket. The interrupt alone does not wake a
     * thread blocked in accept, but closing makes accept throw; the loop then sees the interrupt
     * flag and exits. Connection threads that have already started are not stopped here.
     */
    public void closeSocket() {
        try {
            mServerThread.interrupt();
            mServerSocket.close();
        } catch (IOException e) {
            App.handleException(TAG, "closeSocket", e);
        }
    }

    private String getDbURL() {
        return "http://api.example/" + App.getClientName() + "/send";
    }

    /**
     * Listener loop: binds the port once, then hands every accepted socket to a new
     * CommunicationThread on its own thread, so a slow peer does not hold up further accepts.
     */
    class ServerThread implements Runnable {

        public void run() {
            Socket socket = null;
            try {
                mServerSocket = new ServerSocket(SERVERPORT);
            } catch (IOException e) {
                // If the port cannot be bound, the listener ends here and no connection is ever
                // accepted.
                App.crashlyticsLog(TAG, "ServerThread.run()", e);
                return;
            }
            while (!Thread.currentThread().isInterrupted()) {

                try {

                    socket = mServerSocket.accept();

                    CommunicationThread commThread = new CommunicationThread(socket);
                    new Thread(commThread).start();

                } catch (IOException e) {
                    // An accept failure, including the one caused by closeSocket, is logged, and
                    // the loop re-checks the interrupt flag.
                    App.crashlyticsLog(TAG, "ServerThread.while()", e);
                }
            }
        }
    }

    /**
     * Serves one peer connection. It reads one JSON object per line until end of stream, an empty
     * line or the literal text null, then closes the socket.
     */
    class CommunicationThread implements Runnable {

        private Socket clientSocket;

        private BufferedReader input;

        public CommunicationThread(Socket clientSocket) {

            this.clientSocket = clientSocket;

            try {
                // Wraps the socket stream in a line reader that uses the platform default charset.
                // If this fails, input stays null.
                this.input = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
            } catch (IOException e) {
                App.crashlyticsLog(TAG, "CommunicationThread(Socket clientSocket)", e);
            }
        }

        public void run() {
            // Shared key appended before hashing, both when verifying incoming SQL and when
            // signing the confirmation.
            String secretKey = "HASH_SALT_PLACEHOLDER";

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Blocks until a full line arrives; readLine returns null once the peer has
                    // closed its output.
                    String jsonData = input.readLine();

                    // A null, empty or literal null line ends the conversation and falls through
                    // to closing the socket.
                    if (jsonData != null && jsonData.length() != 0 && !jsonData.equals("null")) {
                        JSONObject socketObj = null;

                        // A malformed line throws JSONException, which the generic catch logs
                        // before the next line is read.
                        socketObj = new JSONObject(jsonData);
                        Log.d(TAG, jsonData);

                        String sqlData = "";
                        String sql = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.SQL.toString())) {
                            // sqlData keeps the base64 text because the hash is checked over the
                            // encoded form; sql holds the decoded statement that is executed.
                            sqlData = socketObj.getString(ApiHelper.JSON_TAGS.SQL.toString());
                            sql = Util.base64DecodeString(sqlData);
                            Log.d(TAG, "Socket - " + sql);
                        }

                        // Every optional field defaults to an empty string when its key is absent.
                        String hash = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.HASH.toString())) {
                            hash = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.HASH.toString()));
                        }

                        String stamp = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.STAMP.toString())) {
                            stamp = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.STAMP.toString()));
                        }

                        String sqlId = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.SQL_ID.toString())) {
                            sqlId = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.SQL_ID.toString()));
                        }

                        String deviceId = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.DEVICE_ID.toString())) {
                            deviceId = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.DEVICE_ID.toString()));
                        }

                        String tableName = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.TABLE_NAME.toString())) {
                            tableName = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.TABLE_NAME.toString()));
                        }

                        String tag = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.TAG.toString())) {
                            tag = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.TAG.toString()));
                        }

                        String msg = "";
                        if (socketObj.has(ApiHelper.JSON_TAGS.MSG.toString())) {
                            msg = Util.toString(socketObj.getString(ApiHelper.JSON_TAGS.MSG.toString()));
                        }

                        // Messages tagged socketTest or confirmData are only logged. No SQL runs
                        // and no reply is built, so a received confirmation never triggers a
                        // further reply.
                        boolean testOrConfirm = false;
                        if (tag != null &&
                                (tag.equals("socketTest")
                                        ||
                                        tag.equals("confirmData"))) {
                            testOrConfirm = true;
                        }

                        if (testOrConfirm) {
                            Log.d(TAG, "testOrConfirm");
                        } else {
                            // Both the decoded SQL and the hash must be present; otherwise the
                            // message is dropped without a reply.
                            if (Util.isSet(sql) && Util.isSet(hash)) {
                                // Example: with sqlData abc and stamp 100, the expected hash is
                                // the MD5 of abc100 followed by the key. A mismatch drops the
                                // message silently.
                                String myHash = Util.createMD5(sqlData + stamp + secretKey);

                                if (hash.equals(myHash)) {
                                    // The DAO decides from the sqlId and deviceId pair whether
                                    // this statement is applied. When it is, the pair is stored by
                                    // insertIncomingSql further down; when it is not,
                                    // deleteIncomingSql is called for the pair.
                                    boolean insertIncomingSql = App.getDao().validateIncomingSql(sqlId, deviceId);
                                    if (insertIncomingSql) {
                                        if (Util.isSet(sql)) {
                                            App.getDao().executeSql(sql);
                                        }

                                        // refresh when needed
                                        if (tableName != null) {
                                            // Table names are compared with the enum constant
                                            // names ignoring case. Items refreshes the in-memory
                                            // items map, categories refreshes the categories list,
                                            // and any other table triggers no refresh.
                                            if (tableName.equalsIgnoreCase(CreateTables.TABLES.ITEMS.name())) {
                                                App.refreshItemsMap();
                                            } else if (tableName.equalsIgnoreCase(CreateTables.TABLES.CATEGORIES.name())) {
                                                App.refreshCategoriesList();
                                            }
                                        }

                                        // Recorded only after the statement has run. If executeSql
                                        // throws, this step and the reply are skipped, and the
                                        // generic catch logs the error.
                                        App.getDao().insertIncomingSql(sqlId, deviceId);

                                        // The confirmation is addressed to the host that sent this
                                        // message; getHostName may perform a reverse lookup.
                                        String confirmHost = clientSocket.getInetAddress().getHostName();

                                        String confirmStamp = String.valueOf(System.currentTimeMillis());
                                        JSONObject confirmObj = new JSONObject();
                                        confirmObj.put(ApiHelper.JSON_TAGS.TAG.toString(), "confirmData");
                                        confirmObj.put(ApiHelper.JSON_TAGS.MSG.toString(), "ok");

                                        if (!testOrConfirm) {
                                            confirmObj.put(ApiHelper.JSON_TAGS.SQL_ID.toString(), sqlId);
                                            confirmObj.put(ApiHelper.JSON_TAGS.DEVICE_ID.toString(), deviceId);
                                            confirmObj.put(ApiHelper.JSON_TAGS.STAMP.toString(), confirmStamp);
                                            // The reply hash is the MD5 of the decoded SQL, the
                                            // new stamp and the key, whereas the incoming check
                                            // used the base64 text.
                                            confirmObj.put(ApiHelper.JSON_TAGS.HASH.toString(), Util.createMD5(sql + confirmStamp + secretKey));
                                        }

                                        // Hands the sender's host and the confirmation JSON to a
                                        // SimpleSocketClient, then goes on to read the next line.
                                        SimpleSocketClient client = new SimpleSocketClient(confirmHost, confirmObj.toString());
                                        continue;
                                    } else {
                                        // not validated: delete the incoming sql record
                                        App.getDao().deleteIncomingSql(sqlId, deviceId);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "read empty");
                        break;
                    }
                } catch (IOException e) {
                    // A read failure ends the conversation. Any other exception, such as bad JSON
                    // or failing SQL, is logged and the next line is read.
                    App.crashlyticsLog(TAG, "CommunicationThread.run()", e);
                    break;
                } catch (Exception ex) {
                    App.crashlyticsLog(TAG, "CommunicationThread.run()", ex);
                }
            }
            try {
                // Closing the socket also closes the reader built on its input stream.
                clientSocket.close();
            } catch (IOException e) {
                App.crashlyticsLog(TAG, "CommunicationThread.close()", e);
            }
        }
    }
}
