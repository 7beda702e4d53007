/*
 * Holds the state of one Bluetooth LE scan session: the adapter, the listener that gets results, a
 * scan on/off flag, a chosen test device, and the scan results with their addresses. BLEInvoker
 * reads and updates this state. The results list and the address set are static, so every instance
 * shares them.
 */
package com.alderix.behavior;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.alderix.listener.BluetoothListener;

import java.util.ArrayList;
import java.util.HashSet;

public class BLEContext implements ILEDContext{
	private BluetoothDevice mDevice=null;
	private ScanInfo mTestConnDevice=null;
	/**
	 * Static and shared by all instances; BLEInvoker keeps it sorted strongest signal first and
	 * clears it before each scan.
	 */
	private static ArrayList<ScanInfo> mScanResultsArray = new ArrayList<ScanInfo>();
	/**
	 * Mirrors the addresses in the results list, so a repeat advertisement can be spotted without
	 * searching the list.
	 */
	private static HashSet<String> mScanAddresses = new HashSet<String>();
	private BluetoothAdapter mBtAdapter=null;
	/**
	 * Only records the wish to scan; scanDevice reads it to decide whether to start or stop.
	 */
	private boolean mScanStatus=false;
	private BluetoothListener mlistener;
	
	public BluetoothDevice getDevice(){
		return mDevice;
	}
	
	public void setTestConnDevice(ScanInfo info){
		mTestConnDevice=info;
	}
	public ScanInfo getTestConnDevice(){
		return mTestConnDevice;
	}
	public ArrayList<ScanInfo> getScanResultArray(){
		return mScanResultsArray;
	}
	
	public HashSet<String> getScanAddressArray(){
		return mScanAddresses;
	}
	
	public void scanLeDevice(boolean enable){
		mScanStatus=enable;
	}
	
	public boolean getScanStatus(){
		return mScanStatus;
	}
	
	public void setBtAdapter(BluetoothAdapter adapter){
		mBtAdapter=adapter;
	}
	
	public BluetoothAdapter getBtAdapter(){
		return mBtAdapter;
	}
	
	public void setBluetoothListener(BluetoothListener listener){
		mlistener=listener;
	}
	
	public BluetoothListener getBluetoothListener(){
		return mlistener;
	}
	
	public class ScanInfo implements Comparable<ScanInfo>{
    	public String name;
    	public String address;
    	public int rssi;

    	public ScanInfo(String name, String address, int rssi)
    	{
    		this.name = name;
    		this.address = address;
    		this.rssi = rssi;
    	}

		@Override
		public int compareTo(ScanInfo another) {
			// stronger signal sorts first
			int inequality=0;
			// Example: rssi -40 against -70 gives -1, so -40 sorts first; equal values return 0.
			if(rssi!=another.rssi)
				inequality=(rssi<another.rssi)?1:-1;
			return inequality;
		}
    }
}
