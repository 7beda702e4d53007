package com.calterex.mesh;

import java.util.HashMap;

/**
 * The MASP (association) layer: starts associations, keeps the network id (authorisation code) of
 * each running session, encrypts and decrypts MASP packets and dispatches them to
 * MaspStateMachine workers, keyed by the session hash at bytes 1-4.
 */
final class MaspKeys extends PacketDispatchThread {

    /** Prefix of the data whose HMAC under MASPKEY is the MASP packet's MAC. */
    static final byte[] header = {0x4d, 0x41, 0x53, 0x50, 0x2d, 0x4d, 0x41, 0x43};
    /** UUID of the mesh network, part of both association confirmation values. */
    static final byte[] networkUuid = {0x4d, 0x41, 0x53, 0x50, 0x2d, 0x4e, 0x45, 0x54,
            0x57, 0x4f, 0x52, 0x4b, 0x2d, 0x55, 0x49, 0x44};

    private static MaspKeys instance;

    private final HashMap<Integer, Long> sessions = new HashMap<Integer, Long>();

    static synchronized MaspKeys getInstance() {
        if (instance == null) {
            instance = new MaspKeys();
        }
        return instance;
    }

    private MaspKeys() {
        super(true);
    }

    /**
     * Sends the association request to the device with the given UUID hash.
     *
     * @return the request id reported with the result.
     */
    int associate(int uuidHash31, long authCode) {
        synchronized (sessions) {
            sessions.put(uuidHash31, authCode);
        }
        Packet packet = new Packet(Packet.ProtocolId.MASP, 15);
        packet.setByte(MaspStateMachine.MaspOpcode.ASSOCIATION_REQUEST, 0);
        packet.setInt(uuidHash31, 1, 4, true);
        return postRequest(packet, 3, null, MeshService.MESSAGE_DEVICE_ASSOCIATED);
    }

    long getNetworkId(int uuidHash31) {
        synchronized (sessions) {
            Long networkId = sessions.get(uuidHash31);
            return networkId == null ? 0 : networkId;
        }
    }

    void endSession(int uuidHash31) {
        synchronized (sessions) {
            sessions.remove(uuidHash31);
        }
    }

    /** Decrypts a MASP packet in place; a packet that cannot be decrypted is left as it is. */
    void decrypt(byte[] data) {
        try {
            byte[] plain = MeshCrypto.decrypt(data, MeshSecurity.getKey("MASPKEY"));
            System.arraycopy(plain, 0, data, 0, data.length);
        } catch (CryptoException e) {
            // left encrypted: no state machine will accept it
        }
    }

    /** @return the encrypted packet, or null when it cannot be encrypted. */
    byte[] encrypt(byte[] data) {
        try {
            return MeshCrypto.encrypt(data, MeshSecurity.getKey("MASPKEY"));
        } catch (CryptoException e) {
            return null;
        }
    }

    @Override
    int resolveDeviceId(Packet packet) {
        return packet.getInt(1, 4, true);
    }

    @Override
    int getDeviceId(Packet packet) {
        return packet.getInt(1, 4, true);
    }

    @Override
    boolean shouldDrop(Packet packet) {
        return false;
    }

    @Override
    MeshStateMachine createWorker(int deviceID) {
        return new MaspStateMachine(deviceID, workerHandler);
    }
}
