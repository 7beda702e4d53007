/*
 * Runs the GATT link to the mesh bridge and turns it into whole frames in both directions.
 * Connecting starts service discovery. The two characteristics are then looked up, and
 * notifications are switched on by writing the continuation descriptor first and the complete one
 * from its write callback; only after that is MESSAGE_LE_CONNECTED posted to the app handler.
 * Outgoing segments wait in a queue, and each write callback sends the next one. Incoming
 * notifications pile up in a buffer until the complete characteristic notifies, and the whole
 * frame then goes to processData. The queues and link fields are guarded by the instance monitor,
 * and the receive buffer by its own lock.
 */
package com.calterex.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to the mesh bridge. Frames travel in segments of at most {@link #SEGMENT_SIZE}
 * bytes: every segment but the last goes through the continuation characteristic, the last one
 * through the complete characteristic, in both directions (writes to the bridge, notifications
 * from it).
 */
final class BridgeController extends MeshTransport {

    /** The mesh bridge service, the 0xFEF1 service that mesh adverts carry. */
    static final UUID SERVICE_UUID = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    /**
     * Carries every segment of a frame except the last, in both directions.
     */
    static final UUID CONTINUATION_UUID = UUID.fromString("7a3e0001-5c1d-4f6b-9a2e-6d65736862a1");
    /**
     * Carries the last segment, so a write or notification here ends a frame.
     */
    static final UUID COMPLETE_UUID = UUID.fromString("7a3e0002-5c1d-4f6b-9a2e-6d65736862a1");
    /**
     * The standard Bluetooth client characteristic configuration descriptor; the peer starts
     * notifying once it is written with ENABLE_NOTIFICATION_VALUE.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * For example, a 45-byte frame travels as 20, 20 and 5 bytes, and only the 5-byte segment goes
     * to the complete characteristic.
     */
    static final int SEGMENT_SIZE = 20;

    /**
     * Created on first use by getInstance and shared from then on.
     */
    private static BridgeController instance;

    private Handler appHandler;
    private Context context;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic continuation;
    private BluetoothGattCharacteristic complete;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private boolean scanning;
    /** Set once notifications are on after a connection; MESSAGE_LE_CONNECTED is posted then. */
    private boolean linkUp;
    /**
     * Holds the segments of the frame being received; it has its own lock because notifications
     * arrive on the GATT callback thread.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    /**
     * Works in step with targets: the head of each list is the segment being written and its
     * characteristic, and both stay until the write callback removes them.
     */
    private final LinkedList<byte[]> segments = new LinkedList<byte[]>();
    private final LinkedList<BluetoothGattCharacteristic> targets = new LinkedList<BluetoothGattCharacteristic>();

    static synchronized BridgeController getInstance() {
        if (instance == null) {
            instance = new BridgeController();
        }
        return instance;
    }

    @Override
    synchronized void connect(Context context, BluetoothDevice device) {
        this.context = context;
        if (gatt != null) {
            gatt.close();
        }
        linkUp = false;
        segments.clear();
        targets.clear();
        gatt = device.connectGatt(context, false, gattCallback);
    }

    @Override
    synchronized void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    synchronized void close() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    Context getContext() {
        return context;
    }

    void setHandler(Handler handler) {
        appHandler = handler;
    }

    void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        scanCallback = callback;
    }

    /** Starts or stops the LE scan whose results go to the LE scan callback. */
    synchronized boolean setContinuousScan(boolean enable) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || scanCallback == null) {
            return false;
        }
        if (enable && !scanning) {
            scanning = adapter.startLeScan(scanCallback);
        } else if (!enable && scanning) {
            adapter.stopLeScan(scanCallback);
            scanning = false;
        }
        return scanning;
    }

    /**
     * Service data from an advert becomes an MTL packet with the advert's RSSI; frames from GATT
     * in processData use RSSI 0.
     */
    void processAdvert(byte[] serviceData, int rssi) {
        handlePacket(new Packet(Packet.ProtocolId.MTL, serviceData, rssi));
    }

    @Override
    void processData(byte[] sdu) {
        handlePacket(new Packet(Packet.ProtocolId.MTL, sdu, 0));
    }

    synchronized void setNotificationsEnabled(boolean enabled) {
        // Only the continuation descriptor is written here; the complete descriptor follows in
        // onDescriptorWrite, because GATT runs one operation at a time. The change is posted even
        // when there is no link.
        if (gatt != null && complete != null) {
            gatt.setCharacteristicNotification(continuation, enabled);
            gatt.setCharacteristicNotification(complete, enabled);
            writeClientConfig(continuation, enabled);
        }
        Bundle data = new Bundle();
        data.putBoolean(MeshService.EXTRA_ENABLED, enabled);
        post(MeshService.MESSAGE_BRIDGE_NOTIFICATIONS_ENABLED_CHANGED, data);
    }

    /** Queues one segment of a frame; the last segment of a frame has {@code last} set. */
    synchronized void writeSegment(byte[] segment, boolean last) {
        // Segments are dropped while there is no link or the characteristics are not found yet.
        if (gatt == null || complete == null) {
            return;
        }
        segments.add(segment);
        targets.add(last ? complete : continuation);
        // A longer queue means a write is in flight, and its callback will send this segment
        // later.
        if (segments.size() == 1) {
            writeNext();
        }
    }

    /** Writes the segment at the head of the queue; it leaves the queue once it is written. */
    private void writeNext() {
        if (segments.isEmpty() || gatt == null) {
            return;
        }
        BluetoothGattCharacteristic target = targets.peek();
        target.setValue(segments.peek());
        // If a write cannot start, no callback will come to move the queue on, so the whole queue
        // is dropped.
        if (!gatt.writeCharacteristic(target)) {
            segments.clear();
            targets.clear();
        }
    }

    private void writeClientConfig(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the descriptor nothing is written, so the two-step enable chain stops here.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    private void post(int what, Bundle data) {
        // Read once so the null check and the send use the same handler.
        Handler handler = appHandler;
        if (handler != null) {
            Message msg = Message.obtain(handler, what);
            if (data != null) {
                msg.setData(data);
            }
            msg.sendToTarget();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Only discovery starts here; the link counts as up once the descriptors are
                // written.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (BridgeController.this) {
                    // Clearing the characteristics makes writeSegment drop segments until the next
                    // discovery.
                    segments.clear();
                    targets.clear();
                    continuation = null;
                    complete = null;
                    linkUp = false;
                }
                post(MeshService.MESSAGE_LE_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A device without the service or either characteristic is disconnected, and the
            // disconnected path then runs.
            if (service == null || service.getCharacteristic(CONTINUATION_UUID) == null
                    || service.getCharacteristic(COMPLETE_UUID) == null) {
                g.disconnect();
                return;
            }
            synchronized (BridgeController.this) {
                continuation = service.getCharacteristic(CONTINUATION_UUID);
                complete = service.getCharacteristic(COMPLETE_UUID);
                g.setCharacteristicNotification(continuation, true);
                g.setCharacteristicNotification(complete, true);
                writeClientConfig(continuation, true);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // Both descriptors are written with one value: ENABLE starts with 0x01 and DISABLE
            // with 0x00. The complete descriptor takes the continuation one's first byte, and an
            // enabling write to the complete descriptor posts MESSAGE_LE_CONNECTED once per link.
            if (CONTINUATION_UUID.equals(characteristic.getUuid())) {
                // one GATT operation at a time: the second descriptor follows the first
                synchronized (BridgeController.this) {
                    writeClientConfig(complete, descriptor.getValue()[0] != 0);
                }
            } else if (descriptor.getValue()[0] != 0 && !linkUp) {
                linkUp = true;
                post(MeshService.MESSAGE_LE_CONNECTED, null);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BridgeController.this) {
                // The finished segment leaves the queue whatever the status, then the next one is
                // sent.
                segments.poll();
                targets.poll();
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            byte[] frame = null;
            synchronized (incoming) {
                // Notifications of 20, 20 and then 5 bytes on complete yield one 45-byte frame,
                // and the buffer is reset for the next frame.
                incoming.write(value, 0, value.length);
                if (COMPLETE_UUID.equals(characteristic.getUuid())) {
                    frame = incoming.toByteArray();
                    incoming.reset();
                }
            }
            if (frame != null) {
                // Called outside the buffer lock, so processing does not hold up the next
                // notification.
                processData(frame);
            }
        }
    };
}
