/*
 * Sends one text line to a host on TCP port 6010 from a background thread. The constructor stores
 * the address and message and immediately starts ClientThread, which opens the socket and calls
 * sendReply to write the message. Connection and write failures are logged through
 * App.crashlyticsLog rather than thrown.
 */
package com.solnebex.network;

import android.util.Log;

import com.solnebex.App;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class SimpleSocketClient {
	private Socket mSocket;
	private String mIp;
	private String mMsg;

	public static final String TAG = SimpleSocketClient.class.getSimpleName();
	public static final int SERVERPORT = 6010;

	/**
	 * Constructing the object alone triggers the send; both fields are assigned before the thread
	 * starts, so run reads them set.
	 */
	public SimpleSocketClient(String ip, String msg) {
		mIp = ip;
		mMsg = msg;
		Thread thread = new Thread(new ClientThread());
		thread.start();
	}

	class ClientThread implements Runnable {

		@Override
		public void run() {
			try {
				mSocket = new Socket(mIp, SERVERPORT);
				Log.d(TAG, mIp);
				sendReply();
			} catch (UnknownHostException e1) {
				App.crashlyticsLog(TAG, "CommunicationThread.run()", e1);
			} catch (IOException e1) {
				App.crashlyticsLog(TAG, "CommunicationThread.run()", e1);
			}
		}
	}

	private void sendReply() {
		try {
			// Autoflush true makes println flush the buffered writer, so the line is written
			// without an explicit flush.
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);
			out.println(mMsg);
			Log.d(TAG, mMsg);
		} catch (UnknownHostException e) {
			App.crashlyticsLog(TAG, "CommunicationThread.sendReply()", e);
		} catch (IOException e) {
			App.crashlyticsLog(TAG, "CommunicationThread.sendReply()", e);
		} catch (Exception e) {
			App.crashlyticsLog(TAG, "CommunicationThread.sendReply()", e);
		}
	}
}
