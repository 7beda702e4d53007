/*
 * Builds one acknowledged attention request and posts it through the shared PacketController,
 * returning the id that postRequestWithOpcode gives back.
 */
package com.calterex.mesh;

final public class AttentionModelApi {

	public static final int MODEL_NUMBER = 0x000E;

	public static int setState(int deviceId, boolean attractAttention, int duration) {
		// Opcode -124 (0x84) identifies attention messages
		Packet packetToSend = PacketController.getInstance().createPacket(13,(byte) -124,PacketController.getInstance().getSourceAddress(),deviceId);
		// The payload begins at byte 8: type 0 at 8, the flag at 9, a two-byte duration at 10 to
		// 11, and the sequence number at 12, matching the 13 passed to createPacket.
		int index = 8;
		int packetDataType = 0;
		packetToSend.setByte((byte) packetDataType, index++);
		packetToSend.setByte((byte) (attractAttention ? 1 : 0), index++);
		packetToSend.setInt(duration, index,2,true);
		index +=2;
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		return PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -124,(byte)1);
	}
}
