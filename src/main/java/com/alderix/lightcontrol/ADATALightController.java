/*
 * Light operations addressed by a mesh device id: colour, temperature, power and remember mode,
 * scene and dynamic-scene setup and recall, and debug commands. The one implementation shown packs
 * each call into a single LightModelApi.setRgb call.
 */
package com.alderix.lightcontrol;

public interface ADATALightController
{

	public void setRGB(int deviceID, byte r, byte g, byte b);
	
	/**
	 * The implementation shown sends only the low 16 bits of t, high byte first.
	 */
	public void setColorTemperature(int deviceID, int t, byte l);
	
	public void setPower(int deviceID, boolean onOff);
	
	public void enableLightRememberMode(int deviceID,boolean enable);
	
	public void setupSceneWithRGB(int deviceID,int sceneID, byte r, byte g, byte b);

	public void setupSceneWithColorTemperature(int deviceID,int sceneID, int t, byte l);
	
	public void gotoScene(int deviceID, int sceneID);

	public void setupDynamicScene(int deviceID,int order,int sceneID, int duration);
	
	public void startDynamicScene(int deviceID,boolean startOrStop);
	
	public void setupDebugMode(int deviceID,int cmd);
	
	public void setupDebugModeTimer(int deviceID,int cmd,int timer);

}
