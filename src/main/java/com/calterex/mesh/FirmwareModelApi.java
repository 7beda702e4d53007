/*
 * Builds firmware version and update packets, each carrying only a sequence byte at index 8 of a
 * 9-byte packet.
 */
package com.calterex.mesh;

final public class FirmwareModelApi {

	public static final int MODEL_NUMBER = 0x0009;

	public static int getVersionInfo(int deviceId) {

		Packet packetToSend = PacketController.getInstance().createPacket(9,(byte) 120,PacketController.getInstance().getSourceAddress(),deviceId);
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), 8);
		// Only the version query is tracked, posted with 121 as the value paired with opcode 120;
		// the returned id identifies the request.
		return PacketController.getInstance().postProcessorRequest(packetToSend, 121);
	}

	public static void setUpdateRequired(int deviceId) {

		Packet packetToSend = PacketController.getInstance().createPacket(9,(byte) 122,PacketController.getInstance().getSourceAddress(),deviceId);
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), 8);
		// The update flag is sent untracked, so this method has no id to return.
		PacketController.getInstance().postSend(packetToSend);
	}
}
