package com.calterex.mesh;

/**
 * Ping model API.
 */
public final class PingModelApi {
    
     /** 
     * The Ping model ID.
     */
   public final static int MODEL_NUMBER = 12;


    /**
     * Sends a Ping message to a device in the mesh network.
     * 
     * @param deviceId Mesh address of the destination.
     * @param data Ping data, at most four bytes of it are sent. 
     * @param rspTTL Initial TTL of the response messages. 
     * @return the result of sending the message.
     */
    public static int ping(int deviceId, byte[] data, byte rspTTL) {
    	
        Packet packet = PacketController.getInstance().createPacket(15,
        		(byte) -126, 
        		PacketController.getInstance().getSourceAddress(), deviceId);
        packet.setByte((byte)0x00, 8);
        packet.setByteArray(data, 0, 9, Math.min(data.length, 4), true);
        packet.setByte(rspTTL, 13);
        packet.setByte(PacketController.getInstance().getSequenceNumber(), 14);
        return PacketController.getInstance().postRequestWithOpcode(packet,
                (byte) -126, 
                (byte) 1);
    }

}
