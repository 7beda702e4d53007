package com.alderix.listener;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * Callbacks for a Bluetooth device search and for cancelling a connection.
 */
public interface BluetoothListener {
	
    /*add call back, find bluetooth device*/
    void findBluetoothDevice(ArrayList<BluetoothDevice> deviceList);
    
    void cancelBluetoothConn();
}
