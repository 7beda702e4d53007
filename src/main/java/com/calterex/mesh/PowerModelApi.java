package com.calterex.mesh;

/**
 * Power Actuator model API.
 */
public final class PowerModelApi {

	public static final int MODEL_NUMBER = 19;
	
	/**
     * The state of the Power Actuator model.
     */
    public enum PowerState {
    	OFF, ON, STANDBY, ON_FROM_STANDBY
    }
	
	/**
     * Sets the state of the Power Actuator model.
     * 
     * @param deviceId the address of the device to set.
     * @param state the power state.
     * @param acknowledged true to send a message that expects a response
     * @return the send result for acknowledged messages, otherwise 0.
     */
    public static int setState(int deviceId, PowerState state, boolean acknowledged) {
    	int ret = 0;

    	if(acknowledged)
    	{
	        Packet packet = PacketController.getInstance().createPacket(11,
	        		(byte) -119, 
	        		PacketController.getInstance().getSourceAddress(),
	        		deviceId);

	        packet.setByte((byte)0x01, 8);
	        packet.setByte((byte) state.ordinal(), 9);
	        packet.setByte(PacketController.getInstance().getSequenceNumber(), 10);
	        
	        ret = PacketController.getInstance().postRequestWithOpcode(packet, (byte) -119, (byte) 5);
    	}
    	else
    	{
    		Packet packet = PacketController.getInstance().createPacket(10,
					(byte) -119, 
					PacketController.getInstance().getSourceAddress(),
					deviceId);
	        packet.setByte((byte)0x00, 8);
	        packet.setByte((byte) state.ordinal(), 9);
	    	PacketController.getInstance().postSend(packet);
    	}
    	
    	return ret;
    }
    
    /**
     * Gets the state of the Power Actuator model.
     *
     * @param deviceId the address of the device to query.
     * @param index not used.
     *
     * @return the result of sending the message.
     */
	public static int getState(int deviceId, byte index)
	{
		Packet packet = PacketController.getInstance().createPacket(10,
				(byte) -119, 
				PacketController.getInstance().getSourceAddress(),
				deviceId);

        packet.setByte((byte)0x04, 8);
        packet.setByte(PacketController.getInstance().getSequenceNumber(), 9);
        
        return PacketController.getInstance().postRequestWithOpcode(packet, (byte) -119, (byte) 5);
	}
	
	
}
