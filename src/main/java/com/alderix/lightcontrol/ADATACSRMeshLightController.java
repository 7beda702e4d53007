/*
 * Implements ADATALightController as a lazily created singleton. Each light operation becomes one
 * LightModelApi.setRgb call that packs the arguments into three bytes plus a command byte. Device
 * ids fall into fixed ranges: 0 is broadcast, 1 to 32767 are groups, 32768 is the system id, and
 * 32769 to 65535 are single devices. Scene and dynamic-scene setup OR a scene number or an order
 * into a command base. Debug mode sends whatever tag bytes ADATANotificatioInstance currently
 * holds, which stay 0 until createVerificationData runs.
 */
package com.alderix.lightcontrol;

import com.calterex.mesh.LightModelApi;

public class ADATACSRMeshLightController implements ADATALightController
{
	// Device IDs
	public static final int		BROADCAST_DEVICE_ID			= 0;
	/**
	 * The ranges do not overlap. SYSTEM_DEVICE_ID (32768) sits between the group limit and the
	 * single-device base.
	 */
	public static final int		GROUP_DEVICE_ID_BASE		= 1;
	public static final int		GROUP_DEVICE_ID_LIMIT		= 32767;
	public static final int		SINGLE_DEVICE_ID_BASE		= 32769;
	public static final int		SINGLE_DEVICE_ID_LIMIT		= 65535;
	public static final int		SYSTEM_DEVICE_ID			= 32768;
	
	// Light Model CMD IDs
	private static final byte	ADATA_LIGHT_SET_RGB_CMD					= 0x00;
	/**
	 * These bytes go in setRgb's command argument. The two bases, 0x20 and 0x40, leave their low
	 * bits free for a scene number or an order.
	 */
	private static final byte	ADATA_LIGHT_SET_COLORTEMPERATURE_CMD	= 0x01;
	private static final byte	ADATA_LIGHT_GOTO_SCENE_CMD				= 0x02;
	private static final byte	ADATA_LIGHT_START_DYNAMIC_SCENE_CMD		= 0x03;
	private static final byte	ADATA_LIGHT_SET_POWER_CMD				= 0x04;
	private static final byte	ADATA_LIGHT_SET_REMEMBER_CMD			= 0x05;
	private static final byte	ADATA_LIGHT_SET_SCENE_CMD_BASE			= 0x20;
	private static final byte	ADATA_LIGHT_SET_DYNAMIC_SCENE_CMD_BASE	= 0x40;
	private static final byte	ADATA_LIGHT_DEBUG_CMD		= 0x1F;

	private static Object		instanceLock		= new Object();
	private static ADATACSRMeshLightController	instance			= null;
	
	/**
	 * Only the null check and the creation are locked. Once instance is set it never changes, so
	 * returning it outside the lock always gives the same object.
	 */
	public static ADATACSRMeshLightController getController()
	{
		synchronized (instanceLock)
		{
			if (instance == null)
			{
				instance = new ADATACSRMeshLightController();
			}
		}
		return instance;
	}
	
	private ADATACSRMeshLightController()
	{
	}
	
	public boolean isSingleDevice(int deviceID)
	{
		// Both bounds are inclusive. For example, 32768 counts as neither single nor group, and 0
		// counts only as broadcast.
		return (deviceID >= SINGLE_DEVICE_ID_BASE && deviceID <= SINGLE_DEVICE_ID_LIMIT);
	}

	public boolean isGroupDevice(int deviceID)
	{
		return (deviceID >= GROUP_DEVICE_ID_BASE && deviceID <= GROUP_DEVICE_ID_LIMIT);
	}

	public boolean isBroadcast(int deviceID)
	{
		return (deviceID == BROADCAST_DEVICE_ID);
	}

	public boolean isSystemDevice(int deviceID)
	{
		return (deviceID == SYSTEM_DEVICE_ID);
	}
	
	
	
	@Override
	public void setRGB(int deviceID, byte r, byte g, byte b)
	{
		LightModelApi.setRgb(deviceID, r, g, b, ADATA_LIGHT_SET_RGB_CMD, 0, false);
	}
	
	@Override
	public void setColorTemperature(int deviceID, int t, byte l)
	{
		// The temperature goes high byte first. For t = 6500 (0x1964) the bytes are 0x19 then
		// 0x64, bits above 16 are dropped, and the level l goes third.
		LightModelApi.setRgb(deviceID, (byte) ((t >> 8) & 0xFF), (byte)(t & 0xFF), l, ADATA_LIGHT_SET_COLORTEMPERATURE_CMD, 0, false);
	}

	@Override
	public void setPower(int deviceID, boolean state)
	{
		// On sends 0x80 (top bit set) and off sends 0.
		byte value = state ? (byte)0x80:(byte)0;

		LightModelApi.setRgb(deviceID, value, (byte)0, (byte)0, ADATA_LIGHT_SET_POWER_CMD, 0, false);
	}

	@Override
	public void enableLightRememberMode(int deviceID, boolean state)
	{
		byte value = state?(byte)1:(byte)0;
		
		LightModelApi.setRgb(deviceID, value, (byte)0, (byte)0, ADATA_LIGHT_SET_REMEMBER_CMD, 0, false);
	}
	
	@Override
	public void setupSceneWithRGB(int deviceID, int sceneID, byte r, byte g, byte b)
	{
		byte cmdBase = ADATA_LIGHT_SET_SCENE_CMD_BASE;
		
		// The scene number fills bits 1 upward and bit 0 marks RGB. For sceneID 3 the command is
		// 0x20 | 0x06 = 0x26. A sceneID of 16 or more sets the base bits themselves, so 16 gives
		// 0x20 again.
		byte idOfScene = (byte) (sceneID << 1);
		byte cmd = (byte) (cmdBase| idOfScene);

		LightModelApi.setRgb(deviceID, r, g, b, cmd, 0, false);
	}

	@Override
	public void setupSceneWithColorTemperature(int deviceID,int sceneID, int t, byte l)
	{
		byte cmdBase = ADATA_LIGHT_SET_SCENE_CMD_BASE;
		
		byte idOfScene = (byte) (sceneID << 1);
		// Bit 0 set marks a colour-temperature scene. For sceneID 3 the command is 0x27, and the
		// temperature bytes follow the same order as setColorTemperature.
		byte cmd = (byte) (cmdBase | idOfScene | 1);
		
		LightModelApi.setRgb(deviceID, (byte) ((t >> 8) & 0xFF), (byte)(t & 0xFF), l, cmd, 0, false);
	}

	@Override
	public void gotoScene(int deviceID, int sceneID)
	{
		// The scene number goes in the high nibble, so sceneID 2 gives 0x20. Bits above the byte
		// are cut off, so sceneID 16 becomes 0.
		byte sceneIdentifier = (byte) (sceneID << 4);
		
		LightModelApi.setRgb(deviceID,  sceneIdentifier, (byte)0, (byte)0, ADATA_LIGHT_GOTO_SCENE_CMD, 0, false);
	}
	
	@Override
	public void setupDynamicScene(int deviceID, int order, int sceneID, int duration)
	{
		byte cmdBase = ADATA_LIGHT_SET_DYNAMIC_SCENE_CMD_BASE;
		
		// The order is ORed into 0x40, so order 1 gives 0x41. An order of 64 or more reaches bits
		// outside the base.
		byte cmd = (byte) (cmdBase | order);
		
		// Worked example: sceneID 2 and duration 300 (0x12C) give (0x20 | 0x01) = 0x21, and the
		// minor byte is 0x2C. Only durations up to 4095 keep their high bits out of the scene
		// nibble.
		byte sceneIdentifier = (byte) (  (sceneID << 4) | (duration >> 8) );
		byte durationMinorPart = (byte) (duration & 0xFF) ;
		
		// scene id in the high nibble of the first byte, duration split across the first and second bytes
		LightModelApi.setRgb(deviceID,  sceneIdentifier, durationMinorPart, (byte)0, cmd, 0, false);
	}

	@Override
	public void startDynamicScene(int deviceID, boolean startOrStop)
	{
		// Start sends 0x80 and stop sends 0.
		byte cmd = startOrStop?(byte)0x80:(byte)0;

		LightModelApi.setRgb(deviceID,  cmd, (byte)0, (byte)0, ADATA_LIGHT_START_DYNAMIC_SCENE_CMD, 0, false);		
	}

	@Override
	public void setupDebugMode(int deviceID, int cmd) 
	{	
		// The tag bytes are read from the shared notification singleton at call time, so they
		// match the last createVerificationData call.
		byte tagHigh = ADATANotificatioInstance.getInstance().getVerificationHighData();
		
		byte tagLow = ADATANotificatioInstance.getInstance().getVerificationLowData();

		LightModelApi.setRgb(deviceID,  (byte)cmd, tagHigh, tagLow, ADATA_LIGHT_DEBUG_CMD, 0, false);		
	
	}
	
	@Override
	public void setupDebugModeTimer(int deviceID, int cmd, int timer) {
		// Both cmd and timer are cut to their low 8 bits, so a timer of 300 is sent as 44. The
		// middle byte is always 0.
		LightModelApi.setRgb(deviceID,  (byte)cmd, (byte)0x0, (byte)timer, ADATA_LIGHT_DEBUG_CMD, 0, false);

	}
	
}
