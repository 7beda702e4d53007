package com.calterex.mesh;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * State machine for the MASP association of a device. It exchanges public keys,
 * confirmation values and randoms with the device, then distributes the device id
 * and the network key to it. Progress and results are sent as messages to the
 * given handler.
 */

final class MaspStateMachine extends MeshStateMachine {

    /** Index of the current key part */
    private byte partIndex = 0;
    /** MASP network id of the device being associated */
    private long networkId = 0;
    /** Our public key, sent to the device in 8-byte parts */
    private byte[] localKeys = new byte[48];
    /** Session hash given by target device */
    private byte[] sessionHash = null;
    /** Last 24 bytes of the device's public key */
    private byte[] remoteKeyTail = new byte[24];
    /** First 24 bytes of the device's public key */
    private byte[] remoteKeyHead = new byte[24];
    /** Random for our confirmation response */
    private byte[] randomValue = new byte[8];

    /** The device reported association status 0; the confirmation values then cover only the keys
     *  and the network id */
    private boolean legacyMode = false;
    /** The authentication method used for this key distribution */
    private byte authMethod;

    /** Offset of the next local key part to send */
    private int keyOffset = 0;
    /** Number of bytes of the device's public key received so far */
    private int keyPart = 0;
    /** Number of expected parts */
    private byte totalParts = 0;

    /** Derived ECC secret */
    private byte[] sharedSecret;
    /** Our confirmation value */
    private byte[] localConfirm;
    /** The device's confirmation value */
    private byte[] remoteConfirm;
    /** Device id assigned to the device */
    private int assignedDeviceId;
    /** Device id masked with the shared secret */
    private byte[] encryptedDeviceId;
    /** Network key masked with the shared secret */
    private byte[] encryptedNetworkKey;
    /** Secure random number generator */
    private static final SecureRandom random = new SecureRandom();
    /** Does the state machine need to release the device id on failure. Gets set once a device id
     * has been assigned */
    private boolean deviceIdAssigned = false;
    /** Number of 'steps' in authentication */
    private final int totalSteps = 12;

    // All possible states of the authentication process.
    private final PacketHandler uuidState = new UuidState();
    private final PacketHandler appearanceState = new AppearanceState();
    private final PacketHandler associationResponseState = new AssociationResponseState();
    private final PacketHandler publicKeyState = new PublicKeyState();
    private final PacketHandler confirmState = new ConfirmResponseState();
    private final PacketHandler remoteConfirmState = new RemoteConfirmState();
    private final PacketHandler keyAckState = new StartKeyDistributeState();
    private final PacketHandler keyDistributeState = new KeyPartAckState();

    /**
     * Constructor for the state machine.
     *
     * @param deviceId The session hash of the device this machine serves
     * @param callbackHandler Message handler that will be updated with the status of this key distribution
     */
    MaspStateMachine(int deviceId, Handler callbackHandler)
    {
        // The machine starts in IDLE. Each state below accepts only the opcodes registered for it.
        super(MaspState.IDLE, deviceId, callbackHandler);
        // In IDLE, a UUID or appearance advertisement is reported to the handler and ends the
        // machine. It does not start an association.
        addState(MaspState.IDLE, "MASP:IDLE")
                .addHandler(MaspOpcode.RECEIVED_UUID, uuidState)
                .addHandler(MaspOpcode.UUID_APPEARANCE, appearanceState);
        addState(MaspState.STATE_ASSOC_REQUEST_SENT, "MASP:STATE_ASSOC_REQUEST_SENT")
                .addHandler(MaspOpcode.ASSOCIATION_RESPONSE, associationResponseState);
        addState(MaspState.STATE_PUB_KEY_REQUEST_SENT, "MASP:STATE_PUB_KEY_REQUEST_SENT")
                .addHandler(MaspOpcode.PUBLIC_KEY_RESPONSE, publicKeyState);
        addState(MaspState.STATE_CONFIRM_REQUEST_SENT, "MASP:STATE_CONFIRM_REQUEST_SENT")
                .addHandler(MaspOpcode.CONFIRM_RESPONSE, confirmState);
        addState(MaspState.STATE_RANDOM_REQUEST_SENT, "MASP:STATE_RANDOM_REQUEST_SENT")
                .addHandler(MaspOpcode.RANDOM_RESPONSE, remoteConfirmState);
        addState(MaspState.WAIT_ID_DIST_ACK, "MASP:WAIT_ID_DIST_ACK")
                .addHandler(MaspOpcode.ID_DIST_ACK, keyAckState);
        addState(MaspState.STATE_KEY_DISTRIBUTE_SENT, "MASP:STATE_KEY_DISTRIBUTE_SENT")
                .addHandler(MaspOpcode.KEY_DISTRIBUTE_ACK, keyDistributeState);

    }

    /** Overrides readOpcode to provide the method by which the current opcode is
     * extracted from an incoming packet.
     *
     * @param packet The packet received from the mesh.
     * @return The opcode associated with this packet.
     */
    @Override
    protected int readOpcode(Packet packet)
    {
        // The opcode is always byte 0 of a MASP packet.
        return packet.getByte(0);
    }

    /** Resets the state machine and clears the device id assignment flag.
     *
     * @param deviceId The session hash of the device this machine now serves.
     */
    @Override
    void reset(int deviceId)
    {
        super.reset(deviceId);
        deviceIdAssigned = false;
    }

/**
 * States of the state machine.
 */

    private static final class MaspState {
        /** Waiting for a UUID or appearance advertisement. */
        static final int IDLE = 2;
        /** Association request sent; awaiting the association response. */
        static final int STATE_ASSOC_REQUEST_SENT = 3;
        /** Public key part sent; awaiting the public key response. */
        static final int STATE_PUB_KEY_REQUEST_SENT = 4;
        /** Confirm request sent; awaiting the confirm response. */
        static final int STATE_CONFIRM_REQUEST_SENT = 5;
        /** Random request sent; awaiting the random response. */
        static final int STATE_RANDOM_REQUEST_SENT = 6;
        /** Device id sent; awaiting its acknowledgement. */
        static final int WAIT_ID_DIST_ACK = 7;
        /** Network key part sent; awaiting its acknowledgement. */
        static final int STATE_KEY_DISTRIBUTE_SENT = 8;
    }

    /** All of the possible opcodes of MASP messages. */
    static final class MaspOpcode {
        /** UUID advertised by a device that is not yet associated. */
        static final byte RECEIVED_UUID = 0x01;
        /** Appearance and short name advertised by a device that is not yet associated. */
        static final byte UUID_APPEARANCE = 0x00;
        /** Association request message ID. */
        static final byte ASSOCIATION_REQUEST = 0x02;
        /** Association response message ID. */
        static final byte ASSOCIATION_RESPONSE = 0x03;
        /** Public key request message ID. */
        static final byte PUBLIC_KEY_REQUEST = 0x04;
        /** Public key response message ID. */
        static final byte PUBLIC_KEY_RESPONSE = 0x05;
        /** Confirm request message ID. */
        static final byte CONFIRM_REQUEST = 0x06;
        /** Confirm response message ID. */
        static final byte CONFIRM_RESPONSE = 0x07;
        /** Random request message ID. */
        static final byte RANDOM_REQUEST = 0x08;
        /** Random response message ID. */
        static final byte RANDOM_RESPONSE = 0x09;
        /** ID distribute message ID. */
        static final byte ID_DISTRIBUTE = 0x0A;
        /** ID distribute ACK message ID. */
        static final byte ID_DIST_ACK = 0x0B;
        /** Key distribute message ID. */
        static final byte KEY_DISTRIBUTE = 0x0C;
        /** Key distribute ACK message ID. */
        static final byte KEY_DISTRIBUTE_ACK = 0x0D;
    }

    /**
     * Utility function to create the next public key request packet, carrying the next 8-byte
     * part of our public key. Used by both AssociationResponseState and PublicKeyState.
     *
     * @return The Mesh Packet containing the next public key part.
     */
    private Packet buildKeyPart()
    {
        // The 15-byte layout is opcode at 0, session hash at 1-4, part index at 5, 8 key bytes at
        // 6-13 and a counter at 14. partIndex and keyOffset advance together, so the 48 bytes of
        // localKeys go out in six parts with indices 0-5.
        Packet tempPacket = new Packet(Packet.ProtocolId.MASP, 15);
        tempPacket.setByte(MaspOpcode.PUBLIC_KEY_REQUEST, 0);
        // Session hash comes from target, so use that here.
        tempPacket.setByteArray(sessionHash, 0, 1, 4, false);
        tempPacket.setByte(partIndex, 5);
        tempPacket.copyFromArray(localKeys, keyOffset, 6, 8);
        tempPacket.setByte((byte) 0, 14);
        partIndex++;
        keyOffset += 8;
        return tempPacket;
    }

    /**
     * Utility function to create the next of the two network key distribution packets, carrying
     * the next 8-byte part of the masked network key.
     *
     * @return The Mesh Packet containing the network key part.
     */
    private Packet buildNetworkKeyPart() {
        // Part 0 carries bytes 0-7 of the masked network key and part 1 carries bytes 8-15. The
        // progress steps are 10 and 11 of 12.
        Packet tempPacket = new Packet(Packet.ProtocolId.MASP, 15);
        tempPacket.setByte(MaspOpcode.KEY_DISTRIBUTE, 0);
        tempPacket.setByteArray(sessionHash, 0, 1,4, false);
        tempPacket.setByte(partIndex, 5);
        tempPacket.setByteArray(encryptedNetworkKey, partIndex * 8, 6, 8, false);
        tempPacket.setByte((byte) 0, 14);

        sendProgress(partIndex + 10, "Sending encrypted network key part " + (partIndex + 1) + "/" + 2);
        partIndex++;
        return tempPacket;
    }

    /**
     * Increments the counter byte of an outgoing packet, whose offset depends on the opcode.
     *
     * @param m The message being modified by this method.
     */
    @Override
    protected void writeHeader(Packet m)
    {
        // Each offset is the counter byte at the end of the packets built in this class. It is 14
        // for 15-byte packets, 13 for 14-byte packets and 7 for the 8-byte ID distribute. The cast
        // wraps 255 round to 0.
        int offset;
        switch (m.getByte(0)) {
            case MaspOpcode.UUID_APPEARANCE:
                offset = 1;
                break;
            case MaspOpcode.ASSOCIATION_REQUEST:
            case MaspOpcode.PUBLIC_KEY_REQUEST:
            case MaspOpcode.KEY_DISTRIBUTE:
                offset = 14;
                break;
            case MaspOpcode.CONFIRM_REQUEST:
                offset = 13;
                break;
            case MaspOpcode.RANDOM_REQUEST:
                offset = 13;
                break;
            case MaspOpcode.ID_DISTRIBUTE:
                offset = 7;
                break;
            default:
                offset = 0;
                break;
        }
        m.setByte((byte) (m.getByte(offset) + 1), offset);
    }

    /**
     * Reports the end of the current association to the registered message handler (message 103),
     * releasing the session and any device id assigned during it.
     */
    @Override
    protected void sendExpectedMessage()
    {
        // This runs on every failed or aborted association. It ends the MASP session and releases
        // a device id that was allocated but not delivered.
        int sessionHash31;

        Bundle val = new Bundle();
        if (sessionHash != null) {
            // The session hash is read as a 4-byte int in the same way as in KeyPartAckState, so
            // both messages report the same UUIDHASH31.
            sessionHash31 = ByteUtils.readInt(sessionHash, 0, 4, true);
            MaspKeys.getInstance().endSession(sessionHash31);
            val.putInt("UUIDHASH31", sessionHash31);
        }
        if (deviceIdAssigned)
        {
            PacketController.getInstance().releaseDeviceId();
        }
        Message msg = Message.obtain(getHandler(), 103);
        val.putInt("MESHREQUESTID", getRequestId());
        msg.setData(val);
        msg.sendToTarget();
    }

    private void complete()
    {
        sendExpectedMessage();
        finish();
    }

    /**
     * Method for updating the message handler with the progress of the state machine through the
     * different authentication steps.
     */
    private void sendProgress(int progress, String message)
    {
        // Integer division happens before Math.ceil, so the result is rounded down. With 12 steps,
        // progress 1 gives 8, progress 9 gives 75 and progress 11 gives 91.
        int percentage = (int)Math.ceil(progress * 100 / totalSteps);
        Bundle val = new Bundle();
        Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_ASSOCIATING_DEVICE);
        val.putInt("PROGRESSINFO", percentage);
        val.putString("PROGRESSMESSAGE", message);
        msg.setData(val);
        msg.sendToTarget();
    }

    /**
     * Inner class for handling the association response. Depending on the reported status, the
     * association either ends or continues with the public key exchange.
     */
    private class AssociationResponseState extends PacketHandler {
        /**
         * Main method for this state. Status 3 or an unknown status ends the association; status 0
         * or 1 starts sending our public key.
         *
         * @param packet The incoming packet on which the decision of creating the return message depends.
         * @param extra Not used in this state.
         * @return The first public key request packet, or null if the association ended.
         */
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            byte status;
            Packet temp = null;

            sendProgress(1, "Got association response");

             // Session hash is first 4 bytes of payload
            sessionHash = packet.getByteArray(1, 4, false);
            int bigEndianHash = packet.getInt(1, 4, true);
            networkId = MaspKeys.getInstance().getNetworkId(bigEndianHash);
            status = packet.getByte(5);
            // Status 3 ends the association through complete(). Its totalParts and authMethod
            // values are set but not used on this path.
            if (status == 3)
            {
                totalParts = 8;
                authMethod = 3;
                complete();
            }
            else if ((status == 1) || (status == 0))
            {
                // Begin master authentication key generation
                authMethod = 1;
                totalParts = 6;
                // Status 0 selects the shorter confirmation input used in PublicKeyState and
                // RemoteConfirmState.
                legacyMode = (status == 0);
                // We are expecting a public key response next.
                System.arraycopy(MeshSecurity.getPublicY(), 0, localKeys, 0, 24);
                System.arraycopy(MeshSecurity.getPublicX(), 0, localKeys, 24, 24);
                // These counters must be cleared before the first buildKeyPart, because that call
                // reads and advances them.
                partIndex = 0;
                keyOffset = 0;
                keyPart = 0;
                setState(MaspState.STATE_PUB_KEY_REQUEST_SENT);
                temp = buildKeyPart();
            }
            else
            {
                // Status indicates an error of some sort
                complete();
            }

            return temp;
        }
    }

    /**
     * Inner class for handling the acknowledgement of the device id distribution.
     */
    private class StartKeyDistributeState extends PacketHandler {
        /**
         * Main method for this state. Sends the first of the two network key parts.
         *
         * @param packet The incoming packet.
         * @param extra Not used in this state.
         * @return The first network key part packet.
         */
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            // partIndex is reused as the network key part counter. It restarts at 0 after the six
            // public key parts.
            partIndex = 0;
            setState(MaspState.STATE_KEY_DISTRIBUTE_SENT);
            return buildNetworkKeyPart();
        }
    }

    /**
     * Inner class for handling the acknowledgement of a network key part.
     */
    private class KeyPartAckState extends PacketHandler {
        /**
         * Main method for this state. Sends the next network key part once the previous one is
         * acknowledged; after both parts are acknowledged, reports the assigned device id to the
         * handler (message 102).
         *
         * @param packet The incoming packet on which the decision of creating the return message depends.
         * @param extra Not used in this state
         * @return null when done, otherwise a packet containing the next network key part.
         */
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            Packet temp = null;
            int sessionHash31;
            // Byte 5 of the ack must equal the index of the last part sent, which is partIndex -
            // 1. Any other ack is ignored: no packet is returned and the state stays the same.
            if (packet.getByte(5) == (partIndex - 1))
            {
                // partIndex reaches 2 only after part 1 has been sent, so this branch runs once
                // both network key parts are acknowledged.
                if (partIndex == 2)
                {
                    sessionHash31 = ByteUtils.readInt(sessionHash, 0, 4, true);
                    MaspKeys.getInstance().endSession(sessionHash31);
                    // The success path does not call sendExpectedMessage, so the allocated device
                    // id is kept rather than released.
                    finish();
                    Bundle val = new Bundle();
                    Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_DEVICE_ASSOCIATED);
                    val.putInt("UUIDHASH31", sessionHash31);
                    val.putInt("DEVICEID", assignedDeviceId);
                    val.putInt("MESHREQUESTID", getRequestId());
                    msg.setData(val);
                    msg.sendToTarget();
                } else
                {
                    setState(MaspState.STATE_KEY_DISTRIBUTE_SENT);
                    temp = buildNetworkKeyPart();
                }
            }
            return temp;
        }
     }

    /**
     * Inner class for handling the public key response.
     */
    private class PublicKeyState extends PacketHandler {
        /**
         * Stores the received part of the device's public key. Requests the next part until all
         * parts are received, then derives the shared secret, masks the device id and network key
         * and sends our confirmation value.
         *
         * @param packet The incoming packet that decides how the key should be handled.
         * @param extra Not used in this method.
         * @return The next packet to send, or null if the part is out of sequence or the association ended.
         */
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            byte pIndex = packet.getByte(5);
            Packet temp = null;
            // keyPart counts bytes, so the expected part index is keyPart / 8. Repeated or
            // out-of-order parts are ignored and the state is left unchanged.
            if (pIndex != (byte) (keyPart / 8)) {
                // The number of key parts doesn't match the index
                return null;
            }

            // Save the received part of the device's key
            if (keyPart < 24) {
                packet.copyToArray(6, remoteKeyHead, keyPart, 8);
            }
            else
            {
                packet.copyToArray(6, remoteKeyTail, keyPart - 24, 8);
            }
            keyPart += 8;

            // Progress is pIndex + 2, so parts 0 to 5 report steps 2 to 7 of 12.
            sendProgress(pIndex + 1 + 1, "Public key response received (" + (pIndex + 1) + "/" + totalParts + ")");
            // We have received all parts; now send our confirm request which will be generated
            if (pIndex == totalParts - 1) {
                sharedSecret = MeshSecurity.deriveSecret(remoteKeyTail, remoteKeyHead);
                if (sharedSecret != null)
                {
                    // The flag is set right after allocation, so every later complete() call
                    // releases this id.
                    assignedDeviceId = PacketController.getInstance().allocateDeviceId();
                    deviceIdAssigned = true;
                    byte[] binaryDeviceId = new byte[2];
                    // Little endian (LSB first)
                    binaryDeviceId[1] = (byte) ((assignedDeviceId >> 8) & 0xFF);
                    binaryDeviceId[0] = (byte) (assignedDeviceId & 0xFF);
                    try
                    {
                        encryptedDeviceId = MeshSecurity.maskWithHmac(binaryDeviceId, sharedSecret, "DeviceID");
                    }
                    catch (InvalidKeyException e)
                    {
                        Log.e("Mesh:MaspStateMachine", "Invalid key when generating encrypted device id.");
                        complete();
                        return null;
                    }
                    try
                    {
                        encryptedNetworkKey = MeshSecurity.maskWithHmac(MeshSecurity.getKey("NETKEY"), sharedSecret, "NetworkKey");
                    }
                    catch (InvalidKeyException e)
                    {
                        Log.e("Mesh:MaspStateMachine", "Invalid key when generating encrypted network key.");
                        complete();
                        return null;
                    }

                    // randomValue is the key of our confirmation HMAC. It is revealed to the
                    // device later in the random request.
                    random.nextBytes(randomValue);
                    byte[] confirmhmacSrc = null;
                    // In legacy mode the input is the 48 key bytes followed by the 8-byte network
                    // id, 56 bytes in all. Otherwise it is the network UUID, the auth method byte,
                    // a network id present flag, the keys and the network id.
                    if (legacyMode)
                    {
                        confirmhmacSrc = new byte[localKeys.length + 8];
                        ByteUtils.copyBytes(localKeys, 0, confirmhmacSrc, 0, localKeys.length, false);
                        ByteUtils.writeLong(networkId, confirmhmacSrc, localKeys.length, 8, true);
                    }
                    else
                    {
                        confirmhmacSrc = new byte[MaspKeys.networkUuid.length + 2 + localKeys.length + 8];
                        ByteUtils.copyBytes(MaspKeys.networkUuid, 0, confirmhmacSrc, 0, MaspKeys.networkUuid.length, true);
                        int offset = MaspKeys.networkUuid.length;
                        // Authentication method
                        confirmhmacSrc[offset] = authMethod;
                        offset++;
                        // MASP network id present?
                        if (networkId == 0)
                        {
                            confirmhmacSrc[offset] = 0;
                        }
                        else
                        {
                            confirmhmacSrc[offset] = 1;
                        }
                        offset++;
                        // Local key
                        ByteUtils.copyBytes(localKeys, 0, confirmhmacSrc, offset, localKeys.length, false);
                        offset += localKeys.length;
                        // MASP networkid, optional
                        ByteUtils.writeLong(networkId, confirmhmacSrc, offset, 8, true);
                    }
                    try
                    {
                        // The result is 8 bytes, which is the size of the confirm field at bytes
                        // 5-12 of the confirm request.
                        localConfirm = MeshSecurity.hmac(confirmhmacSrc, randomValue, 8);
                    }
                    catch (InvalidKeyException e)
                    {
                        Log.e("Mesh:MaspStateMachine", "Invalid key when generating local confirmation value.");
                        complete();
                        return null;
                    }
                    // Send a ConfirmRequest
                    temp = new Packet(Packet.ProtocolId.MASP, 14);
                    temp.setByte(MaspOpcode.CONFIRM_REQUEST, 0);
                    // Session hash comes from target, so use that here.
                    temp.setByteArray(sessionHash, 0, 1, 4, false);
                    temp.setByte((byte) 0, 13);
                    temp.setByteArray(localConfirm, 0, 5, 8, false);
                    setState(MaspState.STATE_CONFIRM_REQUEST_SENT);
                }
                else
                {
                    // If deriveSecret returns null the association ends. No device id has been
                    // allocated by this point.
                    complete();
                }
            }
            else
            {
                // Just send next public key please
                setState(MaspState.STATE_PUB_KEY_REQUEST_SENT);
                temp = buildKeyPart();
            }
            return temp;
        }
    }

    /**
     * Inner class for handling the confirm response state. This handler stores the device's
     * confirmation value and sends the random request.
     */
    private class ConfirmResponseState extends PacketHandler {
        /**
         * Main method for this state. Stores the confirmation value from the confirm response and
         * generates a random request packet carrying our random value, then updates the internal
         * state to expect the random response.
         * @param packet The response packet from the client device.
         * @param extra This method doesn't use this parameter.
         * @return The random request packet.
         */
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            Packet temp;
            sendProgress(8, "Got confirm rsp");
             // Store remotes confirm value for later
            remoteConfirm = packet.getByteArray(5, 8, false);
            // Send a Random request
            temp = new Packet(Packet.ProtocolId.MASP, 14);
            temp.setByte(MaspOpcode.RANDOM_REQUEST, 0);
            // Session hash comes from target, so use that here.
            temp.setByteArray(sessionHash, 0, 1, 4, false);
            // The layout matches the confirm request, with our random in place of the confirm
            // value at bytes 5-12.
            temp.setByteArray(randomValue, 0, 5, 8, false);
            temp.setByte((byte) 0, 13);
            setState(MaspState.STATE_RANDOM_REQUEST_SENT);
            return temp;
        }
    }

    /**
     * Reports the appearance and short name advertised by a device (message 100).
     */
    private class AppearanceState extends PacketHandler {
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            int sessionHash31 = packet.getInt(1, 4, true);

            byte[] appearance = packet.getByteArray(5, 3, true);
            // The 9 name bytes are decoded with the platform default charset, and any padding
            // bytes stay in the string.
            byte[] partialName = packet.getByteArray(8, 9,false);

            finish();
            Bundle val = new Bundle();
            Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_DEVICE_APPEARANCE);
            val.putByteArray("APPEARANCE", appearance);
            val.putString("SHORTNAME", new String(partialName));
            val.putInt("UUIDHASH31", sessionHash31);
            msg.setData(val);
            msg.sendToTarget();
            return null;

        }
    }

    /**
     * Reports the UUID advertised by a device (message 101).
     */
    private class UuidState extends PacketHandler {
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            byte[] uuidArrayUnSigned = packet.getByteArray(1, 16, false);
            byte[] uuidArraySigned = packet.getByteArray(1, 16, true);

            // The value reported under "TTL" is the packet's TTL.
            int ttl = packet.getTtl();
            // UUIDHASH31 is a digest of the UUID bytes. It is not read from the packet the way
            // AppearanceState reads its value.
            int remoteHash31 = MeshSecurity.digestToInt(uuidArrayUnSigned, false);
            long mostSigBits = ByteUtils.readLong(uuidArraySigned, 0, 8, false);
            long leastSigBits = ByteUtils.readLong(uuidArraySigned, 8, 8, false);
            ParcelUuid remoteUuid = new ParcelUuid(new UUID(mostSigBits, leastSigBits));

            finish();
            Bundle val = new Bundle();
            Message msg = Message.obtain(getHandler(), MeshService.MESSAGE_DEVICE_DISCOVERED);
            val.putParcelable("UUID", remoteUuid);
            val.putInt("UUIDHASH31", remoteHash31);
            val.putInt("RSSI", packet.getRssi());
            val.putInt("TTL", ttl);
            msg.setData(val);
            msg.sendToTarget();

            return null;
        }
    };

    /**
     * Inner class for handling the random response. From the received random, the state machine
     * computes the confirmation value that the device should have sent and compares it with the
     * one received in the confirm response.
     */
    private class RemoteConfirmState extends PacketHandler {
        /**
         * Main method for the state. If the computed confirmation value matches the received one,
         * an ID distribute packet carrying the masked device id is generated and the state machine
         * waits for its acknowledgement. Otherwise the association ends.
         *
         * @param packet The incoming random response packet.
         * @param extra Not used in this state.
         * @return The ID distribute packet; otherwise this is null.
         */
        @Override
        Packet handle(Packet packet, Bundle extra)
        {
            byte[] confirmhmacSrc = null;
            byte[] expectedConfirm;
            Packet temp = null;

            // The expected device value is built in the same layout as ours but from the device's
            // key, head before tail. Only the random comes from this packet.
            if (legacyMode)
            {
                confirmhmacSrc = new byte[remoteKeyTail.length + remoteKeyHead.length + 8];
                ByteUtils.copyBytes(remoteKeyHead, 0, confirmhmacSrc, 0, remoteKeyHead.length, false);
                ByteUtils.copyBytes(remoteKeyTail, 0, confirmhmacSrc, remoteKeyHead.length, remoteKeyTail.length,false);
                ByteUtils.writeLong(networkId, confirmhmacSrc, confirmhmacSrc.length - 8, 8, true);
            }
            else
            {
                confirmhmacSrc = new byte[MaspKeys.networkUuid.length + 2 + remoteKeyTail.length + remoteKeyHead.length + 8];
                ByteUtils.copyBytes(MaspKeys.networkUuid, 0, confirmhmacSrc, 0, MaspKeys.networkUuid.length, true);
                int offset = MaspKeys.networkUuid.length;
                // Authentication method
                confirmhmacSrc[offset] = authMethod;
                offset++;
                // MASP network id present?
                if (networkId == 0)
                {
                    confirmhmacSrc[offset] = 0;
                }
                else
                {
                    confirmhmacSrc[offset] = 1;
                }
                offset++;
                // Remote key
                ByteUtils.copyBytes(remoteKeyHead, 0, confirmhmacSrc, offset, remoteKeyHead.length, false);
                ByteUtils.copyBytes(remoteKeyTail, 0, confirmhmacSrc, offset + remoteKeyHead.length, remoteKeyTail.length, false);
                offset += remoteKeyTail.length + remoteKeyHead.length;
                // MASP networkid, optional
                ByteUtils.writeLong(networkId, confirmhmacSrc, offset, 8, true);
            }

            byte[] remoteRandom = packet.getByteArray(5, 8, false);
            try
            {
                expectedConfirm = MeshSecurity.hmac(confirmhmacSrc, remoteRandom, 8);
            }
            catch (InvalidKeyException e)
            {
                Log.e("Mesh:MaspStateMachine", "Invalid key when generating remote confirmation.");
                complete();
                return temp;
            }
            // A mismatch ends the association through complete(), which also releases the
            // allocated device id.
            if (Arrays.equals(remoteConfirm, expectedConfirm))
            {
                // The 8-byte layout is opcode at 0, session hash at 1-4, masked device id at 5-6
                // and counter at 7.
                temp = new Packet(Packet.ProtocolId.MASP, 8);
                temp.setByte(MaspOpcode.ID_DISTRIBUTE, 0);
                temp.setByteArray(sessionHash, 0, 1, 4, false);
                temp.setByteArray(encryptedDeviceId, 0, 5, 2, false);
                temp.setByte((byte) 0, 7);
                sendProgress(9, "Sending encrypted device id");
                setState(MaspState.WAIT_ID_DIST_ACK);
            }
            else
            {
                // Confirmation failed.
                complete();
            }
            return temp;
        }
    }
}
