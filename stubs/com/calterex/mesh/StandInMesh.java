package com.calterex.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN, not product code: the mesh bridge and the bulbs are devices, which cannot be had here.
 * This plays them behind Robolectric's Bluetooth shadows. Every stand-in device advertises
 * (a connectable advert listing service 0xFEF1, and, while a bulb is unassociated, its MASP UUID
 * advert as 0xFEF1 service data), takes the GATT connections the app makes (the mesh bridge
 * service of BridgeController and the vendor service 0x7877 with the reset characteristic 0x7888
 * and the debug characteristic 0x7887), carries the frames the app writes to every bulb and
 * notifies the app of the frames the bulbs send. The bridge relays only; the bulbs are
 * {@link StandInBulb}s. Adverts go out once a second of looper time to every running LE scan.
 */
public final class StandInMesh {

    public static final String BRIDGE_ADDRESS = "0A:B1:00:00:00:01";
    static final UUID VENDOR_SERVICE_UUID = UUID.fromString("00007877-0000-1000-8000-00805f9b34fb");
    static final UUID RESET_UUID = UUID.fromString("00007888-0000-1000-8000-00805f9b34fb");
    static final UUID DEBUG_UUID = UUID.fromString("00007887-0000-1000-8000-00805f9b34fb");
    private static final int BRIDGE_RSSI = -40;

    public final BluetoothDevice bridge;
    public final List<StandInBulb> bulbs = new CopyOnWriteArrayList<StandInBulb>();
    /** Times the bridge's own reset characteristic was written. */
    public volatile int bridgeResets;
    private volatile boolean bridgeInRange;
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Handler main = new Handler(Looper.getMainLooper());

    /** A bridge in range and the given number of unassociated bulbs, Bluetooth on. */
    public static StandInMesh install(int bulbCount) {
        return install(bulbCount, true);
    }

    public static StandInMesh install(int bulbCount, boolean bridgeInRange) {
        MeshTransport2.getInstance(); // the transport owns the MASP key the bulbs share
        StandInMesh mesh = new StandInMesh(bridgeInRange);
        for (int i = 0; i < bulbCount; i++) {
            mesh.addBulb();
        }
        return mesh;
    }

    private StandInMesh(boolean inRange) {
        shadowOf(adapter).setEnabled(true);
        bridge = adapter.getRemoteDevice(BRIDGE_ADDRESS);
        setUp(bridge, "Mesh Bridge", null);
        bridgeInRange = inRange;
        main.postDelayed(advertise, 1000);
    }

    public StandInBulb addBulb() {
        int n = bulbs.size() + 1;
        BluetoothDevice device = adapter.getRemoteDevice(String.format("0A:B1:00:00:01:%02X", n));
        StandInBulb bulb = new StandInBulb(this, device, -55 - 5 * n);
        setUp(device, "Bulb " + n, bulb);
        bulbs.add(bulb);
        return bulb;
    }

    /** From now on the bridge advertises. */
    public void bridgeComesInRange() {
        bridgeInRange = true;
    }

    /** Drops every GATT connection to the bridge, as when it goes out of range. */
    public void bridgeDisconnects() {
        bridgeInRange = false;
        for (Link link : links) {
            if (link.owner == null) {
                shadowOf(link.gatt).notifyDisconnection(BRIDGE_ADDRESS);
            }
        }
    }

    public StandInBulb bulbWithId(int deviceId) {
        for (StandInBulb bulb : bulbs) {
            if (bulb.associated && bulb.deviceId == deviceId) {
                return bulb;
            }
        }
        return null;
    }

    private void setUp(BluetoothDevice device, String name, final StandInBulb owner) {
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(gatt -> links.add(new Link(gatt, owner)));
    }

    /** Flags, the 16-bit service list with 0xFEF1 (bytes 5 and 6 of the record), the name. */
    static byte[] connectableAdvert(String name) {
        byte[] text = name.getBytes();
        byte[] record = new byte[62];
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xF1, (byte) 0xFE, (byte) (text.length + 1), 0x09};
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(text, 0, record, head.length, text.length);
        return record;
    }

    /** A mesh advert: the frame as 0xFEF1 service data, first in the record. */
    static byte[] meshAdvert(byte[] frame) {
        byte[] record = new byte[62];
        record[0] = (byte) (frame.length + 3);
        record[1] = 0x16;
        record[2] = (byte) 0xF1;
        record[3] = (byte) 0xFE;
        System.arraycopy(frame, 0, record, 4, frame.length);
        return record;
    }

    /** Every advert reaches every running scan, of the older and of the newer scan API. */
    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (bridgeInRange) {
                advertise(bridge, BRIDGE_RSSI, connectableAdvert(bridge.getName()));
            }
            for (StandInBulb bulb : bulbs) {
                if (!bulb.silent) {
                    advertise(bulb.device, bulb.rssi, connectableAdvert(bulb.device.getName()));
                    byte[] uuidFrame = bulb.uuidAdvert();
                    if (uuidFrame != null) {
                        advertise(bulb.device, bulb.rssi, meshAdvert(uuidFrame));
                    }
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    private void advertise(BluetoothDevice device, int rssi, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<ScanCallback>(
                shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A frame the app wrote: every bulb in range hears it. */
    void relay(byte[] frame) {
        for (StandInBulb bulb : bulbs) {
            try {
                bulb.receive(frame);
            } catch (RuntimeException e) {
                e.printStackTrace(); // a stand-in fault must not stop the app's send thread
            }
        }
    }

    /** A frame from a bulb: notified to every app connection that has notifications on. */
    void toApp(byte[] frame) {
        for (Link link : links) {
            link.notifyFrame(frame);
        }
    }

    /** A 20-byte debug reply: notified on 0x7887 to every connection that has it on. */
    void debugNotify(final byte[] value) {
        main.post(() -> {
            for (Link link : links) {
                link.notifyDebug(value);
            }
        });
    }

    /**
     * One GATT connection the app made to a stand-in device: it offers the device's services,
     * wraps the app's callback to see every write, and notifies the app.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final StandInBulb owner;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic continuation;
        final BluetoothGattCharacteristic complete;
        final BluetoothGattCharacteristic debug;
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, StandInBulb owner) {
            this.gatt = gatt;
            this.owner = owner;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            BluetoothGattService meshService = new BluetoothGattService(BridgeController.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            continuation = notifying(meshService, BridgeController.CONTINUATION_UUID);
            complete = notifying(meshService, BridgeController.COMPLETE_UUID);
            BluetoothGattService vendor = new BluetoothGattService(VENDOR_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            vendor.addCharacteristic(new BluetoothGattCharacteristic(RESET_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            debug = notifying(vendor, DEBUG_UUID);
            shadow.addDiscoverableService(meshService);
            shadow.addDiscoverableService(vendor);
            shadow.allowCharacteristicNotification(continuation);
            shadow.allowCharacteristicNotification(complete);
            shadow.allowCharacteristicNotification(debug);
            shadow.setGattCallback(this);
            final String address = gatt.getDevice().getAddress();
            main.post(() -> {
                if (owner == null ? bridgeInRange : !owner.silent) {
                    shadowOf(gatt).notifyConnection(address);
                }
            });
        }

        private BluetoothGattCharacteristic notifying(BluetoothGattService service, UUID uuid) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BridgeController.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            return characteristic;
        }

        private boolean notificationsOn(BluetoothGattCharacteristic characteristic) {
            byte[] config = characteristic.getDescriptor(BridgeController.CLIENT_CONFIG_UUID).getValue();
            return shadowOf(gatt).isConnected() && config != null && config.length > 0 && config[0] != 0;
        }

        synchronized void notifyFrame(byte[] frame) {
            if (!notificationsOn(complete)) {
                return;
            }
            for (int offset = 0; offset < frame.length; offset += BridgeController.SEGMENT_SIZE) {
                int length = Math.min(BridgeController.SEGMENT_SIZE, frame.length - offset);
                byte[] segment = new byte[length];
                System.arraycopy(frame, offset, segment, 0, length);
                BluetoothGattCharacteristic target = offset + length == frame.length ? complete : continuation;
                target.setValue(segment);
                app.onCharacteristicChanged(gatt, target, segment);
            }
        }

        void notifyDebug(byte[] value) {
            if (owner == null && notificationsOn(debug)) {
                debug.setValue(value);
                app.onCharacteristicChanged(gatt, debug, value);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            if (BridgeController.CONTINUATION_UUID.equals(uuid)) {
                incoming.write(value, 0, value.length);
            } else if (BridgeController.COMPLETE_UUID.equals(uuid)) {
                incoming.write(value, 0, value.length);
                byte[] frame = incoming.toByteArray();
                incoming.reset();
                relay(frame);
            } else if (RESET_UUID.equals(uuid)) {
                if (owner == null) {
                    bridgeResets++;
                } else {
                    owner.factoryReset();
                }
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
