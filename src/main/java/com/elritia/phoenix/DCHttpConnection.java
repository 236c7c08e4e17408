/*
 * Runs one HTTP request on its own thread and holds the result for a polling caller. The
 * constructor prepares the thread, and start() records the start time and launches run(). run()
 * sends the headers and body, reads the response headers and body into fields, and sets the state
 * last. Callers poll getState() and, once it reports success, read the data, length and headers;
 * before that those getters return null or 0.
 */
package com.elritia.phoenix;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DCHttpConnection implements Runnable {
	
	public enum CONNECTION_STATE {
		CONNECTION_ERROR(-1),
		CONNECTION_IN_PROGRESS(0),
		CONNECTION_FINISHED_FAILED(1),
		CONNECTION_FINISHED_SUCCESS(2);
	 
		private final int mID;
		 
		private CONNECTION_STATE(int id) {
			mID = id;
		}
		 
		public int getValue() {
			return mID;
		}		
	}	
	
	/**
	 * The constructor picks a method by its index in this order: 0 NONE, 1 POST, 2 GET, 3 PUT.
	 */
	public enum HTTP_METHODS {
		METHOD_NONE("NONE"),
		METHOD_POST("POST"),
		METHOD_GET("GET"),
		METHOD_PUT("PUT");
	 
		private final String mMethod;
		 
		private HTTP_METHODS(String method) {
			mMethod = method;
		}
		 
		public String getValue() {
			return mMethod;
		}		
	}		

	private static final int READ_CHUNK_LENGTH  = 4096;

	private long		mID;
	private String		mURL;
	private HTTP_METHODS mMethod;
	private byte[] 		mHeaders;
	private byte[] 		mData;
	private int 		mTimeout;
	private long 		mConnectionStart;
	/**
	 * Written by the worker thread as its last step; volatile so that a poller which sees success
	 * also sees the data and headers written before it.
	 */
	private volatile CONNECTION_STATE mState = CONNECTION_STATE.CONNECTION_IN_PROGRESS;
	private byte[] 		mReceivedData;
	private String[] 	mReceivedHeaders;
	private int 		mReceivedDataLength;
	private boolean 	mCancel;	
	private boolean 	mCallNative;

	private Thread 		mThread;
	
	public long getID() {
		return mID;
	}
	
	public CONNECTION_STATE getState() {
		// An unfinished request past its deadline reports an error even though the worker thread
		// keeps running.
		return (mState == CONNECTION_STATE.CONNECTION_IN_PROGRESS && isTimeout()) ? CONNECTION_STATE.CONNECTION_ERROR : mState;
	}
	
	/**
	 * Have we timed out
	 */
	public boolean isTimeout() {
		// Measures the whole request in milliseconds from start(); a timeout of 0, or a call
		// before start(), gives true at once.
		return (System.currentTimeMillis() - mConnectionStart) >= mTimeout;
	}
	
	/**
	 * @return byte array containing the received data 
	 */	
	public byte[] getReceivedData() {
		switch(mState) {
			case CONNECTION_FINISHED_SUCCESS:
				return mReceivedData;
		default:
			break;
		};
			
		return null;
	}
	
	/**
	 * @return number of bytes in received data 
	 */		
	public int getReceivedDataLength() {
		switch(mState) {
			case CONNECTION_FINISHED_SUCCESS:
				return mReceivedDataLength;
		default:
			break;
		};
			
		return 0;
	}

	/**
	 * @return array with the received headers (key1, value1, key2, value2, ...)
	 */		
	public String[] getReceivedHeaders() {
		switch(mState) {
			case CONNECTION_FINISHED_SUCCESS:
				return mReceivedHeaders;
			default:
				break;
		};

		return null;
	}

	public boolean shouldCallNative() {
		return mCallNative;
	}
	
	/**
	 * Frees up resources used by this object
	 */	
	public void clear() {
		// Headers and state are kept, so after this a successful connection still returns its
		// headers but gives null data and length 0.
		mReceivedData = null;
		mReceivedDataLength = 0;
		mThread = null;
	}
	
	/**
	 * Starts this connection
	 */	
	public void start() {
		mConnectionStart = System.currentTimeMillis();
		mThread.start();
	}
	
	public void stop() {
		mCancel = true;
	}
	
	public DCHttpConnection(long id, String url, int method, byte[] headers, byte[] data, int timeout, boolean callNative) {
		mID = id;
		
		mURL = url;
		// An index outside 0 to 3 throws here, so no connection is created.
		mMethod  = HTTP_METHODS.values()[method];
		mHeaders = headers;
		mData    = data;
		mTimeout = timeout;
		mReceivedData = null;
		mReceivedDataLength = 0;
		mCancel = false;
		mCallNative = callNative;
		mThread = new Thread(this);
	}
	
	
	public void run() {

		HttpURLConnection httpConnection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null; 

		try { 		
			URL url = new URL(mURL);
			
			httpConnection = (HttpURLConnection) url.openConnection();

			httpConnection.setConnectTimeout(mTimeout);
			httpConnection.setReadTimeout(mTimeout);
			httpConnection.setDoInput(true);
			httpConnection.setUseCaches(false);
			
			httpConnection.setRequestMethod(mMethod.getValue());
			
			if( mHeaders != null ) {
				// Each 'Name: value' line of the header block, decoded with the default charset,
				// becomes one request property. For example 'Accept: text/plain\r\nX-Id:7' adds
				// Accept and X-Id, and lines without a colon are skipped.
				Pattern p = Pattern.compile("([^:\\r\\n]+):[ \\t]*([^\\r\\n]*)");
			    Matcher m = p.matcher(new String(mHeaders));
			    while(m.find()) {
			    	  httpConnection.addRequestProperty(m.group(1), m.group(2));
			    }
			}
			
			if( mData != null ) {
				httpConnection.setDoOutput(true);
				httpConnection.addRequestProperty("Content-Length", "" + mData.length);
				outputStream = httpConnection.getOutputStream();
				outputStream.write(mData);
				outputStream.flush();
			}
			
			int responseCode = -1;

			try { 
				// On failure -1 stays, which is below 400, so the input stream is requested.
				responseCode = httpConnection.getResponseCode();
			} catch (Exception e) {
				responseCode = -1;
			} 			

			if(!mCancel) {
				
				mReceivedHeaders = null;

				Map<String, List<String>> headers = httpConnection.getHeaderFields();

				if(headers != null) {						
					// Two slots per header name; the values of a repeated header are joined with
					// ', '.
					mReceivedHeaders = new String[headers.size() * 2]; 

					int i = 0;
					for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					  String key = entry.getKey();
					  String value = TextUtils.join(", ", entry.getValue());
					  mReceivedHeaders[i] = key;
					  mReceivedHeaders[i + 1] = value;
					  i += 2;
					}
				}

				
				// Any answer below 400 has its body in the input stream; an error without a body
				// gives an empty one.
				if(responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
					inputStream = httpConnection.getInputStream();
				} else {
					inputStream = httpConnection.getErrorStream();
				}
				if(inputStream == null) {
					inputStream = new ByteArrayInputStream(new byte[0]);
				}
							
				int readIndex  = 0;
				int readLength = READ_CHUNK_LENGTH;
				
				
				// readIndex counts the bytes stored and readLength the free space after them; when
				// the buffer fills, it is copied into one READ_CHUNK_LENGTH bytes larger. For a
				// 5000-byte body, 4096 bytes fill the first buffer, it grows to 8192, then 904
				// more arrive, so readIndex ends at 5000.
				mReceivedData = new byte[readLength];

				while (true) {
					int read = inputStream.read(mReceivedData, readIndex, readLength);
					if(read < 0) {
						break;
					}
					readIndex += read;
					readLength -= read;
					if(readLength <= 0 ) {
						readLength = READ_CHUNK_LENGTH;
						byte[] oldData = mReceivedData;
						mReceivedData = new byte[readIndex+readLength]; 
						System.arraycopy(oldData, 0, mReceivedData, 0, readIndex);
					}
				}
				// The array is usually longer than the body, so callers must use this length
				// rather than the array size.
				mReceivedDataLength = readIndex;

				inputStream.close();
				inputStream = null;

				mState = CONNECTION_STATE.CONNECTION_FINISHED_SUCCESS;
			} else {
				mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
			}
		} catch (Exception e) {
			// Any exception, such as a malformed URL or a stream failure, ends the request as
			// failed.
			mState = CONNECTION_STATE.CONNECTION_FINISHED_FAILED;
		} finally {
			try { outputStream.close(); } catch(Exception e) {}
			try { inputStream.close(); } catch(Exception e) {}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
	}
		
}
