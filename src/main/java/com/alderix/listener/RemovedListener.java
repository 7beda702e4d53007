package com.alderix.listener;

/**
 * Reports a removed device id and whether the removal succeeded.
 */
public interface RemovedListener {
	public void onDeviceRemoved(int deviceId, boolean success);
}
