/*
 * Builds, numbers, encrypts and decrypts MCP packets for the dispatch thread and routes them to
 * per-device McpStateMachine workers. createPacket fills the header from the 3-byte sequence
 * counter, the source, the destination and the opcode. The constructor registers with
 * McpMessageProcessor which incoming opcodes become which app messages, and from which packet
 * offsets their extras are read. Counters are atomics; the device id allocator is guarded by the
 * instance monitor.
 */
package com.calterex.mesh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MCP layer: builds, encrypts and decrypts MCP packets and dispatches them to McpStateMachine
 * workers. MCP packet layout: [0..2] sequence, [3..4] source, [5..6] destination (both little
 * endian), [7] opcode, then the model's payload.
 */
final class PacketController extends PacketDispatchThread {

    /** Last 8 bytes of the 16-byte AES block from which the MCP key stream is made. */
    static final byte[] ivTemplate = {0x4d, 0x43, 0x50, 0x2d, 0x49, 0x56, 0x00, 0x01};
    /** Prefix of the data whose HMAC under NETKEY is the MCP packet's MAC. */
    static final byte[] networkHeader = {0x4d, 0x43, 0x50, 0x2d, 0x4e, 0x45, 0x54, 0x01};

    /**
     * Created on first use by getInstance; the registrations in the constructor therefore run once
     * per process.
     */
    private static PacketController instance;

    private final AtomicInteger sequence = new AtomicInteger();
    private final AtomicInteger transaction = new AtomicInteger();
    private final AtomicInteger packetId = new AtomicInteger();
    /**
     * Starts at 0x8000, which as a short is -32768; it is the source address this controller puts
     * into its requests.
     */
    private volatile short controllerAddress = (short) 0x8000;
    /**
     * The next id allocateDeviceId hands out; the first call returns 0x8001.
     */
    private int nextDeviceId = 0x8001;

    static synchronized PacketController getInstance() {
        if (instance == null) {
            instance = new PacketController();
        }
        return instance;
    }

    private PacketController() {
        super(true);
        // Field offsets count from the packet start. Registrations with two selector bytes read
        // their fields from byte 9, and those with one from byte 8, right after the opcode at byte
        // 7.
        McpMessageProcessor.register((byte) 0x8A, (byte) 0x08, MeshService.MESSAGE_LIGHT_STATE)
                .addField(McpMessageProcessor.DataType.BYTE, 9, 1, MeshService.EXTRA_POWER_STATE)
                .addField(McpMessageProcessor.DataType.BYTE, 10, 1, MeshService.EXTRA_LEVEL)
                .addField(McpMessageProcessor.DataType.BYTE, 11, 1, MeshService.EXTRA_R)
                .addField(McpMessageProcessor.DataType.BYTE, 12, 1, MeshService.EXTRA_G)
                .addField(McpMessageProcessor.DataType.BYTE, 13, 1, MeshService.EXTRA_B)
                .addField(McpMessageProcessor.DataType.INT, 14, 2, MeshService.EXTRA_COLOR_TEMP);
        McpMessageProcessor.register((byte) 0x89, (byte) 0x05, MeshService.MESSAGE_POWER_STATE)
                .addField(McpMessageProcessor.DataType.BYTE, 9, 1, MeshService.EXTRA_POWER_STATE);
        McpMessageProcessor.register((byte) 0x84, (byte) 0x01, MeshService.MESSAGE_ATTENTION_STATE)
                .addField(McpMessageProcessor.DataType.BOOLEAN, 9, 1, MeshService.EXTRA_ATTRACT_ATTENTION);
        McpMessageProcessor.register((byte) 0x81, (byte) 0x02, MeshService.MESSAGE_BEARER_STATE)
                .addField(McpMessageProcessor.DataType.INT, 9, 2, MeshService.EXTRA_RELAY_ENABLED)
                .addField(McpMessageProcessor.DataType.INT, 11, 2, MeshService.EXTRA_BEARER_ENABLED)
                .addField(McpMessageProcessor.DataType.BOOLEAN, 13, 1, MeshService.EXTRA_PROMISCUOUS);
        McpMessageProcessor.register((byte) 0x82, (byte) 0x01, MeshService.MESSAGE_PING_RESPONSE)
                .addField(McpMessageProcessor.DataType.BYTE_ARRAY, 9, 4, MeshService.EXTRA_PING_DATA)
                .addField(McpMessageProcessor.DataType.BYTE, 13, 1, MeshService.EXTRA_PING_TTL_AT_RX)
                .addField(McpMessageProcessor.DataType.BYTE, 14, 1, MeshService.EXTRA_PING_RSSI_AT_RX);
        McpMessageProcessor.register((byte) 121, MeshService.MESSAGE_FIRMWARE_VERSION)
                .addField(McpMessageProcessor.DataType.INT, 8, 2, MeshService.EXTRA_VERSION_MAJOR)
                .addField(McpMessageProcessor.DataType.INT, 10, 2, MeshService.EXTRA_VERSION_MINOR);
        McpMessageProcessor.register((byte) 14, MeshService.MESSAGE_GROUP_NUM_GROUPIDS)
                .addField(McpMessageProcessor.DataType.INT, 8, 1, MeshService.EXTRA_MODEL_NO)
                .addField(McpMessageProcessor.DataType.INT, 9, 1, MeshService.EXTRA_NUM_GROUP_IDS);
        McpMessageProcessor.register((byte) 17, MeshService.MESSAGE_GROUP_MODEL_GROUPID)
                .addField(McpMessageProcessor.DataType.INT, 8, 1, MeshService.EXTRA_MODEL_NO)
                .addField(McpMessageProcessor.DataType.INT, 9, 1, MeshService.EXTRA_GROUP_INDEX)
                .addField(McpMessageProcessor.DataType.INT, 10, 1, MeshService.EXTRA_INDEX)
                .addField(McpMessageProcessor.DataType.INT, 11, 2, MeshService.EXTRA_GROUP_ID);
    }

    Packet createPacket(int length, byte opcode, int source, int destination) {
        Packet packet = new Packet(Packet.ProtocolId.MCP, length);
        // Bytes 0 to 2 take a fresh sequence from getHeader, so every packet built here uses up
        // one sequence value.
        packet.setByteArray(getHeader(), 0, 0, 3, true);
        packet.setInt(source, 3, 2, true);
        packet.setInt(destination, 5, 2, true);
        packet.setByte(opcode, 7);
        return packet;
    }

    /** The next 3-byte packet sequence, most significant byte first. */
    byte[] getHeader() {
        // Only the low 24 bits are kept: 0x012345 gives {0x01, 0x23, 0x45}, and 0x01000001 gives
        // {0x00, 0x00, 0x01}.
        int s = sequence.incrementAndGet();
        return new byte[] {(byte) (s >> 16), (byte) (s >> 8), (byte) s};
    }

    /** The next transaction byte, the last byte of every acknowledged request. */
    byte getSequenceNumber() {
        // Wraps through the byte range: a counter of 128 gives -128, and 256 gives 0.
        return (byte) transaction.incrementAndGet();
    }

    int nextPacketId() {
        // Masked to 16 bits, so 65536 gives 0 and 65537 gives 1.
        return packetId.incrementAndGet() & 0xFFFF;
    }

    short getSourceAddress() {
        return controllerAddress;
    }

    void setControllerAddress(short address) {
        controllerAddress = address;
    }

    synchronized void setNextDeviceId(int deviceId) {
        nextDeviceId = deviceId;
    }

    synchronized int allocateDeviceId() {
        // Returns the current id and then moves on: 0x8001, then 0x8002.
        return nextDeviceId++;
    }

    synchronized void releaseDeviceId() {
        // Called right after allocateDeviceId, this hands the same id out again on the next call.
        nextDeviceId--;
    }

    byte[] encrypt(byte[] data) throws CryptoException {
        return MeshCrypto.encrypt(data, MeshSecurity.getKey("NETKEY"));
    }

    void decrypt(byte[] data) throws CryptoException {
        // The plaintext is copied over the buffer in place, for data.length bytes; a
        // CryptoException leaves the buffer unchanged.
        byte[] plain = MeshCrypto.decrypt(data, MeshSecurity.getKey("NETKEY"));
        System.arraycopy(plain, 0, data, 0, data.length);
    }

    boolean acceptPacket(byte[] decrypted) {
        // Every decrypted packet is accepted.
        return true;
    }

    @Override
    int resolveDeviceId(Packet packet) {
        // Reads the destination field, bytes 5 and 6, little endian.
        return packet.getInt(5, 2, true);
    }

    @Override
    int getDeviceId(Packet packet) {
        // Reads the source field, bytes 3 and 4, little endian.
        return packet.getInt(3, 2, true);
    }

    @Override
    boolean shouldDrop(Packet packet) {
        return false;
    }

    @Override
    MeshStateMachine createWorker(int deviceID) {
        return new McpStateMachine(deviceID, workerHandler);
    }
}
