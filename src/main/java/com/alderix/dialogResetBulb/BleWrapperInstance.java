/*
 * Singleton that sits between a BleWrapper and a WrapperListener: it forwards scan results,
 * filters discovered services and characteristics of the selected device by UUID substring, and
 * reports write outcomes. setBleWrapper must come first, because until it runs every other public
 * method does nothing or returns false. The usual order is setGattParamServiceWithCharacteristic,
 * initial, startScanning, then connect. Discovery then arrives as uiAvailableServices, which asks
 * for characteristics, and then as uiCharacteristicForService. Selection state lives in the
 * m-prefixed fields; initial clears it and connect sets the selected device.
 */
package com.alderix.dialogResetBulb;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.alderix.listener.WrapperListener;

import java.util.Iterator;
import java.util.List;

public class BleWrapperInstance implements BleWrapperUiCallback {
    /**
     * Guards only the lazy creation in getInstance; no other state is locked by it.
     */
    private static Object instanceLock = new Object();
    private static BleWrapperInstance instance = null;
    private Fragment mfragment;


    private BleWrapperInstance() {


    }


    /**
     * The first call creates the object and every later call returns that same object.
     */
    public static BleWrapperInstance getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new BleWrapperInstance();
            }
        }
        return instance;
    }


    /**
     * Must be non-null before service discovery, value or write callbacks arrive, since those call
     * it directly.
     */
    private WrapperListener mlistener = null;
    /**
     * Matched with String.contains against UUID strings, so the empty defaults match every UUID.
     * UUID.toString is lowercase, so a fragment with uppercase hex never matches.
     */
    private String ADATAMeshService = "";
    private String ADATAMeshCharacteristics = "";
    private BleWrapper mBleWrapper = null;

    private BluetoothDevice mBleBridgeDevice = null;
    /**
     * Device passed to connect; discovery callbacks for any other device object are ignored.
     */
    private BleWrapper.BleDeviceInfo mSaveSelectBleItem = null;
    private BluetoothGattService mSelectGattService = null;
    private BluetoothGattCharacteristic mSelectGattChara = null;

    /**
     * Every device known to the previous wrapper is disconnected before it is replaced. Selection
     * fields are not reset here; initial does that.
     */
    public void setBleWrapper(Fragment fragment, BluetoothDevice mBridgeDevice, WrapperListener listener) {
        if (null != mBleWrapper) {
            Iterator iterator = mBleWrapper.getDeviceInfo().iterator();
            while (iterator.hasNext()) {
                mBleWrapper.disconnect((BleWrapper.BleDeviceInfo) iterator.next());
            }
        }
        mfragment = fragment;
        mlistener = listener;
        mBleWrapper = new BleWrapper(fragment, mBridgeDevice, this);
    }

    /**
     * Takes effect only for discovery callbacks that arrive after this call.
     */
    public void setGattParamServiceWithCharacteristic(String service, String character) {
        ADATAMeshService = service;
        ADATAMeshCharacteristics = character;
    }

    public BleWrapper getBleWrapper() {
        return mBleWrapper;
    }


    /**
     * Returns false without touching state when no wrapper exists; otherwise clears the selection
     * and returns the wrapper's initialize result.
     */
    public boolean initial() {
        if (null == mBleWrapper)
            return false;
        mBleBridgeDevice = null;
        mSaveSelectBleItem = null;
        mSelectGattService = null;
        mSelectGattChara = null;
        return mBleWrapper.initialize();
    }

    public void startScanning() {
        if (null != mBleWrapper) {
            mBleWrapper.startScanning();
        }
    }

    public void stopScanning() {
        if (null != mBleWrapper) {
            mBleWrapper.stopScanning();
        }
    }


    public boolean connect(BleWrapper.BleDeviceInfo bleDevice) {

        if (null == mBleWrapper) {
            return false;
        }
        // Stored before connecting so that discovery callbacks, which may follow quickly, can be
        // matched against it.
        mSaveSelectBleItem = bleDevice;
        return mBleWrapper.connect(bleDevice);
    }

    public void disconnect(BleWrapper.BleDeviceInfo bleDevice) {
        if (null != mBleWrapper) {
            mBleWrapper.disconnect(bleDevice);
        }
    }


    @Override
    public void uiDeviceFound(BleWrapper.BleDeviceInfo bleDevice, byte[] bytes, int rssi) {

        if (null != mlistener) {
            mlistener.foundBleDevice(bleDevice, bytes, rssi);
        }
    }

    /**
     * Connection, disconnection, detail, notification and RSSI events are received but not acted
     * on here.
     */
    @Override
    public void uiDeviceConnected(BleWrapper.BleDeviceInfo bleDevice) {
    }

    @Override
    public void uiDeviceDisconnected(BleWrapper.BleDeviceInfo bleDevice) {
    }

    @Override
    public void uiAvailableServices(BleWrapper.BleDeviceInfo bleDevice, List<BluetoothGattService> bluetoothGattServices) {

        // Comparison is by reference, so a different BleDeviceInfo object for the same address is
        // ignored.
        if (bleDevice == mSaveSelectBleItem) {
            Iterator<BluetoothGattService> iterator = bluetoothGattServices.iterator();
            while (iterator.hasNext()) {
                BluetoothGattService bluetoothGattService = iterator.next();
                {
                    Log.d("TAG", "Services:{" + bluetoothGattService.getUuid() + "}");
                    // Every matching service triggers a characteristic request. With several
                    // matches, mSelectGattService ends as the last one in list order.
                    if (bluetoothGattService.getUuid().toString().contains(ADATAMeshService)) {
                        mlistener.getAvailableServices(bleDevice, bluetoothGattService);
                        mSelectGattService = bluetoothGattService;
                        mBleWrapper.getCharacteristicsForService(bleDevice.getAddress(), bluetoothGattService);
                    }

                }
            }
        }
    }

    @Override
    public void uiCharacteristicForService(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, List<BluetoothGattCharacteristic> characteristics) {


        if (bleDevice == mSaveSelectBleItem) {
            // Each matching characteristic is passed to the listener, and mSelectGattChara keeps
            // the last match.
            for (int i = 0; characteristics.size() > i; i++) {
                BluetoothGattCharacteristic gattCharacteristic = characteristics.get(i);
                if (gattCharacteristic.getUuid().toString().contains(ADATAMeshCharacteristics)) {
                    mSelectGattChara = gattCharacteristic;

                    mlistener.getCharacteristicFromService(bleDevice, bluetoothGattService, gattCharacteristic);
                }
            }
        }
    }

    @Override
    public void uiCharacteristicsDetails(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp) {

        mlistener.uiNewValueForCharacteristic(bleDevice,bluetoothGattService,ch,strValue,intValue,rawValue,timestamp);

    }


    /**
     * Each byte becomes two lowercase hex digits and negative bytes print unsigned, so {0x0A,
     * (byte)0xFF} gives "0aff". An empty array gives "".
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public void uiGotNotification(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void uiSuccessfulWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic ch, final String description) {
        // Toast is posted to the UI thread because this callback may arrive on another thread. The
        // listener call below runs at once and does not wait for it. A fragment already detached
        // from its activity gets no toast.
        final Activity activity = mfragment.getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        activity.getApplicationContext(),
                        "Writing to " + description + " was finished successfully!", Toast.LENGTH_LONG).show();
            }
        });

        // Success and failure both go to this one listener method, so the listener cannot tell the
        // outcome from which method is called.
        mlistener.uiSuccessfulWithFailedWrite(bleDevice,bluetoothGattService,ch,description);
    }

    @Override
    public void uiFailedWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic ch, final String description) {
        // Same path as a successful write, differing only in the toast text.
        final Activity activity = mfragment.getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(
                        activity.getApplicationContext(),
                        "Writing to " + description + " FAILED!", Toast.LENGTH_LONG).show();
            }
        });
        mlistener.uiSuccessfulWithFailedWrite(bleDevice,bluetoothGattService,ch,description);
    }

    @Override
    public void uiNewRssiAvailable(BleWrapper.BleDeviceInfo bleDevice) {

    }
}
