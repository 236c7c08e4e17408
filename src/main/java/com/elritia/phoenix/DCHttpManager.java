/*
 * Tracks concurrent HTTP requests by numeric id and reports their outcomes to native code.
 * request() starts a DCHttpConnection and stores it. pump(), called repeatedly, reads each
 * connection's state, calls the native failure or completion callback when asked to, and drops
 * finished entries. cancel() drops one without a callback, and status() reports its state code.
 */
package com.elritia.phoenix;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;

public class DCHttpManager {
	private LongSparseArray<DCHttpConnection> mConnections = new LongSparseArray<DCHttpConnection>();
	private ArrayList<Long> mRemoveList = new ArrayList<Long>();
	private long mCumulativeID = 0;
	
	public DCHttpManager() {
		nativeInit();
	}
	
	/**
	 * Finished ids are collected first and removed after the loop, since removing during it would
	 * shift the indices that keyAt relies on.
	 */
	public void pump() {
		int size = mConnections.size();
		for(int i = 0; i < size; i++) {
			long request = mConnections.keyAt(i);
			DCHttpConnection connection  = mConnections.get(request);

			if(connection != null) {
				switch(connection.getState()) {
					case CONNECTION_ERROR:
					case CONNECTION_FINISHED_FAILED:
						// Keeps a timed-out worker from reading the body if it has not yet reached
						// its cancel check.
						connection.stop();
						if(connection.shouldCallNative()) {
							nativeOnConnectionFailed(request);
						}
	
						mRemoveList.add(request);
						break;
					case CONNECTION_FINISHED_SUCCESS:
						if(connection.shouldCallNative()) {							
							nativeOnConnectionComplete(request, connection.getReceivedData(), connection.getReceivedDataLength(), connection.getReceivedHeaders());
						}
						// The body is freed only after the native callback has returned.
						connection.clear();
						mRemoveList.add(request);
						break;
					default:
						break;
				}
			}
		}
		
		if(!mRemoveList.isEmpty()) {
			for(Long request : mRemoveList) {
				mConnections.remove(request);
			}			
			mRemoveList.clear();
		}
	}
	
	public long request(String url,int method, byte[] headers, byte[] data, int timeout, boolean callNative) {	
		long id = getNewID();
		DCHttpConnection connection = new DCHttpConnection(id, url, method, headers, data, timeout, callNative);
		connection.start();
		mConnections.put(id, connection);
		return id;
	}

	public void cancel(long request) {
		DCHttpConnection connection  = mConnections.get(request);
		if(connection != null) {
			connection.stop();
			mConnections.remove(request);
		}
	}

	public int status(long request) {
		DCHttpConnection connection  = mConnections.get(request);
		// An unknown or already removed id reports -1, the same code as an error.
		return connection != null ? connection.getState().getValue() : DCHttpConnection.CONNECTION_STATE.CONNECTION_ERROR.getValue();
	}

 	private long getNewID() {
		return mCumulativeID++;
 	}

	private native void nativeInit();
	private native void nativeOnConnectionFailed(long requestId);
	private native void nativeOnConnectionComplete(long requestId, byte[] data, int dataLength, String[] headers);
}
