/*
 * Sends bearer set and get requests; both posts use opcode -127 with the argument 2 and return the
 * resulting request id.
 */
package com.calterex.mesh;

final public class BearerModelApi {

	public static int MODEL_NUMBER = 0x000B;

	public static int setState(int deviceId, int bearerRelayActive, int bearerEnabled, boolean promiscuous) 
	{
		// Opcode -127 (0x81) identifies bearer messages
		Packet packetToSend = PacketController.getInstance().createPacket(15,(byte) -127,PacketController.getInstance().getSourceAddress(),deviceId);
		// Layout: type 0 at 8, relay at 9 to 10, enabled at 11 to 12, promiscuous at 13, sequence
		// at 14, so 15 bytes.
		int index = 8;
		int packetDataType = 0;
		packetToSend.setByte((byte) packetDataType, index++);
		packetToSend.setInt(bearerRelayActive, index, 2, true);
		index += 2;
		packetToSend.setInt(bearerEnabled, index, 2, true);
		index += 2;
		packetToSend.setByte(promiscuous ? (byte)1 : (byte)0, index);
		// Index was not advanced after the promiscuous byte, so the sequence position 14 is
		// written directly, one past index 13.
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), 14);
		return PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -127,(byte)2);
	}

	public static int getState(int deviceId) 
	{
		Packet packetToSend = PacketController.getInstance().createPacket(10,(byte) -127,PacketController.getInstance().getSourceAddress(),deviceId);
		int index = 8;
		// Type 1 marks a read; only the sequence number follows at 9, giving 10 bytes.
		int packetDataType = 1;
		packetToSend.setByte((byte) packetDataType, index++);
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		return PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -127,(byte)2);

	}
}
