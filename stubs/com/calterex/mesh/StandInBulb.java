/*
 * Plays one bulb inside the test process. Frames arrive by direct calls from StandInMesh, and
 * replies go back through its toApp and debugNotify rather than over a radio. All state, keys
 * included, lives only in this object. It answers only the opcodes its switches name and drops any
 * other request without reply.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothDevice;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyAgreement;

/**
 * STAND-IN, not product code: one mesh light bulb, a device that cannot be had here. It keeps
 * what a bulb keeps and answers what the mesh library sends it, reading and writing mesh frames
 * with the project's own crypto classes. Unassociated, it advertises its UUID and answers the
 * association handshake with its own P-192 key pair; associated, it answers the model requests
 * (layouts as PacketController's reply processors read them) and follows the vendor commands
 * that ADATACSRMeshLightController sends in LightModelApi.setRgb's level byte. Its fields can be
 * read by a run to see what the bulb received.
 */
public final class StandInBulb {

    public static final int VENDOR_ID = 0x0A1D;
    public static final int PRODUCT_ID = 0x0B01;
    public static final int VERSION = 0x00010002;
    public static final int FIRMWARE_MAJOR = 2;
    public static final int FIRMWARE_MINOR = 7;
    /** Models: config 1, group 2, data 8, firmware 9, bearer 11, ping 12, attention 14, power 19, light 20. */
    public static final long MODELS = (1 << 1) | (1 << 2) | (1 << 8) | (1 << 9) | (1 << 11) | (1 << 12)
            | (1 << 14) | (1 << 19) | (1 << 20);
    private static final SecureRandom random = new SecureRandom();

    /** A scene stored in the bulb. */
    public static final class Scene {
        public final boolean temperature;
        public final int red, green, blue, kelvin, level;

        Scene(boolean temperature, int red, int green, int blue, int kelvin, int level) {
            this.temperature = temperature;
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.kelvin = kelvin;
            this.level = level;
        }
    }

    public final BluetoothDevice device;
    public final UUID uuid = UUID.randomUUID();
    public final int uuidHash = MeshService.getDeviceHashFromUuid(uuid);
    public final int rssi;
    private final StandInMesh mesh;

    /** Out of range: hears nothing, sends nothing. */
    public volatile boolean silent;
    /** Answers an association request with status 3 (refused). */
    public volatile boolean refusesAssociation;
    /** Authorisation code of the bulb's short code; 0 for none. */
    public volatile long authCode;

    public volatile boolean associated;
    public volatile int deviceId;
    private byte[] networkKey;
    public final int[] groups = new int[4];
    public volatile boolean power = true;
    public volatile int red = 255, green = 255, blue = 255, level = 100, kelvin = 2700;
    public volatile boolean temperatureMode;
    public volatile boolean remember;
    public final Map<Integer, Scene> scenes = new ConcurrentHashMap<Integer, Scene>();
    /** Dynamic program: slot order -> {scene id, seconds}; and how many slot writes it received. */
    public final Map<Integer, int[]> dynamicSlots = new ConcurrentHashMap<Integer, int[]>();
    public volatile int dynamicSlotWrites;
    public volatile boolean dynamicRunning;
    public volatile int debugMode;
    public volatile boolean attention;
    public volatile int relayEnabled = 1, bearerEnabled = 1;
    public volatile boolean promiscuous;
    public volatile boolean updateRequired;
    public volatile int resets;
    /** The last stream the app sent, once complete, and the last block. */
    public volatile byte[] receivedStream, receivedBlock;

    private int sequence = random.nextInt(0x10000);
    private int controller = 0x8000;
    private final ByteArrayOutputStream rxStream = new ByteArrayOutputStream();
    private int rxExpected;
    private byte[] txStream;
    private boolean txEnded;

    private KeyPair keyPair;
    private final byte[] ownKey = new byte[48];
    private final byte[] appKey = new byte[48];
    private byte[] secret, appConfirm, ownRandom, pendingId;
    private final byte[] keyParts = new byte[16];

    StandInBulb(StandInMesh mesh, BluetoothDevice device, int rssi) {
        this.mesh = mesh;
        this.device = device;
        this.rssi = rssi;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
            generator.initialize(new ECGenParameterSpec("prime192v1"), random);
            keyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] encoded = keyPair.getPublic().getEncoded();
        // X || Y, big endian, sent reversed as the library sends its own
        System.arraycopy(encoded, encoded.length - 48, ownKey, 0, 48);
        ByteUtils.reverseBytes(ownKey);
    }

    /** The MASP UUID advert frame while unassociated, else null. */
    synchronized byte[] uuidAdvert() {
        if (associated) {
            return null;
        }
        byte[] plain = new byte[17];
        plain[0] = MaspStateMachine.MaspOpcode.RECEIVED_UUID;
        ByteUtils.writeLong(uuid.getMostSignificantBits(), plain, 1, 8, false);
        ByteUtils.writeLong(uuid.getLeastSignificantBits(), plain, 9, 8, false);
        ByteUtils.copyBytes(plain.clone(), 1, plain, 1, 16, true);
        return frame(plain, MeshSecurity.getKey("MASPKEY"), MaspKeys.header);
    }

    /** Forgets the network, as a reset to defaults does. */
    public synchronized void factoryReset() {
        associated = false;
        deviceId = 0;
        networkKey = null;
        Arrays.fill(groups, 0);
        scenes.clear();
        dynamicSlots.clear();
        dynamicRunning = false;
        remember = false;
        debugMode = 0;
        resets++;
    }

    /** Sends data as one unacknowledged block to the controller (the app gets 215). */
    public synchronized void sendBlock(byte[] data) {
        byte[] p = mcp(8 + data.length, 115, controller);
        System.arraycopy(data, 0, p, 8, data.length);
        send(p);
    }

    /** Streams data to the controller (the app gets 214 per chunk, then 216). */
    public synchronized void sendStream(byte[] data) {
        txStream = data.clone();
        txEnded = false;
        send(mcp(10, 112, controller));
    }

    /** A frame from the mesh: encrypted packet, 8-byte MAC, hops. */
    synchronized void receive(byte[] frame) {
        if (silent || frame.length <= 9) {
            return;
        }
        byte[] data = Arrays.copyOf(frame, frame.length - 9);
        byte[] mac = Arrays.copyOfRange(frame, frame.length - 9, frame.length - 1);
        try {
            if (associated && Arrays.equals(mac, mac(data, networkKey, PacketController.networkHeader))) {
                handleMcp(MeshCrypto.decrypt(data, networkKey));
            } else if (!associated
                    && Arrays.equals(mac, mac(data, MeshSecurity.getKey("MASPKEY"), MaspKeys.header))) {
                handleMasp(MeshCrypto.decrypt(data, MeshSecurity.getKey("MASPKEY")));
            }
        } catch (CryptoException e) {
            // not a frame this bulb can read
        }
    }

    private void handleMcp(byte[] p) {
        int source = ByteUtils.readInt(p, 3, 2, true);
        int destination = ByteUtils.readInt(p, 5, 2, true);
        if (destination != deviceId && destination != 0 && !inGroup(destination)) {
            return;
        }
        controller = source;
        int opcode = p[7] & 0xFF;
        byte[] r;
        switch (opcode) {
            case 0x8A:
                light(p, source);
                break;
            case 0x89:
                if (p[8] != 4) {
                    power = p[9] == PowerModelApi.PowerState.ON.ordinal()
                            || p[9] == PowerModelApi.PowerState.ON_FROM_STANDBY.ordinal();
                }
                if (p[8] != 0) {
                    r = mcp(11, 0x89, source);
                    r[8] = 5;
                    r[9] = (byte) (power ? PowerModelApi.PowerState.ON.ordinal() : PowerModelApi.PowerState.OFF.ordinal());
                    r[10] = p[p.length - 1];
                    send(r);
                }
                break;
            case 0x84:
                attention = p[9] != 0;
                r = mcp(11, 0x84, source);
                r[8] = 1;
                r[9] = p[9];
                r[10] = p[12];
                send(r);
                break;
            case 0x81:
                if (p[8] == 0) {
                    relayEnabled = ByteUtils.readInt(p, 9, 2, true);
                    bearerEnabled = ByteUtils.readInt(p, 11, 2, true);
                    promiscuous = p[13] != 0;
                }
                r = mcp(15, 0x81, source);
                r[8] = 2;
                ByteUtils.writeInt(relayEnabled, r, 9, 2, true);
                ByteUtils.writeInt(bearerEnabled, r, 11, 2, true);
                r[13] = (byte) (promiscuous ? 1 : 0);
                r[14] = p[p.length - 1];
                send(r);
                break;
            case 0x82:
                r = mcp(15, 0x82, source);
                r[8] = 1;
                System.arraycopy(p, 9, r, 9, 4);
                r[13] = p[13];
                r[14] = (byte) rssi;
                send(r);
                break;
            case 11:
                info(p, source);
                break;
            case 4:
                factoryReset();
                break;
            case 120:
                r = mcp(12, 121, source);
                ByteUtils.writeInt(FIRMWARE_MAJOR, r, 8, 2, true);
                ByteUtils.writeInt(FIRMWARE_MINOR, r, 10, 2, true);
                send(r);
                break;
            case 122:
                updateRequired = true;
                break;
            case 13:
                r = mcp(11, 14, source);
                r[8] = p[8];
                r[9] = (byte) groups.length;
                r[10] = p[9];
                send(r);
                break;
            case 15:
                int index = p[9] & 0xFF;
                if (index < groups.length) {
                    groups[index] = ByteUtils.readInt(p, 11, 2, true);
                }
                r = mcp(14, 17, source);
                System.arraycopy(p, 8, r, 8, 6);
                send(r);
                break;
            default:
                data(opcode, p, source);
                break;
        }
    }

    private void light(byte[] p, int source) {
        switch (p[8]) {
            case 0:
                level = p[9] & 0xFF;
                return;
            case 1:
                level = p[9] & 0xFF;
                break;
            case 2:
                vendor(p[9] & 0xFF, p[10] & 0xFF, p[11] & 0xFF, p[12] & 0xFF);
                return;
            case 3:
                level = p[9] & 0xFF;
                red = p[10] & 0xFF;
                green = p[11] & 0xFF;
                blue = p[12] & 0xFF;
                temperatureMode = false;
                break;
            case 6:
                kelvin = ByteUtils.readInt(p, 9, 2, true);
                temperatureMode = true;
                break;
            case 7:
                break;
            default:
                return;
        }
        byte[] r = mcp(17, 0x8A, source);
        r[8] = 8;
        r[9] = (byte) (power ? PowerModelApi.PowerState.ON.ordinal() : PowerModelApi.PowerState.OFF.ordinal());
        r[10] = (byte) level;
        r[11] = (byte) red;
        r[12] = (byte) green;
        r[13] = (byte) blue;
        ByteUtils.writeInt(kelvin, r, 14, 2, true);
        r[16] = p[p.length - 1];
        send(r);
    }

    /** The commands of ADATACSRMeshLightController: command byte, then its three bytes. */
    private void vendor(int command, int a, int b, int c) {
        if (command == 0x00) {
            red = a;
            green = b;
            blue = c;
            temperatureMode = false;
        } else if (command == 0x01) {
            kelvin = a << 8 | b;
            level = c;
            temperatureMode = true;
        } else if (command == 0x02) {
            Scene scene = scenes.get(a >> 4);
            if (scene != null) {
                power = true;
                temperatureMode = scene.temperature;
                if (scene.temperature) {
                    kelvin = scene.kelvin;
                    level = scene.level;
                } else {
                    red = scene.red;
                    green = scene.green;
                    blue = scene.blue;
                }
            }
        } else if (command == 0x03) {
            dynamicRunning = (a & 0x80) != 0;
        } else if (command == 0x04) {
            power = (a & 0x80) != 0;
        } else if (command == 0x05) {
            remember = a == 1;
        } else if (command == 0x1F) {
            debugMode = a;
            if (a == 4) {
                byte[] reply = new byte[20];
                reply[0] = 0x4D;
                reply[1] = 0x44;
                reply[2] = (byte) b;
                reply[3] = (byte) c;
                reply[5] = (byte) a;
                ByteUtils.writeInt(deviceId, reply, 6, 2, false);
                ByteUtils.writeInt(controller, reply, 8, 2, false);
                mesh.debugNotify(reply);
            }
        } else if (command >= 0x20 && command < 0x40) {
            int sceneId = (command >> 1) & 0x0F;
            scenes.put(sceneId, (command & 1) == 0 ? new Scene(false, a, b, c, 0, 0)
                    : new Scene(true, 0, 0, 0, a << 8 | b, c));
        } else if (command >= 0x40 && command < 0x80) {
            dynamicSlots.put(command & 0x3F, new int[] {a >> 4, (a & 0x0F) << 8 | b});
            dynamicSlotWrites++;
        }
    }

    private void info(byte[] p, int source) {
        byte[] r = mcp(17, 12, source);
        r[8] = p[8];
        switch (ConfigModelApi.DeviceInfo.values()[p[8]]) {
            case UUID_LOW:
                ByteUtils.writeLong(uuid.getLeastSignificantBits(), r, 9, 8, true);
                break;
            case UUID_HIGH:
                ByteUtils.writeLong(uuid.getMostSignificantBits(), r, 9, 8, true);
                break;
            case MODEL_LOW:
                ByteUtils.writeLong(MODELS, r, 9, 8, true);
                break;
            case VID_PID_VERSION:
                ByteUtils.writeInt(VENDOR_ID, r, 9, 2, true);
                ByteUtils.writeInt(PRODUCT_ID, r, 11, 2, true);
                ByteUtils.writeInt(VERSION, r, 13, 4, true);
                break;
            default:
                break;
        }
        send(r);
    }

    /** Streams and blocks, both ways. */
    private void data(int opcode, byte[] p, int source) {
        int offset = p.length >= 10 ? ByteUtils.readInt(p, 8, 2, true) : 0;
        if (opcode == 112) {
            if (offset == 0 || offset < rxExpected) {
                rxExpected = offset;
                rxStream.reset();
                send(ack(source, offset));
            } else if (offset == rxExpected) {
                receivedStream = rxStream.toByteArray();
                rxExpected = 0;
                send(ack(source, 0));
            }
        } else if (opcode == 113) {
            if (offset == rxExpected) {
                rxStream.write(p, 10, p.length - 10);
                rxExpected += p.length - 10;
            }
            send(ack(source, rxExpected));
        } else if (opcode == 115) {
            receivedBlock = Arrays.copyOfRange(p, 8, p.length);
        } else if (opcode == 114 && txStream != null) {
            if (offset < txStream.length) {
                int length = Math.min(8, txStream.length - offset);
                byte[] r = mcp(10 + length, 113, source);
                ByteUtils.writeInt(offset, r, 8, 2, true);
                System.arraycopy(txStream, offset, r, 10, length);
                send(r);
            } else if (!txEnded) {
                txEnded = true;
                byte[] r = mcp(10, 112, source);
                ByteUtils.writeInt(txStream.length, r, 8, 2, true);
                send(r);
            } else {
                txStream = null;
            }
        }
    }

    private byte[] ack(int destination, int offset) {
        byte[] r = mcp(10, 114, destination);
        ByteUtils.writeInt(offset, r, 8, 2, true);
        return r;
    }

    private void handleMasp(byte[] p) {
        if (ByteUtils.readInt(p, 1, 4, true) != uuidHash) {
            return;
        }
        byte[] r;
        switch (p[0]) {
            case MaspStateMachine.MaspOpcode.ASSOCIATION_REQUEST:
                r = masp(15, MaspStateMachine.MaspOpcode.ASSOCIATION_RESPONSE, p);
                r[5] = (byte) (refusesAssociation ? 3 : 1);
                secret = null;
                sendMasp(r);
                break;
            case MaspStateMachine.MaspOpcode.PUBLIC_KEY_REQUEST:
                int part = p[5];
                System.arraycopy(p, 6, appKey, part * 8, 8);
                r = masp(15, MaspStateMachine.MaspOpcode.PUBLIC_KEY_RESPONSE, p);
                r[5] = (byte) part;
                System.arraycopy(ownKey, part * 8, r, 6, 8);
                if (part == 5) {
                    secret = sharedSecret();
                }
                sendMasp(r);
                break;
            case MaspStateMachine.MaspOpcode.CONFIRM_REQUEST:
                if (secret == null) {
                    return;
                }
                appConfirm = Arrays.copyOfRange(p, 5, 13);
                ownRandom = new byte[8];
                random.nextBytes(ownRandom);
                r = masp(14, MaspStateMachine.MaspOpcode.CONFIRM_RESPONSE, p);
                System.arraycopy(confirmation(ownKey, ownRandom), 0, r, 5, 8);
                sendMasp(r);
                break;
            case MaspStateMachine.MaspOpcode.RANDOM_REQUEST:
                // the app must know the same keys (and authorisation code): else no answer
                if (appConfirm == null
                        || !Arrays.equals(appConfirm, confirmation(appKey, Arrays.copyOfRange(p, 5, 13)))) {
                    return;
                }
                r = masp(14, MaspStateMachine.MaspOpcode.RANDOM_RESPONSE, p);
                System.arraycopy(ownRandom, 0, r, 5, 8);
                sendMasp(r);
                break;
            case MaspStateMachine.MaspOpcode.ID_DISTRIBUTE:
                pendingId = mask(Arrays.copyOfRange(p, 5, 7), "DeviceID");
                sendMasp(masp(8, MaspStateMachine.MaspOpcode.ID_DIST_ACK, p));
                break;
            case MaspStateMachine.MaspOpcode.KEY_DISTRIBUTE:
                int keyPart = p[5];
                System.arraycopy(p, 6, keyParts, keyPart * 8, 8);
                r = masp(8, MaspStateMachine.MaspOpcode.KEY_DISTRIBUTE_ACK, p);
                r[5] = (byte) keyPart;
                if (keyPart == 1 && pendingId != null) {
                    networkKey = mask(keyParts, "NetworkKey");
                    deviceId = ByteUtils.readInt(pendingId, 0, 2, true);
                    associated = true;
                }
                sendMasp(r);
                break;
            default:
                break;
        }
    }

    private byte[] sharedSecret() {
        try {
            byte[] x = Arrays.copyOfRange(appKey, 24, 48);
            byte[] y = Arrays.copyOfRange(appKey, 0, 24);
            ByteUtils.reverseBytes(x);
            ByteUtils.reverseBytes(y);
            ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("prime192v1");
            ECPublicKeySpec keySpec = new ECPublicKeySpec(
                    spec.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), spec);
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("ECDH", "SC").generatePublic(keySpec), true);
            byte[] shared = agreement.generateSecret();
            ByteUtils.reverseBytes(shared);
            return shared;
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The confirmation value over the given public key bytes, as MaspStateMachine builds it. */
    private byte[] confirmation(byte[] keys, byte[] randomValue) {
        byte[] source = new byte[MaspKeys.networkUuid.length + 2 + 48 + 8];
        ByteUtils.copyBytes(MaspKeys.networkUuid, 0, source, 0, MaspKeys.networkUuid.length, true);
        int offset = MaspKeys.networkUuid.length;
        source[offset++] = 1;
        source[offset++] = (byte) (authCode == 0 ? 0 : 1);
        System.arraycopy(keys, 0, source, offset, 48);
        ByteUtils.writeLong(authCode, source, offset + 48, 8, true);
        try {
            return MeshSecurity.hmac(source, randomValue, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] mask(byte[] data, String label) {
        try {
            return MeshSecurity.maskWithHmac(data, secret, label);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean inGroup(int id) {
        for (int group : groups) {
            if (group != 0 && group == id) {
                return true;
            }
        }
        return false;
    }

    /** An MCP packet from this bulb: sequence, source, destination, opcode. */
    private byte[] mcp(int length, int opcode, int destination) {
        byte[] p = new byte[length];
        sequence++;
        ByteUtils.writeInt(sequence, p, 0, 3, true);
        ByteUtils.writeInt(deviceId, p, 3, 2, true);
        ByteUtils.writeInt(destination, p, 5, 2, true);
        p[7] = (byte) opcode;
        return p;
    }

    /** A MASP reply carrying the request's session hash, and a counter in its last byte. */
    private byte[] masp(int length, byte opcode, byte[] request) {
        byte[] p = new byte[length];
        p[0] = opcode;
        System.arraycopy(request, 1, p, 1, 4);
        p[length - 1] = (byte) ++sequence;
        return p;
    }

    private void send(byte[] plain) {
        if (!silent && associated) {
            mesh.toApp(frame(plain, networkKey, PacketController.networkHeader));
        }
    }

    private void sendMasp(byte[] plain) {
        mesh.toApp(frame(plain, MeshSecurity.getKey("MASPKEY"), MaspKeys.header));
    }

    /** Encrypted packet, MAC under the key, hops byte. */
    private static byte[] frame(byte[] plain, byte[] key, byte[] header) {
        try {
            byte[] encrypted = MeshCrypto.encrypt(plain, key);
            byte[] mac = mac(encrypted, key, header);
            byte[] frame = Arrays.copyOf(encrypted, encrypted.length + 9);
            System.arraycopy(mac, 0, frame, encrypted.length, 8);
            frame[frame.length - 1] = (byte) 0xFF;
            return frame;
        } catch (CryptoException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] mac(byte[] data, byte[] key, byte[] header) {
        byte[] input = new byte[8 + data.length];
        System.arraycopy(header, 0, input, 0, 8);
        System.arraycopy(data, 0, input, 8, data.length);
        try {
            return MeshSecurity.hmac(input, key, 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
