/*
 * Callback contract for reporting scan results, connection changes, service and characteristic
 * discovery, read values, notifications, write outcomes and RSSI updates. BleWrapperInstance
 * implements it and turns the scan, discovery, value and write events into WrapperListener calls
 * while ignoring the rest. The nested Null class gives an empty body for every method, so a caller
 * can hold a callback object that reacts to nothing.
 */
package com.alderix.dialogResetBulb;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * all callbacks also pass the device object,
 * so the application can tell multiple connected devices apart
 */
public interface BleWrapperUiCallback {
    /**
     * BleWrapperInstance leaves both connection events with empty bodies.
     */
    public void uiDeviceConnected(BleWrapper.BleDeviceInfo bleDevice);
    public void uiDeviceDisconnected(BleWrapper.BleDeviceInfo bleDevice);
    /**
     * BleWrapperInstance handles this only for the device it last connected to, and keeps the
     * services whose UUID contains its configured service fragment.
     */
    public void uiAvailableServices(BleWrapper.BleDeviceInfo bleDevice, List<BluetoothGattService> bluetoothGattServices);
    /**
     * This arrives for each service BleWrapperInstance asked about through
     * getCharacteristicsForService after service discovery.
     */
    public void uiCharacteristicForService(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,List<BluetoothGattCharacteristic> bluetoothGattCharacteristic);
    /**
     * Implemented with an empty body in BleWrapperInstance.
     */
    public void uiCharacteristicsDetails(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,BluetoothGattCharacteristic bluetoothGattCharacteristic);
    /**
     * BleWrapperInstance forwards these unchanged to its listener.
     */
    public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic,String strValue,int intValue,byte[] rawValue ,String timestamp);
    public void uiGotNotification(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic);
    /**
     * BleWrapperInstance puts description into the toast text "Writing to ...".
     */
    public void uiSuccessfulWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,BluetoothGattCharacteristic bluetoothGattCharacteristic,String description);
    /**
     * The failure counterpart of uiSuccessfulWrite; BleWrapperInstance shows a different toast but
     * calls the same listener method for both.
     */
    public void uiFailedWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,BluetoothGattCharacteristic bluetoothGattCharacteristic,String description);
    public void uiNewRssiAvailable(BleWrapper.BleDeviceInfo bleDevice);
    /**
     * BleWrapperInstance passes the scan record and rssi on to WrapperListener.foundBleDevice
     * unchanged.
     */
    public void uiDeviceFound(BleWrapper.BleDeviceInfo bleDevice, byte[] scanRecord, int rssi);
		
/*
 * null class for avoiding null operations
 */
	public class Null implements BleWrapperUiCallback {
	    
		/**
		 * Every override in Null has an empty body, so it answers each event by doing nothing. As
		 * a member of an interface it is implicitly public and static, so it can be created
		 * without an outer instance.
		 */
		@Override
		public void uiDeviceConnected(BleWrapper.BleDeviceInfo bleDevice) {
			
		}
    /**
     * Discards scan results, so a Null callback never reports found devices.
     */
    @Override
    public void uiDeviceFound(BleWrapper.BleDeviceInfo bleDevice, byte[] scanRecord, int rssi) {

    }

    @Override
		public void uiDeviceDisconnected(BleWrapper.BleDeviceInfo bleDevice) {
			
		}

		@Override
		public void uiAvailableServices(BleWrapper.BleDeviceInfo bleDevice, List<BluetoothGattService> bluetoothGattServices) {
			
		}

		@Override
		public void uiCharacteristicForService(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, List<BluetoothGattCharacteristic> bluetoothGattCharacteristics) {
			
		}
		
		@Override
		public void uiCharacteristicsDetails(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic)	{				
			
		}
		
		@Override
		public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String strValue, int intValue, byte[] rawValue, String timestamp)	{
			
		}

		@Override
		public void uiGotNotification(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
			
		}

		/**
		 * Write outcomes are dropped here with no toast and no listener call.
		 */
		@Override
		public void uiSuccessfulWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String description) {
			
		}

		@Override
		public void uiFailedWrite(BleWrapper.BleDeviceInfo bleDevice , BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String description) {
			
		}

		@Override
		public void uiNewRssiAvailable(BleWrapper.BleDeviceInfo bleDevice) {
			
		}		
	}
}
