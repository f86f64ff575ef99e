/*
 * Receives packets from a Bluetooth socket and hands each one to a CommHandler as a read message.
 * An inner reader thread polls the socket's input stream and gathers bytes into a buffer until it
 * holds a full packet or a short loopback/boot reply, then queues a copy. This thread's run()
 * starts the reader, takes packets off a bounded queue and dispatches them in arrival order. The
 * volatile shuttingDown flag stops both loops. Because the flag alone cannot wake a blocked
 * take(), shutDown() also queues a SHUTDOWN sentinel.
 */
package com.rendato.app_bluetooth.device;

import com.rendato.arya.comm.utils.Log;

import comm.rendato.app_bluetooth.comm.CommHandler;
import comm.rendato.app_bluetooth.comm.DeviceLayer;
import comm.rendato.app_bluetooth.comm.TransportLayer;
import comm.rendato.app_bluetooth.comm.handler.Message;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class RXThread_BLE extends Thread {

	/**
	 * Holds up to 500 packets. put() blocks the reader, and shutDown(), while the dispatcher is
	 * behind.
	 */
	private BlockingQueue<BMessage_BLE> ReplyQueue = new ArrayBlockingQueue<BMessage_BLE>(500);

	volatile Boolean shuttingDown = false;

	int scount = 0;

	public CommHandler mHandler;
	Thread readerThread;
	bluetoothDevice mSocket;

	public RXThread_BLE(bluetoothDevice bt) {
		mHandler = bt.getHandler();
		 mSocket =bt;
		 // Mode 0 lets the reader poll the stream at once; mode 1, checked each pass, pauses it.
		 mSocket.mode=0;
		// The reader is only created here; run() starts it, so reading begins only when this
		// thread runs.
		readerThread = new Thread(new Runnable() {
			public int blength = TransportLayer.DEFAULT_BUFFER_SIZE;

			@Override
			public void run() {
				try {
					if (mSocket != null)
						Log.e("ZZ","mSocket is no");

					if (mSocket.getBluetoothSocket() == null)
						Log.e("ZZ","socket is null");

					Log.e("ZZ","get stream");
					InputStream socketInputStream = mSocket.getBluetoothSocket().getInputStream();
					byte buffer[] = new byte[blength + 3];
					byte bpacket[] = new byte[blength + 3];

					// Counts the bytes gathered for the current packet. It carries over between
					// polls, so partial reads add up.
					int offset = 0;
					while (!shuttingDown) {
						int number = 0;
						if (mSocket.getBluetoothSocket() == null) {
							Log.e("GG","linbrary socket is null");
							return;
						}

						// mode 1 pauses reading from the socket
						if(mSocket.mode==1) {
							Thread.sleep(100);
							continue;
						}
						// Reading only when bytes are available keeps read() from blocking, so the
						// shuttingDown check runs on every pass.
						if (socketInputStream.available() > 0) {
							Log.e("ZZ","reading the data stream ");
							int bavialable = socketInputStream.available();

							// Caps a read so offset never passes 103. For example, with offset 90
							// and 20 bytes available, 13 bytes are read and offset becomes 103.
							if (offset+bavialable > 103) {
								bavialable = 103 - offset ;
							}

							 number = socketInputStream.read(buffer, offset, bavialable);

							offset = offset + number;
							Log.e("DDDD", "number of bytes read are " + number+":"+offset);

							String dbcheck = new String(buffer);

							// a full packet, or a short loopback/boot reply
							if( offset>=102 || ((dbcheck.contains("<LOOPBACK_TEST_BYTE>") || dbcheck.contains("<BOOT>") ) && (offset == 22 || offset == 25))) {



								Log.e("DDDD", "completed reading data of bytes read are " + number+":"+offset+":"+buffer[103-2]+":"+buffer[103-3]);

								// Each queued packet gets its own array; the last one may still wait
								// in the queue.
								bpacket = new byte[blength + 3];
								// Copies the first blength bytes of the buffer; the three extra
								// bytes of the new array stay zero.
								System.arraycopy(buffer, 0, bpacket, 0, blength);

								addWork("reply", bpacket, 0, 0);


								// The next packet starts again at index 0 and overwrites the old
								// bytes in place.
								offset = 0;
							}
						}



					}
					Log.e("GG","shutting down the library");
				} catch (Exception e) {
					e.printStackTrace();
					// Stops addWork, and the sentinel wakes run() from its take().
					shuttingDown = true;
					cancel();
					Log.e("RXTHREAD", "error in read thread,shutting down thre threads");
				}

			}
		});


	}

	/**
	 * Queues one entry, or drops it without notice once shuttingDown is set. put() waits while the
	 * queue is full, and any exception is only logged, so the entry is lost.
	 */
	public void addWork(String str, byte[] data, int length, int offset) {
		if (shuttingDown == true) {
			Log.e("ZZZ","shuting down the library aaa");
			return;
		}

		try {
			Log.e("MIKO","before adding message to queue "+ReplyQueue.size()+":");
			ReplyQueue.put(new BMessage_BLE(str, data, length, offset));
			Log.e("MIKO","After adding the message to the queue");

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("EE","error");
		}
	}

	public void reset() {
		Log.e("RXThread","calling reset");
		Message msg = new Message();
		msg.setTag(DeviceLayer.MESSAGE_STATE_CHANGE);
		msg.setObject(DeviceLayer.STATE_RECONNECT);
		mHandler.dispatchMessage(msg);
	}



	/**
	 * Starts the reader first, then loops dispatching queued packets until the flag is set, a
	 * SHUTDOWN entry arrives, the socket is gone or an exception occurs.
	 */
	@Override
	public void run() {
		Message msg;

		Log.e("ZZ","starting tx thread 1");
		readerThread.start();
		Log.e("ZZ","starting tx thread 2 ");

		while (shuttingDown == false) {
			try {
				BMessage_BLE packet;
				Log.e("MIKO","waiting for messages");
				packet = ReplyQueue.take();
				Log.e("MIKO","completed waiting for messages");

				// A SHUTDOWN entry queued by shutDown() ends the loop even when the flag was set
				// while take() was blocked.
				if (packet.type == "SHUTDOWN") {
					Log.e("MIKO","ZZZZZZZZ shutting down the RX Thread");
					shuttingDown = true;
					break;
				} else {
					if (mSocket.getBluetoothSocket() != null) {
						// Entries without data carry nothing to dispatch and are skipped.
						if(packet.bdata == null) {
							Log.e("MIKO", "skipping Writing data "+packet.type+":");
							continue;
						}


							msg = new Message();
							msg.setTag(DeviceLayer.READ_MESSAGE);
							// The handler receives the packet array itself; the reader allocates a
							// fresh array for each packet.
							msg.setObject(packet.bdata);
							Log.e("MIKO", "before dispatch message");
							mHandler.dispatchMessage(msg);
							Log.e("MIKO", "after dispatch message");
					} else {
						Log.e("MIKO","linbrary socket is null");
						break;
					}
				}

			} catch (Exception e) {
				Log.e("MIKO","error in sending socket data"+e.getMessage()+":");
				e.printStackTrace();
				break;
			}
		}

		        Log.e("MIKO","leaving rx thread");
		       // Drops packets still waiting and sets the flag, so addWork rejects later data and
		       // the reader loop stops.
		       ReplyQueue.clear();
		       shuttingDown = true;
		       Log.e("MIKO","completed thread execution");
	}

	/**
	 * Same as shutDown(), except an InterruptedException is only printed.
	 */
	public void cancel() {
		try {
			shutDown();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void shutDown() throws InterruptedException {
		shuttingDown = true;
		Log.e("XXX","Sending the shutdown message");
		// Retries put() until the sentinel is queued. When the queue is full, this waits for run()
		// to free a slot.
		while (true) {
			try {
				ReplyQueue.put(new BMessage_BLE("SHUTDOWN", null, 0, -1));
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
