package com.alderix.group;

import com.alderix.device.Device;
import com.alderix.pagerView.ITypeArrayList;

/**
 * A light or group with a check mark, as listed on the light and group edit screens; the twin of
 * CheckedSceneListItem, holding an RSSI text in place of the scene key.
 */
public final class CheckedListItem implements ITypeArrayList
{
	private boolean checked;
	private Device device;
	/**
	 * Appended to the device name on the association screen, so it must not be null.
	 */
	private String deviceRssi = "";

	public CheckedListItem(boolean checked, Device device)
	{
		this.checked = checked;
		this.device = device;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public Device getDevice()
	{
		return device;
	}

	public String getDeviceRssi()
	{
		return deviceRssi;
	}

	public void setDeviceRssi(String rssi)
	{
		this.deviceRssi = rssi;
	}
}
