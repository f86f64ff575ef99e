/*
 * Drives a firmware or image update of a robot over a Bluetooth link through ApplicationLayer, as
 * a chain of text commands that each wait for the robot's newline-ended reply. start_program_flash
 * or start_image_flash loads the file into a DataDetails and calls connect. The connect callback
 * sends a loopback command and starts a reader thread. The reader hands each reply line to
 * checkreceivedData, which compares it with the field state (the last command sent) to pick and
 * send the next command or data chunk. Progress and the final result reach the BootloaderCallback,
 * and the whole handshake repeats after the robot is switched from target firmware to bootloader.
 */
package com.example.bootloadertestf;

import android.app.Activity;
import android.content.Context;

import com.rendato.app_bluetooth.device.RobotCallback;
import com.rendato.arya.comm.utils.Log;
import com.rendato.connect2.A2DPCallback;
import com.rendato.connect2.A2DPManager;

import comm.rendato.app_bluetooth.comm.ApplicationLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class BootloaderLibrary {
	A2DPManager a2dpManager;
	BootloaderCallback callback;
	Activity activity;
	
	ApplicationLayer applicationLayer;
	
	/**
	 * Byte count of the loaded file, sent to the robot in the FILE_SIZE command; it equals the
	 * size argument passed to getFromSdcard.
	 */
	int FILESIZE = 0;
	
	Thread workerThread = null;
	
	private static String TAG = "BootloaderLibrary";
	public  static final String TARGET_FIRMWARE = "<TRGF>";
	public  static final String BOOTLOADER_FIRMWARE = "<BOOT>";
	
	public  static final String MODE_REQUEST = "<MODR>";
	
	private static final String ACKD ="<ACKD>";
	private static final String ACK ="<ACK>";
	
	public  static final String PROGRAM_TARGET_FIRMWARE ="<PRG_TFM>";
	public  static final String PROGRAM_EXECUTE_FLASH ="<PRG_EXF=";
	
	/**
	 * These two flags pick the program or the image path; checkreceivedData clears each one after
	 * the target command is sent, so a repeated bootloader reply does not send it again.
	 */
	boolean program_update_flag=false;
	boolean image_update_flag=false;
	/**
	 * Set after a HASH command is sent; the reader then drops the next reply line unhandled.
	 */
	boolean data_hash_sent = false;
	/**
	 * True during an update so the connect callback skips the A2DP connection; the success paths
	 * set it back to false.
	 */
	public boolean skip_A2DP_flag=false;
	
	/**
	 * Volatile because the reader thread polls it while checkreceivedData and stopListenThread set
	 * it from other threads.
	 */
	volatile boolean stopWorker;
	
	/**
	 * The last command that was sent successfully, kept as its padded 100-character string (or the
	 * literal SEND_DATA); checkreceivedData matches replies against it with contains().
	 */
	public String state = null;
	
	/**
	 * isEnd_of_BulkData becomes true once getChunk runs out of data; isEnd_of_datachunk is set
	 * only by sendDataX, so the HASH step runs only on the program path.
	 */
	private boolean isEnd_of_BulkData ;
	private boolean isEnd_of_datachunk ;
	private long send_data_hash =0;
	DataDetails data_details = new DataDetails();
	
	/**
	 * Every chunk is padded to this length before sending, and the same value is announced in the
	 * CHUNK_SIZE command.
	 */
	public static int dataChunkSize =4096;
	public static  int fileAddress = 61440;
	
	public String bot_name;
	
	/**
	 * Returns the padded command as a String and records it in state only when the send succeeds;
	 * on failure it returns null and state keeps the previous command, which callers treat as an
	 * error.
	 */
	public String sentCommand(String indata) {
		byte[] commandBytes = generate100ByteData(indata);
		String data = new String(commandBytes);
		String returndata = null;
		boolean status = applicationLayer.instance.sendDataCommand(commandBytes);
		
		if (status) {
			returndata = data;
			state = data;
		}
		return returndata;
	}
	
	public BootloaderLibrary(){
		
	}
	
	/**
	 * Must run before any other call, because every send goes through the ApplicationLayer created
	 * here with robotCallback as its listener.
	 */
	public void init(BootloaderCallback callback,Activity activity) {
		this.callback = callback;
		this.activity = activity;
		applicationLayer = new ApplicationLayer(robotCallback); 
	}

	/**
	 * Sends the padded PRGFL command without updating state, so state still holds the mode request
	 * when the robot answers.
	 */
	public boolean sendprgfl() {
		boolean status = true;
		String data ="PRGFL";
		byte[] commandBytes = generate100ByteData(data);
		data = new String(commandBytes);
		Log.e("errrr", "DATA SENDING:"+data+":"+data.length());
		status = applicationLayer.instance.sendDataCommand(commandBytes);
		return status;
	}
	public boolean imgfl() {
		boolean status = true;
		String data ="IMGFL";
		byte[] commandBytes = generate100ByteData(data);
		data = new String(commandBytes);
		Log.e("errrr", "DATA SENDING:"+data+":"+data.length());
		status = applicationLayer.instance.sendDataCommand(commandBytes);
		return status;
	}
	
	/**
	 * Builds the fixed 100-byte command frame: for example "<MODR>" fills bytes 0 to 5 and bytes 6
	 * to 99 stay 'X'.
	 */
	public static byte[] generate100ByteData(String command)
    {
        int len = 100;
        byte[] data = new byte[len];
        // pad with 'X'
        for (int k = 0; k < len; k++) {        	
        	data[k] = (byte) 88;
        }
        
        // Copies command.length() bytes, so a command longer than 100 bytes throws
        // IndexOutOfBoundsException.
        System.arraycopy(command.getBytes(), 0, data, 0, command.length());
        
       return data;
    }
	
	public void stopListenThread() {
		stopWorker = true;
	}
	/**
	 * Replaces any running reader: it flags, interrupts and joins the old thread before starting a
	 * fresh one, so two readers never consume the same stream.
	 */
	void beginListenForData() {
		Log.e(TAG ,"Listening..") ;
		stopWorker = false;
		
		if(workerThread!=null) {
			Log.e(TAG ,"b4 stop") ;
			stopListenThread();
			workerThread.interrupt();
			try {
				workerThread.join();
			} catch (InterruptedException e1) {
				Log.e(TAG,"error in waiting for thread to join");
				sentStatus(false);
				callback.errorCallBack(false);
				e1.printStackTrace();
			}
		}
		// Reset again because stopListenThread above set it to true.
		stopWorker = false;
		workerThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				int readBufferPosition = 0;
				byte[] readBuffer = new byte[1024];
				while (!Thread.currentThread().isInterrupted() && !stopWorker) {
					try {
						// The reader idles in 100 ms steps until a link instance exists and its
						// mode is not 0; RobotConnectCallback sets mode 1.
						if(applicationLayer.instance == null) {
							Thread.sleep(100);
							continue;
						}
						
						int bytesAvailable = applicationLayer.instance.getInputStreamAvailable();
						if(applicationLayer.instance.getMode() == 0) {
							Thread.sleep(100);
							continue;
						}
						if (bytesAvailable > 0) {
							
							byte[] packetBytes = applicationLayer.instance.readBuffer(bytesAvailable);
							bytesAvailable = packetBytes.length;

							for(int i = 0; i < bytesAvailable; i++)
							{
								byte b = packetBytes[i];

								Log.e("AAAAA", "data is "+b);
								// A reply ends at '\n'; bytes before it collect in readBuffer,
								// which holds at most 1024 bytes, and a longer line throws and
								// ends up in the catch below.
								if(b == '\n')
								{
										// the line following a sent hash is skipped
										if(data_hash_sent) {
											data_hash_sent = false;
											readBufferPosition = 0;
											continue;
										}
										// The newline itself is not copied, so data holds only the
										// reply text.
										byte[] encodedBytes = new byte[readBufferPosition];
										Log.e(TAG,"copyting bytes from source buffer "+readBufferPosition);
										System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
										Log.e(TAG," bytes from source buffer "+encodedBytes.length);

										final String data = new String(encodedBytes, "US-ASCII");
										readBufferPosition = 0;
										// the rest of this packet is dropped once a message is handled
										bytesAvailable = 0;
										String byteValues = "";										
										for(int j=0;j<encodedBytes.length;j++) {
											byteValues += (int)encodedBytes[j];
										}											
										Log.e(TAG,  "received bytes are "+byteValues);
										// A false result ends the reader and reports failure
										// through both sentStatus and errorCallBack.
										if(!checkreceivedData(data)) {
											Log.e(TAG,"error on data or exit the thread");
											stopWorker = true;
											sentStatus(false);
											callback.errorCallBack(false);
										}
										else {
											Log.e(TAG,"validated received data");
										}
								
								}
								else
								{
									readBuffer[readBufferPosition++] = b;
								}
							}
						}							
					}
					catch (Exception e){
						e.printStackTrace();
						Log.e(TAG,"Error in receiving data "+e.getMessage());
						stopWorker = true;
						callback.errorCallBack(false);
						sentStatus(false);
						
						break;
					}
				}
				stopWorker = true;
				Log.e("ZZZ","complete executing the worker thread");
			}
		});
		workerThread.start();						
	}
	
	/**
	 * Appends data plus CRLF to a fixed file path, creating the file if it is missing; the context
	 * is only logged, and an IOException is logged and swallowed.
	 */
	private void writeToFile(String data,Context context) {
	    try {
	    	Log.e(TAG, "File path: "+context.getFilesDir());
	    	File file = new File("/mnt/sdcard/bootloader/", "Rendato_MIKO_Factory_Stats.txt");
	    	Log.e(TAG, "checking new file "+file.getAbsolutePath());
	    	if (!file.exists()) {
	    		Log.e(TAG, "Creating new file "+file.getAbsolutePath()); 
	    		file.createNewFile();
	    		file.setWritable(true);
	    	}
	        FileOutputStream fOut = new FileOutputStream(file, true);
	        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut);
	        outputStreamWriter.write(data);
	        outputStreamWriter.write("\r\n");
	        outputStreamWriter.close();
	    }
	    catch (IOException e) {
	        Log.e("Exception", "File write failed: " + e.toString());
	    } 
	}
	
	public void storeFactoryStatsInFile(String data) {
		Log.e(TAG, "Factory Stats Parse: "+data);
		writeToFile(data, activity);
	}
	
	/**
	 * Link events from ApplicationLayer: code 0 means connected, and any other code reports
	 * failure.
	 */
	RobotCallback robotCallback = new RobotCallback() {

		@Override
		public void RobotConnectCallback(int code) {
			Log.e("err", "Inside BluetoothCallback code:"+code);
			if(code == 0) {
				new Thread(new Runnable() {					
					@Override
					public void run() {						
						// The link is used on its own thread, so the sleep and the A2DP set-up do
						// not hold up the callback.
						applicationLayer.instance.setMode(1);
						
						// Skip A2DP connection if flag is set
						if(skip_A2DP_flag) {
							Log.e(TAG, "Skipped A2DP connection! Proceeding for firmware/image update...");	
							callback.connectSuccess();
							if(!sendLoopBack()){
								Log.e(TAG,"error in connecting to robot");
								sentStatus(false);
							}
							return;
						}
						
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						//Init A2DP connection for proceeding with update
						initA2DP(getBotName());													
					}
				}).start();									
			}
			else {
				Log.e(TAG,"error in robot connect");
				sentStatus(false);
			}
		}

		@Override
		public void RobotMessageCallback(byte[] x) {
			Log.e("err", "Inside RobotMessageCallback byte[]x:"+new String(x));
			String message = new String(x);
			Log.e(TAG, "callback message is "+message);
			if(message.contains("STAT=")) {
				// Logs up to four characters after "STAT=": for "STAT=3.71V" it logs "3.71", and a
				// shorter tail is cut at the end of the message.
				int at = message.indexOf("STAT=") + "STAT=".length();
				String voltage = message.substring(at, Math.min(at + 4, message.length()));
				Log.e(TAG, "battery voltage is "+voltage);
			}
		}

		@Override
		public void GetRobotList(Object c) {
			Log.e("err", "Inside GetRobotList Object c:"+(String) c);
		}
    };
    
    /**
     * Does nothing when getBluetoothStatus() is 0; otherwise it runs A2DPManager.init on a new
     * thread and the result arrives in a2dpcallback.
     */
    public void initA2DP(final String name) {
    	if(applicationLayer.getBluetoothStatus() != 0) {
    		a2dpManager = new A2DPManager();
        	a2dpManager.application = activity;
        	a2dpManager.callback = a2dpcallback;
            new Thread(new Runnable() {			
                @Override
                public void run() {
                	a2dpManager.init(name,true);
                }
            }).start();
        }
    }
    
    /**
     * On an A2DP success it starts the same loopback handshake as the skipped-A2DP path.
     */
    A2DPCallback a2dpcallback = new A2DPCallback() {		
		@Override
		public void connectStatus(boolean status) {
			if(status) {
				Log.e(TAG, "a2dp callback is a success");
				callback.connectSuccess();
				if(!sendLoopBack()){
					Log.e(TAG,"error in connecting to robot");
					sentStatus(false);
				}
			}
			else {
				Log.e(TAG, "a2dp callback is a failure");
				Log.e(TAG,"error in robot connect");
				sentStatus(false);
			}
		}
	
	};
	
	// one-at-a-time style hash over the given bytes
	private long doHash(byte[] data) {
		
		// Hashes in 32-bit int arithmetic: for the single byte {1} the loop leaves 1041, and the
		// final mixing steps give 307143837.
		int hash = 0;
		int key = 0;
		int number;
		number = data.length - 1;
		
		while(number >= 0 ) {
			hash = hash + ((data[key] & 0xFF));
			hash = hash + ( hash << 10);
			hash = hash ^ (hash >> 6);
			number--;
			key++;			
		}
		hash += (hash << 3);
		hash ^= (hash >> 11);
		hash += (hash << 15);	
		
		// The int is sign-extended on return, so the long can be negative and its decimal form is
		// at most 11 characters.
		return hash;
	}	
	/**
	 * Writes the decimal digits of x into a 15-byte array followed by a zero byte, for example
	 * 307143837 takes bytes 0 to 8 and byte 9 is 0; the decimal string must be at most 14
	 * characters, which any doHash value meets.
	 */
	public byte[] longToBytes(long x) {
		String s = ""+x;
		byte[] byteslong = new byte[15];
		int len = s.length();
		byte[] stri = s.getBytes();
		for(int i=0;i<len;i++) {
			byteslong[i] = stri[i];
		}
		byteslong[len] = 0;
	   return byteslong;
	}
	/**
	 * Maps each reply line to the next step. The loopback echo leads to a mode request, and <BOOT>
	 * or <TRGF> pick the path. On the program path each <ACK> follows state through FILE_SIZE,
	 * FILE_ADDRESS, FIRMWARE_VER, CHUNK_SIZE, ERASE_FLASH and RECEIVE_BULK_DATA, and <ACKD> and
	 * FLASH_PROGRAMMED replies drive the chunk loop. Returning false makes the reader stop and
	 * report failure; any exception is caught and returned as false.
	 */
	public boolean checkreceivedData(String data) {		
		boolean status = true;
		
		String temp_state = state;
		Log.e(TAG , "xxReceived Command  :"+data+":"+temp_state+":") ;
		
		try {
			// Factory stats take priority while a mode request is pending, so they are not
			// mistaken for a mode reply.
			if(temp_state.contains(MODE_REQUEST) && data.contains("FSTATS=")){
				Log.e("ZZZZZZZZZZZ","Received factory stats");
				storeFactoryStatsInFile(data);
			}
			else
			if(temp_state.contains("<LOOPBACK_TEST_BYTE>") || temp_state.contains(MODE_REQUEST)) {
				if(temp_state.contains("<LOOPBACK_TEST_BYTE>") && data.contains("<LOOPBACK_TEST_BYTE>")) {
					String commandResult = sentCommand(MODE_REQUEST);
					
					if(commandResult == null) {
						status = false;
					}
					else {
						Log.e(TAG, "sending mdoe request command ");
					}
				}
				else if(temp_state.contains(MODE_REQUEST) && data.contains(BOOTLOADER_FIRMWARE )) {
					Log.e(TAG,"Received bootloader mode");
					Log.e(TAG,"Interrupting main thread..."+program_update_flag+":"+image_update_flag);
					
					// If program_update_flag is true, it is checked first and returns early when
					// the send fails; image_update_flag is checked separately after it.
					if(program_update_flag) {
						Log.e(TAG,"Initiating program update procedure...");
						String commandResult = sentProgramTarget();
						if(commandResult == null) {
							status = false;
							return status;
						}
						program_update_flag = false;
						
					}
					if(image_update_flag) {
						Log.e(TAG,"Initiating image update procedure...");
						
						String commandResult = sentImageTarget();
						if(commandResult == null) {
							status = false;
							return status;
						}
						image_update_flag = false;						
					}
				}
				else if(temp_state.contains(MODE_REQUEST) && data.contains(TARGET_FIRMWARE)){
					Log.e("ZZZZZZZZZZZ","we are in the target firmware the connect function");
					if(program_update_flag) {
						sendprgfl();
						stopListenThread();
						new Thread(new Runnable() {
					        @Override
					        public void run() {
					        	// Join runs on a helper thread because this code runs on the
					        	// reader thread itself, which cannot wait for its own end.
					        	workerThread.interrupt();
								try {
									workerThread.join();
									Thread.sleep(8000);
									connect(getBotName());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								Log.e("ZZZZZZZZZZZ","calling the connect function");
					        }
					    }).start();
						
					}
					else if(image_update_flag) {
						imgfl();
						stopListenThread();
						new Thread(new Runnable() {
					        @Override
					        public void run() {
					        	workerThread.interrupt();
								try {
									workerThread.join();
									Thread.sleep(8000);
									connect(getBotName());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								Log.e("ZZZZZZZZZZZ","calling the connect function");
					        }
					    }).start();
						
					}
					else {
						Log.e(TAG,"no image of flash update,exiting thread");
					}					
				}
			}
			else if(data.contains("FSTATS=")) {
				Log.e("ZZZZZZZZZZZ","Received factory stats");
				storeFactoryStatsInFile(data);
			}

			else if(data.contains(ACK)) {
				// On the image path the robot's ACK to the PRG_EXF command starts the chunk
				// stream; sendDataImage sends the hash inside each packet.
				if(temp_state.contains(PROGRAM_EXECUTE_FLASH )) {
					String command = "SEND_DATA";					
					Log.e(TAG,"sending the image data");	
					state  = command;
					status = sendDataImage();
				}
				else if(temp_state.contains(PROGRAM_TARGET_FIRMWARE )) {
					String command = "<FILE_SIZE="+FILESIZE+">";
					String commandResult = sentCommand(command);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file size");
						status = false;
					}
					else {
						Log.e(TAG, "1   :"+command);
					}
				}	
				else if(temp_state.contains("<FILE_SIZE=" )) {
					String command = "<FILE_ADDRESS="+fileAddress+">";
					String commandResult = sentCommand(command);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file FILE_ADDRESS");
						status = false;
					}
					else {
						Log.e(TAG, "2   :"+command);
					}
				}
				else if(temp_state.contains("<FILE_ADDRESS=" )) {
					String command = "<FIRMWARE_VER=V1.00>";
					String commandResult = sentCommand(command);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file FIRMWARE_VER");
						status = false;
					}
					else {
						Log.e(TAG, "3   :"+command);
					}
				}
				else if(temp_state.contains("<FIRMWARE_VER=" )) {
					String command = "<CHUNK_SIZE="+dataChunkSize+">";
					String commandResult = sentCommand(command);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file DATA_CHUNK_SIZE");
						status = false;
					}
					else {
						Log.e(TAG, "3   :"+command);
					}
				}
				else if(temp_state.contains("<CHUNK_SIZE=" )) {
					String command = "<ERASE_FLASH>";
					String commandResult = sentCommand(command);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file DATA_CHUNK_SIZE");
						status = false;
					}
					else {
						Log.e(TAG, "3   :"+command);
					}
				}
				
				else if(temp_state.contains("<ERASE_FLASH>" )) {
					String command = "<RECEIVE_BULK_DATA>";
					String commandResult = sentCommand(command);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file RECEIVE_BULK_DATA");
						status = false;
					}
					else {
						Log.e(TAG, "3   :"+command);
					}
				}
				else if(data.contains("<FLASH_PROGRAMMED>" )) {
					data_details.updateCount();
					status = sendDataX();
					if(status){
						Log.e(TAG,"isEnd_of_BulkData:"+getdataEnd());
					    // sendDataX found no more data and sent nothing, so END_OF_BULK_DATA is
					    // sent in its place and its ACK ends the transfer below.
					    if(getdataEnd()){
							String command = "<END_OF_BULK_DATA>";
							String commandResult = sentCommand(command);
							if(commandResult == null) {
								Log.e(TAG,"cannot send file RECEIVE_BULK_DATA");
								status = false;
							}
							else {
								Log.e(TAG, "3   :"+command);
							}
						}
						
					}
				}				
				else if(temp_state.contains("<END_OF_BULK_DATA>" )) {
					Log.e(TAG,"Firmware update process complete! Setting A2DP connection mandatory");
					skip_A2DP_flag = false;
					stopListenThread();
					new Thread(new Runnable() {								
						@Override
						public void run() {
							try {
								workerThread.interrupt();
								workerThread.join();
								sentStatus(true);
							}
							catch (Exception e){
								e.printStackTrace();
								callback.errorCallBack(false);
								Log.e(TAG,"Error in starting start_program_flash");
							}
						}
					}).start();
				}
			}
			else if(data.contains(ACKD)) {
				// Program path after a chunk: state is SEND_DATA or a HASH command, and
				// isEnd_of_datachunk shows a chunk was sent, so its hash follows as a separate
				// command.
				if((temp_state.contains("SEND_DATA") || temp_state.contains("<HASH=")) && dataChunkCheck()){
					String hashdata = "<HASH="+data_details.currHash+">";
					String commandResult = sentCommand(hashdata);
					if(commandResult == null) {
						Log.e(TAG,"cannot send file HASH");
						status = false;
					}
					else {
						// The robot's next line is then dropped by the reader, and the following
						// ACK with FLASH_PROGRAMMED confirms the chunk.
						data_hash_sent = true;
						Log.e(TAG, "5   :"+hashdata);
					}
				}
				else if(temp_state.contains("<RECEIVE_BULK_DATA>")) {
					Log.e(TAG,"sending the data");
					String command = "SEND_DATA";
					state  = command;
					status = sendDataX();
				}
				else if(temp_state.contains("SEND_DATA")) {
					data_details.updateCount();
					
					Log.e(TAG,"sending the data");
					String command = "SEND_DATA";
					state  = command;
					status = sendDataImage();
				}
			}
			else if(data.contains("<IMG_UPDATE_SUCCESS>")){
				Log.e(TAG,"Image update process complete! Setting A2DP connection mandatory");
				skip_A2DP_flag = false;
				callback.progressStatusCallBack(50);
				sentStatus(true);
				stopListenThread();
				new Thread(new Runnable() {								
					@Override
					public void run() {						
						workerThread.interrupt();
						try {
							workerThread.join();
							callback.errorCallBack(true);
						} catch (InterruptedException e) {
							callback.errorCallBack(false);
							e.printStackTrace();
						}
						Log.e("ZZZZZZZZZZZ","calling the connect function");
						
					}
				}).start();
			}
			else if(data.contains("<FIRMWARE_UPDATE_SUCCESS>") ){
				sentStatus(true);
				stopListenThread();
				new Thread(new Runnable() {								
					@Override
					public void run() {
						try {
							workerThread.interrupt();
							workerThread.join();
							callback.errorCallBack(true);
						}
						catch (Exception e){
							e.printStackTrace();
							callback.errorCallBack(false);
							Log.e(TAG,"Error in starting start_program_flash");
						}
					}
				}).start();
			} 
			else if(data.contains("<FIRMWARE_UPDATE_FAILURE>")){
				sentStatus(false);
				callback.errorCallBack(false);	
				stopListenThread();
				new Thread(new Runnable() {								
					@Override
					public void run() {
						try {
							workerThread.interrupt();
							workerThread.join();
						}
						catch (Exception e){
							e.printStackTrace();
							Log.e(TAG,"Error in starting start_program_flash");
						}
					}
				}).start();
				status = false;
			}
			else if(data.contains("<INCORRECT_DATA>")){
				if(temp_state.contains("SEND_DATA")) {
					Log.e(TAG,"sending the data");
					String command = "SEND_DATA";
					state  = command;
					status = sendDataImage();
				}
				else {
					status = sendDataX();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error in check received data "+e.getMessage());
			status = false;
		}
		return status;
	}
	public String getBotName() {
		return bot_name;
	}
	/**
	 * Stores name even when it is empty or null, because reconnects read it back through
	 * getBotName; only a non-empty name opens the link.
	 */
	public boolean connect(String name){
		boolean status = false;
		bot_name = name;
		try {
			if (name!=null && !name.isEmpty()) {
				applicationLayer.onCreateView(name);
			   status = true;
			}
		}
	    catch(Exception e) {
	    	Log.e("TAG", "Exception :::"+e.getMessage());
	    }
		return status;
	}	
	
	public boolean getdataEnd() {
		return isEnd_of_BulkData;
	}
	public boolean dataChunkCheck() {
		return isEnd_of_datachunk;
	}
	
	/**
	 * Clears the end flags, the chunk cursor and the hash so that one update does not inherit
	 * another's progress.
	 */
	public void init() {		
		isEnd_of_BulkData = false;
		isEnd_of_datachunk = false;
		data_details = new DataDetails();		
		send_data_hash =0;
	}
	
	/**
	 * Cursor over the file being sent: getChunk reads at offset without moving it, and updateCount
	 * moves it only after the robot confirms the chunk, so a resend repeats the same bytes.
	 */
	public class DataDetails {
		int offset = 0;
		byte[] dataBytes = null;
        int length = 0;
        int remaining = 0;
        byte[] currChunk = null;
        int curr_chunk_size = 0;
        long currHash = 0;
        int count = 0;
        int image_chunk_start;
    	int num_image_chunk;
        public int getNum_image_chunk() {
			return num_image_chunk;
		}
		public void setNum_image_chunk(int num_image_chunk) {
			this.num_image_chunk = num_image_chunk;
		}
		public int getImage_chunk_start() {
			return image_chunk_start;
		}
		public void setImage_chunk_start(int image_chunk_start) {
			this.image_chunk_start = image_chunk_start;
		}
		int totalCount = 0;
        
        /**
         * Returns up to size bytes from offset and stores them in currChunk and currHash; for
         * length 10000 and size 4096 the chunks are 4096, 4096 and 1808 bytes, and at offset 10000
         * it returns null.
         */
        public byte[] getChunk(int size) {
            int greatestBound = offset + size;
            int dest_size;
            if (greatestBound >= length) {
                dest_size = length - offset;
            } else {
                dest_size = size;
            }
            
            Log.e(TAG,"current offset is "+offset+":"+size+":"+length+":"+dest_size);

            byte[] dest = null;
            
            if(dest_size <= 0) {
                return null;
            } else {                
                dest = new byte[dest_size];
                System.arraycopy(dataBytes, offset, dest, 0, dest_size);
                currChunk = dest;
                curr_chunk_size = dest_size;
                currHash = doHash(currChunk);
            }            
            
            return dest;
        }
        
        /**
         * Advances by the size of the last chunk fetched, so it must follow a getChunk call and
         * run once per confirmed chunk.
         */
        public void updateCount() {
        	count++;
        	offset += curr_chunk_size;
        }
	}
	
	/**
	 * Formats both numbers to four digits: 12 chunks from sector 3 give "<PRG_EXF=0012_0003>".
	 */
	public String sentImageTarget() {
		Log.e("ZZZZZZZZZZZ","we are in the bootloader firmware the connect function");
		String sChunks=String.format("%04d",data_details.getNum_image_chunk());
		String sSectorNo=String.format("%04d",data_details.getImage_chunk_start());
		String command = PROGRAM_EXECUTE_FLASH+sChunks+"_"+sSectorNo+">";
		String commandResult = sentCommand(command);
		if(commandResult == null) {
			Log.e(TAG,"error in sendTarget Program");
			commandResult = null;
		}
		else {
			Log.e(TAG, "sending image target");
		}
		return commandResult;
	}
	public String sentProgramTarget() {
		Log.e("ZZZZZZZZZZZ","we are in the bootloader firmware the connect function");
		String commandResult = sentCommand(PROGRAM_TARGET_FIRMWARE);
		if(commandResult == null) {
			Log.e(TAG,"error in sendTarget Program");
			commandResult = null;
		}
		return commandResult;
	}
	
	/**
	 * The reader starts only after the loopback command has gone out, and the reply to it sets the
	 * rest of the handshake going.
	 */
	public boolean sendLoopBack() {
		boolean status = false;
		String command = "<LOOPBACK_TEST_BYTE>";
		String commandResult = sentCommand(command);
		if(commandResult == null) {
			Log.e(TAG,"error sending loopback commadn ");
			status = false;
		}
		else {
			status = true;
			beginListenForData();
		}
		return status;
	}
	
    /**
     * Both branches pass status unchanged to errorCallBack.
     */
    public void sentStatus(boolean status) {
    	Log.e(TAG,"error callback status "+status);
    	if(!status) {
    		callback.errorCallBack(status);
    	}
    	else {  
    		callback.errorCallBack(status);
    	}
    }
    
	/**
	 * Always returns a size-byte array unless an exception occurs (then null); if the file is
	 * shorter, the read stops at end of stream and the remaining bytes stay zero.
	 */
	public static byte[] getFromSdcard(String _filename,int size)
   {
       byte[] bTxt = new byte[size];
   	Log.e(TAG,"Filename: "+_filename);
   	Log.e(TAG,"File size: "+size);
       try
       {
       	FileInputStream in = new FileInputStream(_filename);
       	
       	int read_bytes = 0;
       	while(read_bytes < size) {
       		int read_count=0;
       		read_count = in.read(bTxt, read_bytes, size - read_bytes);
       		if(read_count < 0) {
       			break;
       		}
       		read_bytes += read_count;
       	}
          
           in.close();
       }
       catch(Exception ex)
       {
        	Log.e(TAG, "error reading file from sd card "+_filename+":"+ex.getMessage());
        	bTxt = null;
       }
       
       return bTxt;
   }
	
	public boolean start_program_flash(final String src_file,final int size,final String name) {
		boolean status = false;		
		// Resets the transfer state before a new DataDetails replaces it below.
		init();
		final byte[] dataBytes = getFromSdcard(src_file, size);
		if(dataBytes == null) {
			Log.e(TAG,"error reading file from SD Card");
			callback.errorCallBack(false);	
		}
		else {
			FILESIZE = dataBytes.length;
			Log.e(TAG, "Program file size: "+FILESIZE);
			data_details = new DataDetails();
			data_details.dataBytes = dataBytes;
			data_details.length = dataBytes.length;
			data_details.offset = 0;
			data_details.remaining = dataBytes.length;
			// Number of chunks for progress: a 10000-byte file gives ceil(10000/4096) = 3.
			data_details.totalCount = (int) Math.ceil((double)data_details.length / dataChunkSize);
			Log.e(TAG, "Total chunk count: "+data_details.totalCount);
			program_update_flag = true;
			image_update_flag = false;
			// The update connects without A2DP; the flag is set back to false when the update
			// succeeds.
			skip_A2DP_flag = true;
			// With no name it skips connecting and calls errorCallBack(true) right away.
			if(name !=null) {
				connect(name);
			}
			else {
				callback.errorCallBack(true);
			}
			
			status = true;	
		}		
		return status;
	}
	
	public boolean start_image_flash(final String src_file,final int size,final String name,int start ,int number) {
		boolean status = false;		
		init();
		final byte[] dataBytes = getFromSdcard(src_file, size);
		if(dataBytes == null) {
			Log.e(TAG,"error reading file from SD Card");
			callback.errorCallBack(false);	
		}
		else {
			FILESIZE = dataBytes.length;
			Log.e(TAG, "Image file size: "+FILESIZE);
			data_details = new DataDetails();
			// The image path also carries the chunk count and start sector used in the PRG_EXF
			// command.
			data_details.setImage_chunk_start(start);
			data_details.setNum_image_chunk(number);
			data_details.dataBytes = dataBytes;
			data_details.length = dataBytes.length;
			data_details.offset = 0;
			data_details.remaining = dataBytes.length;
			data_details.totalCount = (int) Math.ceil((double)data_details.length / dataChunkSize);
			Log.e(TAG, "Total chunk count: "+data_details.totalCount);
			image_update_flag = true;
			program_update_flag = false;
			skip_A2DP_flag = true;
			if(name !=null) {
				connect(name);
			}
			else {
				callback.errorCallBack(true);
			}
			
			status = true;		
		}		
		return status;
	}
	
	/**
	 * Program path: sends one chunk padded with zeros to dataChunkSize, without its hash, which
	 * goes later in a HASH command; with no data left it sets isEnd_of_BulkData instead. It
	 * returns false only when the send fails.
	 */
	public boolean sendDataX() {
		boolean status = false;
		Log.e(TAG, "senddatax-->");
		byte[] value = data_details.getChunk(dataChunkSize);
        byte[] btvalue = new byte[dataChunkSize];
        Log.e(TAG,"completed gettting the chunk ");
        if(value == null) {
        	Log.e(TAG,"completed gettting the chunk,chunk is null ");
        	isEnd_of_BulkData = true;
        	isEnd_of_datachunk = false;
        	callback.progressStatusCallBack(50);
        }
        else {
        	isEnd_of_datachunk = true;
        	status = true;
        	System.arraycopy(value, 0, btvalue, 0, value.length);
        	Log.e(TAG,"sending the chunk data");
            status = applicationLayer.instance.sendCommand(btvalue);
            if(!status) {
            	Log.e(TAG,"ERROR IN SENDING DATA");
            	return status;
            }else {
            	Log.e(TAG,"completed sending the chunk data");
            	
            }
            Log.e(TAG,"Value length" + value.length);
            // count is the number of confirmed chunks, so it reads 0 on the first send; the value
            // is halved so this stage spans 0 to 50.
            int bootloader_progress = (int) ((data_details.count / (float)data_details.totalCount) * 100);
            Log.e(TAG, "Bootloader process progress: "+bootloader_progress);
            callback.progressStatusCallBack(bootloader_progress/2);
        }  
        return true;
	}
	
	/**
	 * Image path: each packet is the zero-padded chunk followed by its 15-byte hash string, 4096 +
	 * 15 = 4111 bytes, and returns true only when the send succeeds.
	 */
	public boolean sendDataImage() {
		boolean status = false;
		Log.e(TAG, "sendDataImage-->");
		byte[] value = data_details.getChunk(dataChunkSize);
		Log.e(TAG,"completed gettting the chunk ");
        byte[] btvalue = new byte[dataChunkSize];
        System.arraycopy(value, 0, btvalue, 0, value.length);
        // chunk is followed by its hash as a zero-terminated decimal string
        byte[] hashbytes = longToBytes(doHash(btvalue));
    	byte[] btvalue2 = new byte[dataChunkSize+hashbytes.length];
    	System.arraycopy(btvalue, 0, btvalue2, 0, btvalue.length);
    	System.arraycopy(hashbytes, 0, btvalue2, btvalue.length, hashbytes.length);
    	Log.e(TAG,"sending the chunk data");
        status = applicationLayer.instance.sendCommand(btvalue2);
        
        if(!status) {
        	Log.e(TAG,"ERROR IN SENDING DATA");
        } else {
            Log.e(TAG,"completed sending the chunk data");                	            	
            Log.e(TAG,"Value length" + value.length);
            int bootloader_progress = (int) ((data_details.count / (float)data_details.totalCount) * 100);
            Log.e(TAG, "Bootloader process progress: "+bootloader_progress);
            callback.progressStatusCallBack(bootloader_progress/2);
            return true;
        }
        return status;
	}
}
