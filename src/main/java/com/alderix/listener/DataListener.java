/*
 * Callbacks delivering raw bytes received for a device id, and a UI timeout signal.
 */
package com.alderix.listener;

public interface DataListener {
	public void dataReceived(int deviceId, byte[] data);
	
	public void UITimeout();
}
