/*
 * Setters through which a light's state is pushed: the comm and remember flags, a power byte, a
 * colour temperature in kelvin, the device id, RGB bytes and a level.
 */
package com.alderix.listener;

public interface LightStateListener {
	public void setCommWithRem(boolean commState, boolean rememberState);
	public void setPower(byte powerState);
	public void setColorTemp(int kelvin);
	public void setLightDeviceId(int deviceId);
	public void setRGBState(byte r, byte g, byte b);
	public void setLevel(byte level);
}
