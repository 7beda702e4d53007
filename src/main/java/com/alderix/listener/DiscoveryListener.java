package com.alderix.listener;

/**
 * Callbacks carrying a device id, UUID hash and model bitmap, for an existing or a new device.
 */
public interface DiscoveryListener {
	public void queryDeviceInfo(int deviceId, int uuidHash, long modelLow, boolean showToast);
	
	public void createNewDevice(int deviceId, int uuidHash, long modelLow, boolean showToast);
}
