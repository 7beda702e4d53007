/*
 * Callbacks tied to a BleWrapper.BleDeviceInfo: a found BLE device with its scan record and RSSI,
 * a GATT service, a characteristic of a service, and a new characteristic value given as a string,
 * an int and raw bytes with a timestamp. A further callback reports the end of a write. The
 * integer constants give each of the first four callbacks a number.
 */
package com.alderix.listener;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.alderix.dialogResetBulb.BleWrapper;

public interface WrapperListener {

	/**
	 * The constants 1 to 4 follow the first four callbacks in declaration order, and NONE is 0, so
	 * a single int can record which callback kind applies.
	 */
	public final static int NONE = 0;
	public final static int FOUNDBLEDEVICE = 1;
	public final static int GETAVAILABLESERVICES = 2;
	public final static int GETCHARACTERISTICFROMSERVICE = 3;
	public final static int UINEWVALUEFORCHARACTERISTIC = 4;
	
	void foundBleDevice(BleWrapper.BleDeviceInfo bleDeviceInfo, byte[] scanRecord, int rssi);
	void getAvailableServices(BleWrapper.BleDeviceInfo bleDeviceInfo, BluetoothGattService service);
	void getCharacteristicFromService(BleWrapper.BleDeviceInfo bleDeviceInfo, 
			BluetoothGattService service, BluetoothGattCharacteristic characteristic);
	void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo bleDeviceInfo, 
			BluetoothGattService service, 
			BluetoothGattCharacteristic characteristic, String strValue, 
			int intValue, byte[] rawValue, String timestamp);
	/**
	 * Called when a write has ended, whether it succeeded or failed; info holds text describing it.
	 */
	void uiSuccessfulWithFailedWrite(BleWrapper.BleDeviceInfo bleDeviceInfo, 
			BluetoothGattService service, 
			BluetoothGattCharacteristic characteristic, String info);

}
