/*
 * Drives Bluetooth LE scanning for a context. scanDevice gets the adapter from the system
 * BluetoothManager, then starts or stops a scan according to the context's flag. Scan callbacks,
 * either the Lollipop ScanCallback or the older LeScanCallback, post each device to a Handler,
 * where matching devices are deduplicated by address and sorted by RSSI. When the scan period
 * ends, the timeout stops the scan and passes up to three of the strongest devices to the
 * context's listener, or else retries and then offers a Bluetooth reset dialog. Every interface
 * call replaces BLEdata, and mContext must be an Activity because of the casts.
 */
package com.alderix.behavior;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.alderix.smartbulb.R;
import com.alderix.ui.MainLight.MainActivity;
import com.alderix.ui.scanning.ScanToolSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BLEInvoker implements IBaseInvoker{
	
	private static final byte UUID_1 = (byte) 0xF1;
	private static final byte UUID_2 = (byte) 0xFE;
	private static final int INDEX_UUID_1 = 5;
	private static final int INDEX_UUID_2 = 6;
	BLEInvoker baseInvoker = null;
	BLEContext BLEdata=null;
	Context mContext=null;
	private final boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Built with the looper of the thread that first loads the class; the timeout, the scan
     * results and the delayed re-enable check all run there.
     */
    private static Handler mHandler = new Handler();
    /**
     * Delay before scanTimeout stops a scan and judges its results.
     */
    protected long mScanPeriodMillis = 10000; //10 sec
    /**
     * Counts scans in a row that found nothing; it goes back to 0 when a device is found or when
     * any dialog button is pressed.
     */
    private int scanAttempts = 0;
    private ScanSettings scanSettings;
    AlertDialog alertDialog;
    
    public BLEInvoker() {
	
	}
    
    /**
     * The context is cast to Activity later for dialogs, menu refresh and startActivityForResult,
     * so it must be one.
     */
    public BLEInvoker(Context context) {
	    if (baseInvoker == null) {
	   	 	baseInvoker = new BLEInvoker();
	    }
	    mContext = context;

    }
	
	@Override
	public void connectDevice(ILEDContext data) {
		BLEdata=(BLEContext) data;		
	}

	@Override
	public void disconnectDevice(ILEDContext data) {
		BLEdata=(BLEContext) data;	
	}

	@Override
	public void findDeviceInfo(ILEDContext data) {
		BLEdata=(BLEContext) data;
		
		
	}

	@Override
	public void scanDevice(ILEDContext data) {
		BLEdata=(BLEContext) data;
		// The adapter is fetched again through the application context on every scan request and
		// stored in the shared context.
		BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		BLEdata.setBtAdapter(mBluetoothManager.getAdapter());
		clearScanResults();
		// A true flag clears the results and starts a timed scan; false cancels the timeout and
		// stops scanning.
		scanLeDevice(BLEdata.getScanStatus());
	}

	
	/**
	 * Runs once per scan, mScanPeriodMillis after it starts, unless scanLeDevice removes it first.
	 */
	private Runnable scanTimeout = new Runnable() {
		 @Override
		 public void run() {
			 stopBLEScan();
	
			 if (!BLEdata.getScanResultArray().isEmpty()) {
				 scanAttempts = 0; 
             ScanInfo scanDev = (ScanInfo) BLEdata.getScanResultArray().get(0);
             BLEdata.getBtAdapter().getRemoteDevice(scanDev.address);
             findBluetoothDevice();
			} else {
				Toast.makeText(mContext, mContext.getText(R.string.bridge_not_found), Toast.LENGTH_SHORT).show();
	            scanAttempts++;
	            // Example: the first empty scan sets the count to 1 and rescans; the second sets
	            // it to 2 and shows the dialog, with no automatic rescan until the user chooses.
	            if (scanAttempts == 2) {
	            	askResetBluetooth();
				} else {
					scanLeDevice(true);
				}
			}
			 ((Activity) mContext).invalidateOptionsMenu();
 		 }
	};
	
	@Override
	public void clearScanDevice(ILEDContext data) {
		BLEdata=(BLEContext) data;
		clearScanResults();
		
	}

	@Override
	public void checkLocalDevice(ILEDContext data) {
		BLEdata=(BLEContext) data;
		checkEnableBt();
	}
	
	/**
	 * Sends up to three of the strongest devices to MainActivity under EXTRA_DEVICE, then closes
	 * the reset dialog if one was built.
	 */
	protected void connectBluetooth(BluetoothDevice deviceToConnect){
		Intent scanIntent = new Intent(mContext, MainActivity.class);
    	ArrayList<BluetoothDevice> sd = new ArrayList<BluetoothDevice>();
      // The list is kept sorted strongest first, so the first three entries are the three
      // strongest.
      for(int i=0; i<BLEdata.getScanResultArray().size() && i<3; i++) {
          ScanInfo pl = (ScanInfo) BLEdata.getScanResultArray().get(i);
          sd.add(BLEdata.getBtAdapter().getRemoteDevice(pl.address));
      }
      scanIntent.putParcelableArrayListExtra(BluetoothDevice.EXTRA_DEVICE, sd );
      mContext.startActivity(scanIntent);  
      if(alertDialog!=null){
    	  alertDialog.dismiss();
      }
	}
	/**
	 * Uses the same top three selection as connectBluetooth, but hands the devices to the
	 * context's listener instead.
	 */
	protected void findBluetoothDevice() {
		
    	ArrayList<BluetoothDevice> sd = new ArrayList<BluetoothDevice>();
      for(int i=0; i<BLEdata.getScanResultArray().size() && i<3; i++) {
          ScanInfo pl = (ScanInfo) BLEdata.getScanResultArray().get(i);
          sd.add(BLEdata.getBtAdapter().getRemoteDevice(pl.address));
      }
      BLEdata.getBluetoothListener().findBluetoothDevice(sd);
	}
	
	/**
	 * Both collections are cleared together so the address set keeps matching the list that
	 * btScanCallback checks.
	 */
	private void clearScanResults() {
		BLEdata.getScanResultArray().clear();
		BLEdata.getScanAddressArray().clear();
		
	}
	
	/**
	 * One dialog is reused across calls and its buttons are set again each time: reset Bluetooth,
	 * rescan, or cancel through the listener.
	 */
	private void askResetBluetooth() {
        if (alertDialog == null) {
        	alertDialog = new AlertDialog.Builder((Activity) mContext).create();
        }

        alertDialog.setTitle(mContext.getText(R.string.bluetooth_reset_title));
        alertDialog.setMessage(mContext.getText(R.string.bluetooth_reset_message));

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getText(R.string.bluetooth_reset_btn),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    resetBluetooth();
                    scanAttempts = 0;
                    dialog.cancel();
                }
            });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(R.string.bluetooth_reset_cancelbtn),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        scanAttempts = 0;
                        scanLeDevice(true);
                        dialog.cancel();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        scanAttempts = 0;
                        BLEdata.getBluetoothListener().cancelBluetoothConn();
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }
	
	/**
	 * Turns the adapter off, then after 200 ms prompts the user to turn it back on if it is not
	 * enabled.
	 */
	private void resetBluetooth() {
        if (BLEdata.getBtAdapter() != null) {
        	BLEdata.getBtAdapter().disable();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkEnableBt();
                }
            }, 200);
        }
    }
	
	/**
	 * The answer comes back to the Activity's onActivityResult under
	 * ScanToolSingleton.REQUEST_ENABLE_BT.
	 */
	private void checkEnableBt() {
        if (BLEdata.getBtAdapter() == null || !BLEdata.getBtAdapter().isEnabled()) {
            // Bluetooth adapter isn't enabled.  Prompt the user to turn it on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mContext).startActivityForResult(enableBtIntent, ScanToolSingleton.REQUEST_ENABLE_BT);
        }
    }
	
	 /**
	  * Removing the timeout before posting it again keeps only one timeout pending, so a rescan
	  * restarts the full period.
	  */
	 private void scanLeDevice(boolean enable) {

	        if (enable) {
	            // Stops scanning after a pre-defined scan period.
	            mHandler.removeCallbacks(scanTimeout);
	            mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
	            clearScanResults();
	            startBLEScan();
	        } else {
	            mHandler.removeCallbacks(scanTimeout);
	            clearScanResults();
	            stopBLEScan();
	        }
	        ((Activity) mContext).invalidateOptionsMenu();
	    }
	 
	 LollipopScanCallback mLollipopcallback = null;

		/**
		 * From Lollipop on, builds low-latency settings and scans with an empty filter list; older
		 * versions use startLeScan. Any exception, for example from a null adapter, is swallowed,
		 * and the posted timeout still runs.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    private void startBLEScan() {

	        try {
	            if (isLollipop) {

	                if (mLollipopcallback == null) {
	                    mLollipopcallback = new LollipopScanCallback();
	                }

	                beginScanning();
	                
	                BLEdata.getBtAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, mLollipopcallback);

	            } else {
	            	BLEdata.getBtAdapter().startLeScan(mLeScanCallback);
	            }
	        } catch (Exception e) {}
	    }

	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	    private void stopBLEScan() {

	        try {
	            if (isLollipop) {

	                // stopScan has to get the same callback object that startScan used, which is
	                // why that object is kept in a field.
	                if (mLollipopcallback == null) {
	                    mLollipopcallback = new LollipopScanCallback();
	                }

	                BLEdata.getBtAdapter().getBluetoothLeScanner().stopScan(mLollipopcallback);
	            } else {
	            	BLEdata.getBtAdapter().stopLeScan(mLeScanCallback);
	            }
	        } catch (Exception e) {}
	    }

		/**
		 * Builds the settings again before each Lollipop scan start.
		 */
		public void beginScanning() {

	            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
	            scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
	            scanSettings = scanSettingsBuilder.build();
	    }

	    /**
	     * Empty, so the scanner reports every device; filtering happens in btScanCallback.
	     */
	    private List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

	    @SuppressLint("NewApi")
	    public class LollipopScanCallback extends ScanCallback {

	        @Override
	        public void onScanResult(int callbackType, ScanResult result) {

	            // Results without a scan record are dropped, because the byte check needs the
	            // record.
	            if (result.getScanRecord() != null) {
	                btScanCallback(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
	            }
	        }
	    }

	    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
	        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	            btScanCallback(device, rssi, scanRecord);
	        }
	    };

	    /**
	     * Posting to mHandler makes list changes happen on the same thread as scanTimeout, which
	     * reads the list.
	     */
	    private void btScanCallback(final BluetoothDevice device, final int rssi, byte[] scanRecord)
	    {
	    	mHandler.post(new Runnable() {
	    	public void run() {
	    		// Devices with no name are ignored completely.
	    		if (device.getName() != null) {
	    			String address = device.getAddress();
	    			// A known address only gets its RSSI updated and the list re-sorted; it is
	    			// never added twice.
	    			if (BLEdata.getScanAddressArray().contains(address)) {
	    				for (BLEContext.ScanInfo si : BLEdata.getScanResultArray()) {
	    					if (si.address.equalsIgnoreCase(address)) {
	    						si.rssi = rssi;
	    			        	Collections.sort(BLEdata.getScanResultArray());
	    			        	return;
	    			        }
	    		        }
	    				return;
	    			}

	    			// Only LE devices whose record bytes at indexes 5 and 6 equal UUID_1 and
	    			// UUID_2 are added.
	    			if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE &&
	    				scanRecord[INDEX_UUID_1] == UUID_1 && scanRecord[INDEX_UUID_2] == UUID_2) {
	    				ScanInfo scanResult = new ScanInfo(BLEdata, device.getName(), address, rssi);
	    				BLEdata.getScanAddressArray().add(address);
	    				BLEdata.getScanResultArray().add(scanResult);
	    	          	Collections.sort(BLEdata.getScanResultArray());
	    			}	
	    		}
	    	}});
	    }
	    /**
	     * BLEContext.ScanInfo is an inner class, so this subclass takes the outer BLEContext
	     * instance and passes it on through the qualified super call.
	     */
	    private class ScanInfo extends BLEContext.ScanInfo
		    {
		    	public ScanInfo(BLEContext bleledContext, String name, String address, int rssi) 
		    	{
		    		bleledContext.super(name, address, rssi);
		    	}
	    }
}
