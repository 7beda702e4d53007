package com.alderix.listener;

/**
 * Callbacks carrying a device id and time, either for an existing device or a new one.
 */
public interface DiscoveryListener {
	public void queryDeviceInfo(int deviceId, int stateId, long deviceTime, boolean hasNews);
	
	public void createNewDevice(int deviceId, int nameId, long deviceTime, boolean hasNews);
}
