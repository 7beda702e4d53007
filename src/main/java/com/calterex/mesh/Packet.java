/*
 * Holds one mesh packet's bytes together with protocol, hop count, timeout, RSSI, TTL and id.
 * Accessors read and write at byte offsets and leave byte order to ByteUtils. Three constructors
 * take hop count and timeout from the MeshTransport2 singleton when the packet is built. Parcel
 * support writes and reads the fields in one fixed order.
 */
package com.calterex.mesh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

final class Packet implements Parcelable {
    protected enum ProtocolId
    {
        UNKNOWN,
        MTL,
        MASP,
        MCP
    }
    private ProtocolId protocolId;
    private int hopsRemaining;
    private long timeout;
    private int rssi;
    private int ttl;
    private byte[] data;
    private long packetId;
    /**
     * Shared by all packets; incrementAndGet makes the first id 1 and each later one unique,
     * unless an id is passed in explicitly.
     */
    private static AtomicLong packetIdCounter = new AtomicLong(0);
    
    /**
     * The data starts zero-filled at the given size; ttl stays 0.
     */
    Packet(ProtocolId id, int size) {
        protocolId = id;
        data = new byte[size];
        hopsRemaining = MeshTransport2.getInstance().getTtl();
        timeout = MeshTransport2.getInstance().getTimeout();
        rssi = 0;
        packetId = packetIdCounter.incrementAndGet();
    }
    
    Packet(ProtocolId id, byte[] data, int rssi) {
        protocolId = id;
        // Copies the caller's array, so later changes to it don't alter this packet.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        hopsRemaining = MeshTransport2.getInstance().getTtl();
        timeout = MeshTransport2.getInstance().getTimeout();
        this.rssi = rssi;
        packetId = packetIdCounter.incrementAndGet();
    }
    
    /**
     * Keeps the given packetId without advancing the counter. The byte ttl is sign-extended, so
     * (byte)0x80 becomes -128.
     */
    Packet(ProtocolId id, byte[] data, int rssi, byte ttl, long packetId) {
        protocolId = id;
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        hopsRemaining = MeshTransport2.getInstance().getTtl();
        timeout = MeshTransport2.getInstance().getTimeout();
        this.rssi = rssi;
        this.ttl = ttl;
        this.packetId = packetId;
    }
    
    Packet(Parcel source) {
        // Reads the ordinal written by writeToParcel, so reordering ProtocolId breaks parcels
        // written before the change. Field order must match writeToParcel.
        protocolId = ProtocolId.values()[source.readInt()];
        data = source.createByteArray();
        hopsRemaining = source.readInt();
        timeout = source.readLong();
        rssi = source.readInt();
        ttl = source.readInt();
        packetId = source.readLong();
    }

    static final Parcelable.Creator<Packet> CREATOR = new Parcelable
        .Creator<Packet>() {
        public Packet createFromParcel(Parcel in) {
            return new Packet(in);
        }
        
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(protocolId.ordinal());
        dest.writeByteArray(data);
        dest.writeInt(hopsRemaining);
        dest.writeLong(timeout);
        dest.writeInt(rssi);
        dest.writeInt(ttl);
        dest.writeLong(packetId);
    }
    
    ProtocolId getProtocolId() {
        return protocolId;
    }
    
    int getHopsRemaining() {
        return hopsRemaining;
    }
    
    long getTimeout() {
        return timeout;
    }
    
    int getRssi() {
        return rssi;
    }
    
    int getTtl() {
        return ttl;
    }
    
    long getPacketId() {
        return packetId;
    }
    
    /**
     * Stops at zero: 1 becomes 0, and a further call still returns 0.
     */
    int decrementHops() {
        if (hopsRemaining > 0) {
            hopsRemaining--;
        }
        return hopsRemaining;
    }
    
    int getDataLength() {
        return data.length;
    }
    
    /**
     * Writes into the existing array; a range past its end throws IndexOutOfBoundsException,
     * because the packet never grows.
     */
    void copyFromArray(byte[] from, int fromOffset, int offset, int length) {
        System.arraycopy(from, fromOffset, data, offset, length);
    }
    
    /**
     * Returns a copy, so callers can't modify the packet's bytes.
     */
    byte[] toByteArray() {
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, result.length);
        return result;
    }
    
    void copyToArray(int offset, byte[] to, int toOffset, int length) {
        System.arraycopy(data, offset, to, toOffset, length);
    }
    
    byte getByte(int offset) {
        return data[offset];
    }
    
    int getInt(int offset, int length, boolean reverse) {
        return ByteUtils.readInt(data, offset, length, reverse);
    }
    
    long getLong(int offset, int length, boolean reverse) {
        return ByteUtils.readLong(data, offset, length, reverse);
    }
    
    /**
     * With reverse set, the copied range is flipped; bytes {1,2,3} come back as {3,2,1}.
     */
    byte[] getByteArray(int offset, int length, boolean reverse) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        if (reverse) {
            ByteUtils.reverseBytes(result);
        }
        return result;
    }
    
    void setByte(byte value, int offset) {
        data[offset] = value;
    }

    void setLong(long value, int offset, int length, boolean reverse) {
        ByteUtils.writeLong(value, data, offset, length, reverse);
    }
    
    void setInt(int value, int offset, int length, boolean reverse) {
        ByteUtils.writeInt(value, data, offset, length, reverse);
    }
    
    void setByteArray(byte[] value, int valueOffset, int dataOffset, int length, boolean reverse) {
        ByteUtils.copyBytes(value, valueOffset, data, dataOffset, length, reverse);
    }
}
