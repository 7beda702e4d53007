package com.alderix.listener;

import java.util.UUID;

/**
 * Callbacks raised while a device is being associated; only the parameter names and types are
 * known here, not how they are interpreted.
 */
public interface AssociationListener {
	
	public void newUuid(UUID uuid, int success, int anything, int anything2);
	
	public void deviceAssociated(boolean status);
	
	public void deviceReAssociated(boolean status);

	public void upgradeDeviceId(int deviceId, int newDeviceId, String deviceName);
	
	public void associationProgress(int progressType, String str);
}
