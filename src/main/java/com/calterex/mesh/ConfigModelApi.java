/*
 * Sends configuration messages: getInfo posts a tracked request that reports through
 * MESSAGE_CONFIG_DEVICE_INFO, and resetDevice sends an 8-byte packet with no payload and no
 * request id.
 */
package com.calterex.mesh;

final public class ConfigModelApi {

	public static final int MODEL_NUMBER = 0x0001;
	
	public enum DeviceInfo {
	    UUID_LOW,
	    UUID_HIGH,
	    MODEL_LOW,	
	    MODEL_HIGH,
	    VID_PID_VERSION,
	    APPEARANCE,
	    LAST_ETAG
	}
	
	public static int getInfo(int deviceId, DeviceInfo info) {
	
		Packet packetToSend = PacketController.getInstance().createPacket(10,(byte) 11,PacketController.getInstance().getSourceAddress(),deviceId);
		int index = 8;
		// The enum's ordinal is the byte sent, so reordering or inserting DeviceInfo constants
		// changes which value a device is asked for; UUID_LOW sends 0 and LAST_ETAG sends 6.
		packetToSend.setByte((byte) info.ordinal(), index++);
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		
		return PacketController.getInstance().postRequest(packetToSend, 7, null, MeshService.MESSAGE_CONFIG_DEVICE_INFO);
	}
	
	public static void resetDevice(int deviceId) {
		Packet packetToSend = PacketController.getInstance().createPacket(8,(byte) 4,PacketController.getInstance().getSourceAddress(),deviceId);
		PacketController.getInstance().postSend(packetToSend);	
	}
}
