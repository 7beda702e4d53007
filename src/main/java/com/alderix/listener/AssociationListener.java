/*
 * Callback interface for association events: a found UUID with its hash, signal strength and
 * device id, association and re-association results, device id upgrades, and progress messages.
 */
package com.alderix.listener;

import java.util.UUID;

/**
 * Callbacks raised while a device is being associated.
 */
public interface AssociationListener {
	
	public void newUuid(UUID uuid, int uuidHash, int rssi, int deviceId);
	
	public void deviceAssociated(boolean status);
	
	public void deviceReAssociated(boolean status);

	public void upgradeDeviceId(int uuidHash, int deviceId, String deviceName);
	
	public void associationProgress(int progressType, String str);
}
