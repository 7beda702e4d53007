/*
 * Callbacks reporting VID, PID and version bytes with dongle status, and firmware version,
 * sub-version and build numbers.
 */
package com.alderix.listener;

public interface InfoListener {
	public void onVID_PID_VERSION_Received(byte[] vid, byte[] pid, byte[] version, 
			int dongleStatus, boolean newDongle);

	public void onFirmwareVersion(int version, int subVersion, int build, boolean isGroup);
}
