package com.alderix.listener;

/**
 * Reports a removed device id and the hasNews-style flag with it.
 */
public interface RemovedListener {
	public void onDeviceRemoved(int deviceId, boolean isNews);
}
