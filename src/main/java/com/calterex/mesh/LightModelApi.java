/*
 * Builds light control messages, all under opcode -118, with a message-type byte at index 8
 * choosing the operation. Acknowledged variants add a trailing sequence number and post through
 * postRequestWithOpcode, returning its id. Unacknowledged variants omit the sequence byte, so
 * their packet is one byte shorter, and go out through postSend.
 */
package com.calterex.mesh;

public final class LightModelApi {

	public static final int MODEL_NUMBER = 0x0014;

	public static int setRgb(int deviceId, byte red, byte green, byte blue, byte level, int transitionTime, boolean isAck) {

		Packet packetToSend;
		int requestId = 0;

		if (isAck) {
			// Acknowledged RGB: type 3, level at 9, red, green and blue at 10 to 12, transition at
			// 13 to 14, sequence at 15, so 16 bytes.
			packetToSend = PacketController.getInstance().createPacket(16,(byte) -118,PacketController.getInstance().getSourceAddress(),deviceId);
			int index = 8;
			packetToSend.setByte((byte) 3, index++); // Message type
			packetToSend.setByte(level, index++);
			packetToSend.setByte(red, index++);
			packetToSend.setByte(green, index++);
			packetToSend.setByte(blue, index++);
			packetToSend.setInt(transitionTime, index, 2, true); // transition
			index += 2;
			packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
			requestId = PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -118,(byte) 8);
		} else {
			// Unacknowledged RGB uses type 2 and the same fields, ending at the transition's byte
			// 14, which gives 15 bytes with no sequence.
			packetToSend = PacketController.getInstance().createPacket(15,(byte) -118,PacketController.getInstance().getSourceAddress(),deviceId);
			int index = 8;
			packetToSend.setByte((byte) 2, index++); // Message type
			packetToSend.setByte(level, index++);
			packetToSend.setByte(red, index++);
			packetToSend.setByte(green, index++);
			packetToSend.setByte(blue, index++);
			packetToSend.setInt(transitionTime, index, 2, true); // transition
			PacketController.getInstance().postSend(packetToSend);
		}
		// requestId stays 0 when the message is unacknowledged.
		return requestId;
	}

	public static int setLevel(int deviceId, byte level, boolean isAck) {

		Packet packetToSend;
		int requestId = 0;

		if (isAck) {
			// Acknowledged level: type 1 at 8, level at 9, sequence at 10, so 11 bytes; the
			// unacknowledged form uses type 0 and stops at byte 9.
			packetToSend = PacketController.getInstance().createPacket(11,(byte) -118,PacketController.getInstance().getSourceAddress(),deviceId);
			int index = 8;
			packetToSend.setByte((byte) 1, index++); // Message type
			packetToSend.setByte(level, index++);
			packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
			requestId = PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -118,(byte) 8);
		} else {
			packetToSend = PacketController.getInstance().createPacket(10,(byte) -118,PacketController.getInstance().getSourceAddress(),deviceId);
			int index = 8;
			packetToSend.setByte((byte) 0, index++); // Message type
			packetToSend.setByte(level, index++);
			PacketController.getInstance().postSend(packetToSend);
		}
		return requestId;
	}

	public static int setColorTemperature(int deviceId, int colorTemp, int transitionTime) {

		Packet packetToSend;
		// Color temperature is always acknowledged: type 6, temperature at 9 to 10, transition at
		// 11 to 12, sequence at 13, so 14 bytes.
		packetToSend = PacketController.getInstance().createPacket(14,(byte) -118,PacketController.getInstance().getSourceAddress(),deviceId);
		int index = 8;
		packetToSend.setByte((byte) 6, index++); // Message type
		packetToSend.setInt(colorTemp, index, 2, true);
		index += 2;
		packetToSend.setInt(transitionTime, index, 2, true);
		index += 2;
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		return PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -118,(byte) 8);
	}

	public static int getState(int deviceId, byte type) {

		Packet packetToSend;
		packetToSend = PacketController.getInstance().createPacket(10,(byte) -118,PacketController.getInstance().getSourceAddress(),deviceId);
		int index = 8;
		// Message type 7 asks for state; the sequence at byte 9 completes the 10-byte packet.
		packetToSend.setByte((byte) 7, index++); // Message Type
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		return PacketController.getInstance().postRequestWithOpcode(packetToSend,(byte) -118,(byte) 8);
	}
}
