/*
 * Queries and assigns model group ids over the shared PacketController, each returning the id from
 * postProcessorRequest.
 */
package com.calterex.mesh;

final public class GroupModelApi {

	public static final int MODEL_NUMBER = 0x0002;

	public static int getNumModelGroupIds(int deviceId, int modelId) {

		Packet packetToSend = PacketController.getInstance().createPacket(10,(byte) 13,PacketController.getInstance().getSourceAddress(),deviceId);
		int index = 8;
		// The model id is cast to one byte, so values above 255 wrap; 256 is sent as 0.
		packetToSend.setByte(((byte) modelId), index++);
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		return PacketController.getInstance().postProcessorRequest(packetToSend, 14);
	}

	public static int setModelGroupId(int deviceId, int modelId, int groupIndex,int instanceId, int groupId) {

		// Layout: model 8, group index 9, instance 10, a two-byte group id at 11 to 12, and the
		// sequence at 13, giving 14 bytes.
		Packet packetToSend = PacketController.getInstance().createPacket(14,(byte) 15,PacketController.getInstance().getSourceAddress(),deviceId);
		int index = 8;
		packetToSend.setByte(((byte) modelId), index);
		index += 1;
		packetToSend.setByte(((byte) groupIndex), index);
		index += 1;
		packetToSend.setByte(((byte) instanceId), index);
		index += 1;
		packetToSend.setInt(groupId, index,2,true);
		index += 2;
		packetToSend.setByte(PacketController.getInstance().getSequenceNumber(), index);
		return PacketController.getInstance().postProcessorRequest(packetToSend, 17);
	}
}
