package com.alderix.dialogResetBulb;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * all callbacks also pass the device object,
 * so the application can tell multiple connected devices apart
 */
public interface BleWrapperUiCallback {
    public void uiDeviceConnected(BleWrapper.BleDeviceInfo bleDevice);
    public void uiDeviceDisconnected(BleWrapper.BleDeviceInfo bleDevice);
    public void uiAvailableServices(BleWrapper.BleDeviceInfo bleDevice, List<BluetoothGattService> bluetoothGattServices);
    /**
     * The list holds the characteristics of the service passed alongside it, so one call covers
     * one service.
     */
    public void uiCharacteristicForService(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,List<BluetoothGattCharacteristic> bluetoothGattCharacteristic);
    public void uiCharacteristicsDetails(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,BluetoothGattCharacteristic bluetoothGattCharacteristic);
    /**
     * BleWrapperInstance names these strValue, intValue, rawValue and timestamp and forwards them
     * unchanged to its listener.
     */
    public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic,String s,int i,byte[] bytes ,String str);
    public void uiGotNotification(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic);
    /**
     * BleWrapperInstance puts s into the toast text "Writing to ...".
     */
    public void uiSuccessfulWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,BluetoothGattCharacteristic bluetoothGattCharacteristic,String s);
    public void uiFailedWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService,BluetoothGattCharacteristic bluetoothGattCharacteristic,String s);
    public void uiNewRssiAvailable(BleWrapper.BleDeviceInfo bleDevice);
    /**
     * BleWrapperInstance passes the byte array and rssi on to WrapperListener.foundBleDevice
     * unchanged.
     */
    public void uiDeviceFound(BleWrapper.BleDeviceInfo bleDevice, byte[] bytes, int rssi);
		
/*
 * null class for avoiding null operations
 */
	public class Null implements BleWrapperUiCallback {
	    
		/**
		 * A class declared inside an interface is implicitly static and public. It can therefore
		 * be created as new BleWrapperUiCallback.Null() without an outer instance. Every method
		 * here ignores its arguments, so it can stand in where no real callback is wanted.
		 */
		@Override
		public void uiDeviceConnected(BleWrapper.BleDeviceInfo bleDevice) {
			
		}
    @Override
    public void uiDeviceFound(BleWrapper.BleDeviceInfo bleDevice, byte[] bytes, int rssi) {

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
		public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String s, int i, byte[] bytes, String str)	{
			
		}

		@Override
		public void uiGotNotification(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
			
		}

		@Override
		public void uiSuccessfulWrite(BleWrapper.BleDeviceInfo bleDevice, BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {
			
		}

		@Override
		public void uiFailedWrite(BleWrapper.BleDeviceInfo bleDevice , BluetoothGattService bluetoothGattService, BluetoothGattCharacteristic bluetoothGattCharacteristic, String s) {
			
		}

		@Override
		public void uiNewRssiAvailable(BleWrapper.BleDeviceInfo bleDevice) {
			
		}		
	}
}
