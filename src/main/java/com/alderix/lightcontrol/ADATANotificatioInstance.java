/*
 * Lazily created singleton that parses 20-byte broadcast payloads into packets and keeps at most
 * one packet per source id. It also holds two random verification tag bytes.
 * createVerificationData empties the packet list and draws new tags, and setDataFromBroadCast adds
 * packets. getMeshPacket takes packets out by index, while getMeshPackets hands back the live
 * list. The light controller reads the tags when it sets up debug mode.
 */
package com.alderix.lightcontrol;

import java.util.ArrayList;

public class ADATANotificatioInstance {
    private static Object instanceLock = new Object();
    private static ADATANotificatioInstance instance = null;
    /**
     * Only payloads of exactly this length are parsed, and the field sizes 2+2+1+1+2+2+10 add up
     * to 20.
     */
    public static final int ADATA_DATA_LENGTH_MAXIMUM = 20;
    public static final int ADATA_GET_STATUS = 0;
    public static final int ADATA_GET_UUID_HIGH = 1;
    public static final int ADATA_GET_UUID_LOW = 2;
    public static final int ADATA_GET_MODEL_HIGH = 3;
    public static final int ADATA_GET_MODEL_LOW = 4;
    public static final int ADATA_GET_MAC_ADDRESS = 5;
    public static final int ADATA_GET_SCENE_DATA = 16;
    public static final int ADATA_GET_DYNAMIC_SCENE_DATA = 32;
    public static final int ADATA_SET_STATUS_ADVERTISE_DURATION=6;
    public static final int ADATA_START_ADVERTISE = 7;
    /**
     * This is an inner (non-static) class, so each packet belongs to the singleton that created
     * it.
     */
    public class ADATAMeshPacket {
    	private static final int MESH_DATA_SIZE = 10;
    	
		private byte magic[] = new byte[2];
		private byte tag[] = new byte[2];
		private byte ttl = 0;
		private byte cmd = 0;
		private byte srcId[] = new byte[2];
		private byte dstId[] = new byte[2];
		private byte data[] = new byte[MESH_DATA_SIZE];
		
		public ADATAMeshPacket() {
			
		}
		/**
		 * Returns the packet's own array, so a caller who changes it changes the stored packet.
		 */
		public byte[] getVerification(){
			return tag;
		}
		public byte[] getSourceID(){
			return srcId;
		}
		
	}
    private ArrayList<ADATAMeshPacket> meshPacket = new ArrayList<ADATAMeshPacket>();
  
 	private byte VerificationHighTAG=0;
 	private byte VerificationLowTAG=0;
    
    private ADATANotificatioInstance() {
    }

    public static ADATANotificatioInstance getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
            	instance = new ADATANotificatioInstance();
            }
        }
        return instance;
    }
    /* Create the verification data.*/
    public void createVerificationData(){
    	if (meshPacket == null) {
    		meshPacket = new ArrayList<ADATANotificatioInstance.ADATAMeshPacket>();
    	}
    	meshPacket.clear();
    	
 		// Math.random()*256 truncates to 0..255, and the byte cast maps that to -128..127, so 200
 		// becomes -56.
 		VerificationHighTAG=(byte) (Math.random() * 256); 
 		VerificationLowTAG=(byte) (Math.random() * 256); 
    } 
    
    public byte getVerificationHighData(){
    	return VerificationHighTAG;
    }
    
    public byte getVerificationLowData(){
    	return VerificationLowTAG;
    }
    /**
     * A null payload throws NullPointerException at data.length. Any length other than 20 is
     * ignored without notice.
     */
    public void setDataFromBroadCast(byte[] data){
    	int select = 0;
        if (meshPacket == null)
        {
        	meshPacket = new ArrayList<ADATANotificatioInstance.ADATAMeshPacket>();
        }
        if (data.length == ADATA_DATA_LENGTH_MAXIMUM) {
	        ADATAMeshPacket packet = new ADATAMeshPacket();
	
	        select = 0;
	        // Array initializer elements are evaluated left to right, so select walks the payload
	        // in order: bytes 0-1 magic, 2-3 tag, 4 ttl, 5 cmd, 6-7 source, 8-9 destination, 10-19
	        // data.
	        packet.magic = new byte[]{data[select++], data[select++]};
	        packet.tag = new byte[]{data[select++], data[select++]};
	        packet.ttl = data[select++];
	        packet.cmd = data[select++];
	        packet.srcId = new byte[]{data[select++], data[select++]};
	        packet.dstId = new byte[]{data[select++], data[select++]};
	        packet.data = new byte[]{data[select++], data[select++],data[select++], data[select++],
	        						 data[select++], data[select++],data[select++], data[select++],
	        						 data[select++], data[select++]};
	        // A later packet from a known source is dropped even if its contents differ. The first
	        // one stays until getMeshPacket removes it or createVerificationData clears the list.
	        if( isNewSourcePacket(packet) )
	        {
	        	meshPacket.add(packet);
	        }
        }
    }
    private boolean isNewSourcePacket(ADATAMeshPacket packet){
    	/* True when no stored packet has the same source id. */
    	boolean result =true;
         if (meshPacket == null)
         {
        	 meshPacket = new ArrayList<ADATAMeshPacket>();
         }
         // Linear scan that compares both source-id bytes, so the cost grows with the number of
         // stored sources.
         for (ADATAMeshPacket value: meshPacket)
         {
        	 if (value.srcId[0]==packet.srcId[0] && value.srcId[1] == packet.srcId[1])
        	 {
        		 // Returns false, meaning a packet with this source id is already stored.
        		 return !result;
        	 }
         }
         return result;
    }
    public ADATAMeshPacket getMeshPacket(int select){
    	// Removes and returns the packet at the given index, and later packets shift down by one.
    	// An index out of range throws IndexOutOfBoundsException.
    	ADATAMeshPacket packet = new ADATAMeshPacket();
    	packet = meshPacket.get(select);
    	meshPacket.remove(select);
    	return packet;
    }
    public ArrayList<ADATAMeshPacket> getMeshPackets(){
    	// The caller gets the live list. Removals or additions there change what the
    	// duplicate-source check sees.
    	return meshPacket;
 
    }
}
