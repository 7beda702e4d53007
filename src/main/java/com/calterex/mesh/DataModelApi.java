/*
 * Sends a byte stream to a device either as a tracked, acknowledged request or as a single
 * fire-and-forget packet.
 */
package com.calterex.mesh;

import android.os.Bundle;

final public class DataModelApi {

	public static int MODEL_NUMBER = 0x0008;
	
	public static int sendData(int deviceId, byte[] dataStream, boolean isAck) {
	    int retry = 0;
	
	    // Together with the next check, unacknowledged streams must be 1 to 10 bytes and
	    // acknowledged streams 1 to 65535 bytes; empty input always throws.
	    if (!isAck) {
	        if(dataStream.length > 10)
	        {
	        	throw new IllegalArgumentException("For unacknowledged data, data length must be between zero and 10");
	        }
	    }
	
		if((dataStream.length == 0)||(dataStream.length > 0xFFFF))
		{
			throw new IllegalArgumentException("Data length must be between zero and 65535");
		}
	    
	    // The bundle carries the stream and target to the posted request; the acknowledged packet
	    // itself holds only a two-byte retry count of 0 at bytes 8 to 9.
	    Bundle data = new Bundle();
	    data.putByteArray("DATASTREAM", dataStream);
	    data.putInt("DEVICEID",deviceId);
	
	    if (isAck)
	    {
	    	Packet packetToSend = PacketController.getInstance().createPacket(10,(byte) 112,PacketController.getInstance().getSourceAddress(),deviceId);
	        packetToSend.setInt(retry,8,2,true);
	        return PacketController.getInstance().postRequest(packetToSend, 3, data, MeshService.MESSAGE_DATA_SENT);
	    } else {
	        // Unacknowledged data fits in a single packet of at most 10 bytes
	    	int msgLen = Math.min(dataStream.length, 10);
	    	// Example: a 4-byte stream makes a 12-byte packet, with the data copied into bytes 8
	    	// to 11.
	    	Packet packetToSend = PacketController.getInstance().createPacket(8 + msgLen,(byte) 115,PacketController.getInstance().getSourceAddress(),deviceId);
	        packetToSend.setByteArray(dataStream, 0,8, msgLen, false);
	        PacketController.getInstance().postSend(packetToSend);
	    }
	
	    // The unacknowledged path returns this 0 because nothing in the method changes it.
	    return retry;
	}

}
