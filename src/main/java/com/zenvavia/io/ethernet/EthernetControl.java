/*
 * Runs one non-blocking TCP connection. socketOpen connects on a background thread. On success
 * that thread starts a transceive thread, which polls a selector, copies incoming bytes into a 64
 * KiB ring buffer and sends the chunks queued for output. Callers queue bytes with socketWrite and
 * take received bytes with socketRead or SocketRead, unless the receive listener consumes them
 * first. The read and write pointers are shared across threads and only grow between resets.
 * Connect, close and error events go to the connect listener, and socketClose waits for the queue
 * to drain before closeSocket stops the thread, selector and channel.
 */
package com.zenvavia.io.ethernet;

import android.content.Context;

import com.zenvavia.io.OnConnectListener;
import com.zenvavia.io.OnReceiveListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class EthernetControl {
	public static String TAG = "com.zenvavia.io.ethernet";
	
	public Context mContext = null;

	/**
	 * Positions are taken as pointer & 0xffff, so a pointer of 65537 lands on index 1; the unread
	 * count is WPTR - RPTR.
	 */
	private byte[] RecvRingBuffer = new byte[65536];
	private volatile int RecvRingBuffer_RPTR = 0;
	private volatile int RecvRingBuffer_WPTR = 0;
	/**
	 * Outgoing chunks of at most packet_size bytes. socketWrite appends them and SendDataBuffer
	 * sends them head first; both guard the list by synchronizing on the list itself.
	 */
	private ArrayList<ByteBuffer> WriteArrayList = new ArrayList<ByteBuffer>(256);
	private static final int packet_size = 512; 
	
	private OnConnectListener mSocketEventListener = null;
	private OnReceiveListener mOnReceiveListener = null;
	
	private Selector mSelector = null;
	private SocketChannel client = null;
	
	private boolean bConnected = false;
	private boolean bConnectionClosed = false;
	
	private boolean mRunRead = false;
	private TranceiveThread mTranceiveThread = null;
	
	/**
	 * True passes each network read to the listener as it is; false splits received data at zero
	 * bytes (see ReceiveDataBuffer).
	 */
	boolean bBinaryMode = true;
	
	private class TranceiveThread extends Thread {
		TranceiveThread() {
			super();
			mRunRead = true;
		}
		
		/**
		 * Loops until interrupted or mRunRead is cleared; selectNow never blocks, so each pass
		 * handles only the keys that are ready.
		 */
		public void run() {
			boolean bReadStatus = false;
			boolean bWriteStatus = false;
			
			while(!this.isInterrupted() && mRunRead) {
				try {
					if (client.isOpen() == false) {
						bConnectionClosed = true;
						return;
					}
					
					if (mSelector.selectNow() > 0) {
	                	Set<SelectionKey> readyKeys = mSelector.selectedKeys();
	                	Iterator<SelectionKey> readyItor = readyKeys.iterator();
	                	
	                    while (readyItor.hasNext()) {
                        	SelectionKey key = readyItor.next();
                        	bReadStatus = bWriteStatus = false;
	                    	mSelector.selectedKeys().remove(key);
	                    	if (key.isValid()) {
	                    		if (key.isReadable()) {
	                    			bReadStatus = ReceiveDataBuffer((SocketChannel)key.channel());
	                    			if (bReadStatus == false) {
	                    				bConnectionClosed = true;
	                    				// A false read means end of stream or an IOException;
	                    				// throwing sends control to the catch, which reports the
	                    				// error and leaves the loop.
	                    				throw new Exception();
	                    			}
		                		}
	                    		if (key.isWritable()) {
	                    			bWriteStatus = SendDataBuffer((SocketChannel)key.channel());
	                    			if (bWriteStatus == false) {
	                    				bConnectionClosed = true;
	                    				throw new Exception();
	                    			}
		                		}
	                    						                    		
	                    		// Both flags stay false only when the key was neither readable nor
	                    		// writable; such a key is skipped without the 10 ms pause.
	                    		if (bReadStatus == true || bWriteStatus == true) {
	                    			sleep(10);
	                    		} else
	                    			continue;
	                        	
	                        	key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	                    	}
	                    	
                        }//while
	                    
	                    mSelector.selectedKeys().clear();
	                }//if
				} catch (Exception e1) {
					// mRunRead is cleared here, so only the first failure calls OnPrnError. An
					// InterruptedException from sleep is printed and the loop condition then
					// fails; any other exception breaks out directly.
					bConnectionClosed = true;
					if (mRunRead) {
						mRunRead = false;
						if (mSocketEventListener != null) {
							mSocketEventListener.OnPrnError();
						}
					}
					
					if (e1 instanceof InterruptedException)
						e1.printStackTrace();
					else {
						break;
					}
				}
			}
			bConnectionClosed = true;
		}
	}
	
	
	/**
	 * Device connection listener
	 */
	public void SetSocketEventListener(OnConnectListener OnConnectListener){
		mSocketEventListener = OnConnectListener;
	}

	public void SetOnReceiveListener(OnReceiveListener OnReceiveListener) {
		mOnReceiveListener = OnReceiveListener;
	}
	
	public OnReceiveListener GetOnReceiveListener() {
		return mOnReceiveListener;
	}

	
	public EthernetControl(Context aContext) {
		mContext = aContext;
		WriteArrayList.clear();
	}
	
	/**
	 * connect printer by IP address
	 * @param ip
	 * @param port
	 */
	public void socketOpen(final String ip, final int port){
		// The pointers and flags are reset before the connect thread starts, so IsConnected stays
		// false until Connect succeeds.
		RecvRingBuffer_WPTR = 0;
		RecvRingBuffer_RPTR = 0;
		bConnected = false;
		bConnectionClosed = false;
		
		// Connecting runs off the caller's thread; the outcome reaches the caller only through
		// OnPrnConnect.
		Thread connect = new Thread() {
        	public void run() {
        		Connect(ip, port);
        	}
		};
		connect.start();
	}
	
	/**
	 * close connecting
	 */
	public void socketClose(){
		// The transceive thread first sends the chunks still queued.
		while (!WriteArrayList.isEmpty() && IsConnected()) {
			// Polls in 10 ms steps; the wait ends when the queue is empty, when the connection is
			// no longer up, or when the calling thread is interrupted.
			try { Thread.sleep(10); } catch (InterruptedException e) { break; }
		}
		RecvRingBuffer_WPTR = 0;
		RecvRingBuffer_RPTR = 0;
		
		closeSocket();
	}	

	/**
	 * Returns -1 before a connection and throws once it is closed. Otherwise the bytes are only
	 * queued, not sent. Example: 1200 bytes become chunks of 512, 512 and 176, and the method
	 * returns 1200; a null array returns 0.
	 */
	public int socketWrite(byte[] b) {
		int len = 0;
				
		if (bConnected == false)
			return -1;
		
		if (bConnectionClosed) {
			throw new NonWritableChannelException();
		}
				
		int bytesleft = 0;
		int offset = 0;
		
		if (b != null) {
			//b 를 512 byte씀 끊어서 WriteArrayList 에 넣는다.
			bytesleft = b.length;
			while (bytesleft > 0) {
				len = (bytesleft < packet_size) ? bytesleft : packet_size;
				ByteBuffer w = ByteBuffer.allocate(len);
				w.put(b, offset, len);
				// Flipping sets the limit to len and the position to 0, so SendDataBuffer writes
				// the chunk from its start.
				w.flip();
				synchronized (WriteArrayList) {
					WriteArrayList.add(w);
				}
				bytesleft -= len;
				offset += len;				
			}
			len = b.length;
		}
		
		return len;
	}

	/**
	 * Takes every unread byte and decodes it with the platform default charset; it returns "" when
	 * nothing is unread and null before a connection.
	 */
	public String SocketRead() {
		if (bConnected == false)
			return null;
		
		if (bConnectionClosed) {
			throw new NonWritableChannelException();
		}
		
		int len = RecvRingBuffer_WPTR - RecvRingBuffer_RPTR;
		String s = "";
		
		if (len > 0) {
			byte[] data = new byte[len];
			for (int i = 0; i < len; i++) {
				if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR) {
					break;
				}
				// The mask wraps the pointer into the 65536-byte buffer; pointer 65540 reads index
				// 4.
				data[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0xffff];
				RecvRingBuffer_RPTR++;
			}

			s = (new String(data));
			
			return s;
		}
		
		return s;
	}
	
	/**
	 * Copies at most b.length unread bytes. With 300 unread and a 256-byte b, it returns 256 and
	 * leaves 44 for the next call.
	 */
	public int socketRead(byte[] b) {
		if (bConnected == false)
			return -1;
		
		if (bConnectionClosed) {
			throw new NonWritableChannelException();
		}
		
		int len = RecvRingBuffer_WPTR - RecvRingBuffer_RPTR;
		
		if (len > b.length) len = b.length;
		
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				if (RecvRingBuffer_RPTR == RecvRingBuffer_WPTR) {
					break;
				}
				b[i] = RecvRingBuffer[RecvRingBuffer_RPTR & 0xffff];
				RecvRingBuffer_RPTR++;
			}
			
			return len;
		}
		
		return 0;
	}
	
	/*****************************
	 * 
	 * Ethernet command method
	 * 
	 *****************************/
	private boolean Connect(String host, int port) {
		boolean ret = false;
		
		try {
			mSelector = Selector.open();
	        
			client = SocketChannel.open();
			client.socket().setSoTimeout(5000);
			client.configureBlocking(false);
			InetSocketAddress res = new InetSocketAddress(host, port);
			
			boolean block = client.connect(res);
			SelectionKey key = client.register(mSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			long retry = 0;
			
			if (block == false) {
				while (client.finishConnect() == false) {
					Thread.sleep(100);
					
					if (retry < 80)
						retry++;
					else {
						bConnectionClosed = true;
						closeSocket();
						
						if (mSocketEventListener != null) {
							mSocketEventListener.OnPrnConnect(false);
						}
						return ret;
					}
				}
			}
			
			if (client.finishConnect()) {
				ret = true;
				bConnected = true;
				
				if (mSocketEventListener != null) {
					mSocketEventListener.OnPrnConnect(true);
				}
				
				startListener();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			try { Thread.sleep(100); } catch (Exception e1) {;}
			bConnectionClosed = true;
							
			closeSocket();
			
			if (mSocketEventListener != null)
				mSocketEventListener.OnPrnConnect(false);
		}
		
		return ret;
	}

	/**
	 * Starts a new thread only if there is none or the old one is flagged interrupted; closeSocket
	 * nulls the field, so the next connection gets a fresh thread.
	 */
	private void startListener() {
		
		if (mTranceiveThread == null || mTranceiveThread.isInterrupted()) {
			mTranceiveThread = new TranceiveThread();
			mTranceiveThread.start();
		}
	}
	
	//Receiving data from the printer
	private boolean ReceiveDataBuffer(SocketChannel client) {
		int len;
		
		try {
			do {
				ByteBuffer buffer = ByteBuffer.allocate(1024);
				
				len = client.read(buffer);
				
				if (len <= 0) {
					if (len < 0) {
						return false;
					}
					
					return true;
				}
				
				buffer.flip();
				byte[] data = buffer.array();
				
				for (int i = 0; i < len; i++) {
					if (RecvRingBuffer_WPTR == 0xFFFF) {
						RecvRingBuffer[RecvRingBuffer_WPTR++ & 0xffff] = data[i];
					} else
						RecvRingBuffer[RecvRingBuffer_WPTR++ & 0xffff] = data[i];
				}
				
				// Without a listener the bytes stay in the ring buffer for socketRead. In binary
				// mode the block goes to the listener and RPTR jumps to WPTR.
				if (mOnReceiveListener != null) {
					if (bBinaryMode == true){
						byte[] dd = new byte[len];
						System.arraycopy(data, 0, dd, 0, len);
						mOnReceiveListener.OnNewData(dd);
						RecvRingBuffer_RPTR = RecvRingBuffer_WPTR;
					} else {
						// Each run of unread bytes that ends with a zero byte goes to the
						// listener, zero included, and a trailing partial run stays unread. For
						// unread "AB\0C", k=4 and ll=1, so "AB\0" is delivered, RPTR advances by 3
						// and "C" waits for more data.
						int length = (RecvRingBuffer_WPTR - RecvRingBuffer_RPTR);
						data = new byte[length];
						int j, k, ll = 0;
						
						for (j = 0, k = 0; j < length; j++, k++) {
							data[j] = RecvRingBuffer[(RecvRingBuffer_RPTR + j) & 0xffff];
							ll++;
							if (data[j] == 0) {
								byte[] dd = new byte[ll];
								System.arraycopy(data, 1 + j - ll, dd, 0, ll);
								ll = 0;
								mOnReceiveListener.OnNewData(dd);
							}
						}
						RecvRingBuffer_RPTR = (RecvRingBuffer_RPTR + k - ll);
					}
				}
								
				buffer.clear();
				buffer.flip();
			} while (len >= 1024);
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends from the head chunk once per writable event. A partial write leaves the chunk's
	 * position advanced so the rest goes out next time; only a negative write count or an
	 * IOException returns false.
	 */
	private boolean SendDataBuffer(SocketChannel client) {
		try {
			
			ByteBuffer buf;
			synchronized (WriteArrayList) {
				if (WriteArrayList.isEmpty()) {
					return true;
				}

				// Only the head chunk is taken; it comes off the queue once all of its bytes
				// have been written.
				buf = WriteArrayList.get(0);
			}
			// Already flipped in socketWrite; position marks how much has been sent so far.
			
			if (client.write(buf) < 0) return false;
			
			if (!buf.hasRemaining()) {
				synchronized (WriteArrayList) {
					WriteArrayList.remove(0);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Clears mRunRead, interrupts and drops the transceive thread, then closes the selector and
	 * the channel. OnPrnClose fires only if closing the channel did not throw.
	 */
	private void closeSocket(){
		RecvRingBuffer_WPTR = 0;
		RecvRingBuffer_RPTR = 0;
		mRunRead = false;
				
		if (mTranceiveThread != null && !mTranceiveThread.isInterrupted()) {
			mTranceiveThread.interrupt();
			mTranceiveThread = null;
		}
		
		if (mSelector != null && mSelector.isOpen()) {
			try {
				mSelector.close();
			} catch (IOException e) {
				e.printStackTrace();
            }
			
			mSelector = null;
		}
				
		if (client != null) {
			try {
				client.close();
				client = null;				
				if(mSocketEventListener != null){
					mSocketEventListener.OnPrnClose();
				}
			} catch (IOException e) {
				e.printStackTrace();
            }
		}
		
		System.gc();
	}
	
	/**
	 * True only after a successful Connect and before a close or error sets bConnectionClosed.
	 */
	public boolean IsConnected(){
		return  ((client != null) && (!bConnectionClosed) && (bConnected));
	}
	
	public void setBinaryMode(boolean binaryMode) {
		bBinaryMode = binaryMode;
	}
}
