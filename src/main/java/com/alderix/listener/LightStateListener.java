package com.alderix.listener;

/**
 * Setters pushing a light's state; colour and level arrive as raw bytes.
 */
public interface LightStateListener {
	public void setCommWithRem(boolean comm, boolean remote);
	public void setPower(byte b);
	public void getColorTemp(int y);
	public void getLightDeviceId(int deviceId);
	public void setRGBState(byte r, byte g, byte b);
	public void setLevel(byte b);
}
