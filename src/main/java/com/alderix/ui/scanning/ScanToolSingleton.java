/*
 * Wraps one lazily created BLE factory and its BLE context behind a process-wide singleton. The
 * call order matters: setContext, then initScan, then checkWithEnableBT or the scan calls. Each of
 * the later calls dereferences the fields that initScan creates.
 */
package com.alderix.ui.scanning;

import android.content.Context;

import com.alderix.behavior.BLEContext;
import com.alderix.behaviorfactory.BLEFactory;
import com.alderix.behaviorfactory.LightControlFactory;
import com.alderix.listener.BluetoothListener;

public class ScanToolSingleton {
	
	public static final int REQUEST_ENABLE_BT = 50;

	public static final int REQUEST_ENABLE_LOCATION_FORSETTING = 60;
	public static final int REQUEST_ENABLE_LOCATION_FORAPP = 61;

	private static final String TAG = "ScanningToolSingleton";
	private static Object instanceLock = new Object();
	private static ScanToolSingleton instance = null;
	private Context mContext;
	private LightControlFactory controlProvider;
	private BLEContext ledContext;
	
	public static ScanToolSingleton getInstance() {
		// The lock makes the null check and the creation atomic, so concurrent first callers all
		// get one instance.
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new ScanToolSingleton();
			}
		}
		return instance;
	}

	public void setContext(Context c) {
		mContext = c;
	}
	
	public void initScan(){
		// Uses whatever context was last passed to setContext; called before setContext, the
		// factory receives null.
		controlProvider = new BLEFactory(mContext);
		ledContext = (BLEContext) controlProvider.getContext();		
	}

	public void checkWithEnableBT() {
		controlProvider.checkLocalDevice();
	}
	
	public void StartScanning(BluetoothListener c){
		// Start and stop both end in executeScanDevice; they differ only in the flag passed to
		// scanLeDevice and in whether a listener is attached first.
		ledContext.scanLeDevice(true);
		ledContext.setBluetoothListener(c);	
		controlProvider.executeScanDevice();
	}
	
	public void StopScanning(){
		ledContext.scanLeDevice(false);
		controlProvider.executeScanDevice();
	}
	

}
