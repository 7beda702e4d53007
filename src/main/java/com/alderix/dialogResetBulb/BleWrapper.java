/*
 * Tracks nearby BLE devices in one list, connects to them over GATT, and forwards every scan,
 * connection, service, characteristic, write and RSSI event to a BleWrapperUiCallback. A
 * constructor seeds the list with a bridge device. initialize() must succeed before scanning or
 * connecting, because those paths use mBluetoothAdapter. Scan results arrive in
 * mDeviceFoundCallback, which adds matching devices to mBleDevices. connect() opens a
 * BluetoothGatt whose events reach mBleCallback, and each handler finds its entry in that same
 * list by address. A connected state starts service discovery and a repeating RSSI poll through
 * mTimerHandler, and the services and characteristics found are cached per device for later writes
 * and notifications.
 */
package com.alderix.dialogResetBulb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 ****************************************************************************
 * BLE Wrapper is helper class that wrapps some ugly details of Android
 * Smart Bluetooth access between your activity and low-level BT Manager.
 *
 * It's primary function is to provide simplified routines to:
 * - discover ble devices
 * - connect/disconnect
 * - read/write characteristics
 * - enable/disable notifications
 * ...
 *
 * It also provides a hosting activity with some basic information
 * about errors (like Bluetooth is not enabled) and updates about
 * device connection state.
 *
 *****************************************************************************
 */

// NOTE: following methods of BluetoothGatt are being used in this class:
//
// public boolean connect ()
// public void disconnect ()
// public boolean discoverServices ()
// public boolean writeCharacteristic (BluetoothGattCharacteristic characteristic)
// public boolean writeDescriptor (BluetoothGattDescriptor descriptor)
// public boolean setCharacteristicNotification (BluetoothGattCharacteristic characteristic,
//                                               boolean enable)
// public boolean readRemoteRssi ()
// public void close ()
// public BluetoothDevice getDevice ()
// public List<BluetoothGattService> getServices ()

public class BleWrapper 
{
   private static final String  TAG = "BleWrapper";
   // this is the context that embodies this BleWrapper class

   private static Context mParent = null;
   
   // bytes expected at the given positions of the scan record to recognise our own devices
   private static final byte UUID_1 = (byte)0xF1;
   private static final byte UUID_2 = (byte)0xFE; 
   /**
    * Indices into the raw scanRecord array that onLeScan compares with UUID_1 and UUID_2; both
    * bytes must match for a device to be kept.
    */
   private static final int INDEX_UUID_1 = 5;
   private static final int INDEX_UUID_2 = 6;
   // period of time between each RSSI updates
   private static final int RSSI_UPDATE_TIME_INTERVAL = 1500; // 1500ms
    
	/**
	 * One instance shared by every wrapper, assigned by either constructor in place of a null
	 * callback argument.
	 */
	private static final BleWrapperUiCallback NULL_CALLBACK = new BleWrapperUiCallback.Null ();

    /**
     * Lookup table for bytesToHex: a nibble value 0 to 15 indexes its uppercase hex digit.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
   
   // flag telling if the callback from RSSI should be continuing or discarded
   private boolean mTimerEnabled = false;

   // handler so we can reschedule readings in a loop
   private Handler mTimerHandler = new Handler();

   // references to the Android BLE Manager Service and to the Ble Adapter
   private BluetoothManager mBluetoothManager = null;
   /**
    * Stays null until initialize() fills it. startScanning and stopScanning use it directly, while
    * connect and the read/write helpers check it and return early.
    */
   private BluetoothAdapter mBluetoothAdapter = null;
   // callback to the UI who wants to know about the status of BLE subsystem and devices
   private BleWrapperUiCallback mBleUiCallback = null;

   //List to store the devices that have been disovered
   private List<BleDeviceInfo> 			mBleDevices = null;
   // bridge device that is always kept in the list
   private BluetoothDevice 			mBleBridgeDevice = null;
   
   /*************************************************************************************************/
   /**                                                                                             **/
   /**                            UI-RELATED PART OF THIS WRAPPER CALSS                            **/ 
   /**                                                                                             **/
   /*************************************************************************************************/

   //BleWrapper constructor gets the callback object to track events that happen in wrapper (via BleWrapperUiCallback interface)
   
   public BleWrapper(Fragment fragHostActivity, BluetoothDevice mBridgeDevice_m, BleWrapperUiCallback callback) 
   {		
	   
	   // mParent is static, so the last wrapper constructed decides the context every instance
	   // uses for initialize(), reScan() and connectGatt().
	   mParent = fragHostActivity.getActivity();

	   mBleUiCallback = callback;
	   
	   // Kept so that onLeScan can re-add the bridge entry whenever it is missing from
	   // mBleDevices.
	   mBleBridgeDevice=mBridgeDevice_m;
	   
       // set null UI callback if no callback provided. This is to avoid need for null checking (or asserts) everywhere
       if (mBleUiCallback == null) {
           mBleUiCallback = BleWrapper.NULL_CALLBACK;
       }
       
   	   // mBleDevices is initialised to null for each new object, so this branch always runs here,
   	   // and the clear() below acts on an empty list.
   	   if (mBleDevices == null) {
   		mBleDevices = new CopyOnWriteArrayList<BleDeviceInfo>();
   	   }
   	   
   	   mBleDevices.clear();
   	   
   	   // With a null bridge this constructor leaves the list empty, and onLeScan's re-add check is
   	   // skipped as well.
   	   if(mBridgeDevice_m!=null)
   	   {
   		   BleDeviceInfo BridgeDevice = new BleDeviceInfo(); 
   		   
   		   BridgeDevice.setDevice(mBleBridgeDevice);
		   mBleDevices.add(BridgeDevice);//just add Gw to list	
   		   // The UI learns of the bridge immediately, before any scan has run, with no scan record
   		   // and an RSSI of 0.
   		   mBleUiCallback.uiDeviceFound(BridgeDevice, null, 0);
   	   }
	  
       
       // Logs the callback argument as passed, not the substituted NULL_CALLBACK.
       Log.d(TAG,  "Id:"+callback);
   }
   //Bluetooth 搜索 Gw ,相对简单
   
   public BleWrapper(ResetBulbDialog fragHostActivity,BluetoothDevice mBridgeDevice_m, BleWrapperUiCallback callback) 
   {
	   
	   // Takes the context from the dialog instead of a fragment's activity, storing it in the
	   // same static field.
	   mParent = fragHostActivity.getContext();

	   mBleUiCallback = callback;
	   
	   mBleBridgeDevice=mBridgeDevice_m;
	   
       // set null UI callback if no callback provided. This is to avoid need for null checking (or asserts) everywhere
       if (mBleUiCallback == null) {
           mBleUiCallback = BleWrapper.NULL_CALLBACK;
       }
	   
   		if (mBleDevices == null) {
   			mBleDevices = new CopyOnWriteArrayList<BleDeviceInfo>();
   	   }
   	   
   		mBleDevices.clear();
   		   
   		// As in the Fragment constructor, a null bridge leaves the list empty.
   		if(mBridgeDevice_m!=null)
   		{
   			BleDeviceInfo BridgeDevice = new BleDeviceInfo(); 
   		   
   			BridgeDevice.setDevice(mBleBridgeDevice);
   		
   			mBleDevices.add(BridgeDevice);//just add Gw to list	
   		
   			mBleUiCallback.uiDeviceFound(BridgeDevice, null, 0);
   		}
   	   
   }
   
   
   
   // state kept for every known device
   
   public class BleDeviceInfo
   {
	   // references to the connected device and it's GATT
	   	private BluetoothDevice			mBluetoothDevice		= null;
	   	/**
	   	 * Assigned by connect() through connectGatt, set again in onConnectionStateChange on
	   	 * connection, and reset to null by close().
	   	 */
	   	private BluetoothGatt			mBluetoothGatt 			= null;
	   	
	   // local vars for service discovery
		private BluetoothGattService mBluetoothSelectedService = null;
		/**
		 * Filled by getSupportedServices after discovery finishes; null until then.
		 */
		private List<BluetoothGattService> mBluetoothGattServices = null;
		
		/**
		 * Characteristics of the selected service. The single-item overload appends to this list,
		 * while the list overload replaces it.
		 */
		private List<BluetoothGattCharacteristic> mGattCharacteristic = null;
	   	//记录device的connect状态
	   	private boolean				mConnected 			= false;
		   	// local var that backs up the RSSI value
		private int mRssi = 0;
		public BluetoothDevice getDevice()
		{
			return this.mBluetoothDevice;
		}
		public void setDevice(BluetoothDevice mDevice)
		{
			this.mBluetoothDevice= mDevice;
		}
		public BluetoothGatt getGatt()
		{
			return this.mBluetoothGatt;
		}
		public void setRssi(int  rssi)
		{
			this.mRssi= rssi;
		}
		public int getRssi()
		{
			return this.mRssi;
		}
		/**
		 * The service last passed to getCharacteristicsForService; the notification and write
		 * callbacks forward it to the UI with each characteristic.
		 */
		public BluetoothGattService getCachedService()
		{
			return this.mBluetoothSelectedService;
			
		}
		
		public List<BluetoothGattService> getCachedServices()
		{
			return this.mBluetoothGattServices;
		}
		
		public List<BluetoothGattCharacteristic> getCachedCharacteristic()
		{
			return this.mGattCharacteristic;
		}
		
		/**
		 * Creates the list on the first append, then adds ch at the end; duplicates are kept.
		 */
		public void setListCharacteristic(BluetoothGattCharacteristic ch)
		{
			if(mGattCharacteristic ==null)
				mGattCharacteristic = new ArrayList<BluetoothGattCharacteristic>();
			mGattCharacteristic.add(ch);
		}	
		
		/**
		 * The field ends up referencing listch itself, so later changes made through either
		 * reference show in both.
		 */
		public void setListCharacteristic(List<BluetoothGattCharacteristic> listch)
		{
			if(mBluetoothGattServices ==null)
				mGattCharacteristic = new ArrayList<BluetoothGattCharacteristic>();
			this.mGattCharacteristic = listch;
		}	
		
		public boolean isConnected() {
			return mConnected;
		}
		public String getAddress()
		{
			return mBluetoothDevice.getAddress();
		}
		
		/**
		 * Disconnects only while connected, but always closes and drops the GATT, so the next
		 * connect() builds a fresh one via connectGatt. No UI callback is sent here; disconnect()
		 * adds that.
		 */
		public void close()
		{
			if (mBluetoothGatt != null) {
				if(mConnected)
					mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				mConnected = false;
            }

		}
		
		/**
		 * Asynchronous: the boolean only reports whether discovery started, and the results arrive
		 * at mBleCallback.onServicesDiscovered. It needs the GATT set by a connection.
		 */
		public boolean discoverServices()
		{
			return mBluetoothGatt.discoverServices();
		}
		
		public String getDeviceName()
		{
			return mBluetoothDevice.getName();
		}
   }
   
   /*************************************************************************************************/
   /**                                                                                             **/
   /**                            BLUETOOTH RELATED PART OF THIS WRAPPER CALSS                     **/ 
   /**                                                                                             **/
   /*************************************************************************************************/
    
   private BluetoothAdapter.LeScanCallback mDeviceFoundCallback = 
            new BluetoothAdapter.LeScanCallback() {
    	
                // Called for every advertisement received while scanning, so the same device
                // arrives many times; the address lookup keeps one entry per device.
                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice,
                                     final int rssi,
                                     final byte[] scanRecord)
                {
                	// Devices that report no name are ignored entirely, including for the bridge
                	// re-add check below.
                	String devicename=bluetoothDevice.getName();
                	if(devicename!=null)
                	{
                    	String  address=bluetoothDevice.getAddress(); 
       
                    	// Looked up once and reused both to decide on a new entry and to refresh
                    	// the RSSI of a known one.
                    	BleDeviceInfo	foundDeviceInfo = findBleDeviceByAddress(address); 
                    	
                    	 // put the bridge device back into the list if it is missing
                    	 if (mBleBridgeDevice!=null && findBleDeviceByAddress(mBleBridgeDevice.getAddress())==null)
                    	 {
	         					// Same steps as the constructors: a fresh entry for the bridge,
	         					// announced with no scan record and RSSI 0.
	         					BleDeviceInfo BridgeDevice = new BleDeviceInfo(); 
	         					BridgeDevice.setDevice(mBleBridgeDevice);
	         					mBleDevices.add(BridgeDevice);	
	         					mBleUiCallback.uiDeviceFound(BridgeDevice, null, 0);
                    	 }

					    // Classic-only devices are skipped; LE and dual-mode devices go on to the
					    // scan record check.
					    if(bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_LE || bluetoothDevice.getType()==BluetoothDevice.DEVICE_TYPE_DUAL)
					    {
					    	 //监测所有的Uuid ，拿到我们自己的Beacon 
					    	 if(scanRecord[INDEX_UUID_1]==UUID_1 && scanRecord[INDEX_UUID_2]==UUID_2 )
					    	 {		    	
					    			// A new entry keeps its default RSSI of 0, and only later
					    			// sightings store the reported value. The UI receives rssi
					    			// either way, e.g. -60 on the first sighting while the entry
					    			// still holds 0.
					    			if(foundDeviceInfo==null)
		            				{
					    				foundDeviceInfo = new BleDeviceInfo();
					    				foundDeviceInfo.setDevice(bluetoothDevice);
					    				mBleDevices.add(foundDeviceInfo);
					    				
		            				}
					    			else
					    			{
					    				foundDeviceInfo.setRssi(rssi);
					    			}
					    			 // let the main activity take care further the new device found event
					    			  mBleUiCallback.uiDeviceFound(foundDeviceInfo, scanRecord, rssi); // foundDeviceInfo be used to get GATT info when need
					         }
					    }
                	}
                	
				   
    }
            
   };
   
   

 //Bluetooth LE Smart  链接，找出需要的Servies ，再找出需要的 Characteristics
    private final BluetoothGattCallback mBleCallback = new BluetoothGattCallback() 
    {
    	
    	
    	
        /**
         * Called when the server connected/disconnected to a client device.
         *
         * @param status   Status of the connection operation
         * @param newState The new connection state. Should be one of {@link BluetoothAdapter#STATE_DISCONNECTED} 
         *                 or {@link BluetoothAdapter#STATE_CONNECTED}.
         */       
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
        	// obtain reference to the device that fired this callback
            BleDeviceInfo currentDevice = findBleDeviceByAddress(gatt.getDevice().getAddress());
            // Events for a GATT whose device has no entry in mBleDevices are dropped.
            if(currentDevice!=null)
            {   
            	// Only the connected and disconnected states are handled; any other value
            	// changes nothing.
            	if (newState == BluetoothProfile.STATE_CONNECTED) {
                    
            		// first notify the UI about changed sensor state, then do your stuff below
            		
            		currentDevice.mConnected = true;
            		// The UI hears of the connection before the GATT reference below is stored and
            		// before discovery and RSSI polling start.
            		mBleUiCallback.uiDeviceConnected(currentDevice);
            		
            	    // next few lines make the BluetoothGatt globally avaiable for this app
            		currentDevice.mBluetoothGatt = gatt;
            		   
            		// This one-off read and the loop started below both deliver their results to
            		// onReadRemoteRssi.
            		currentDevice.mBluetoothGatt.readRemoteRssi(); // result arrives in onReadRemoteRssi()

            		// Both start again on every reconnect. readPeriodicalyRssiValue sets
            		// mTimerEnabled, a single flag shared by all devices of this wrapper.
            		startServicesDiscovery(currentDevice);
            		startMonitoringRssiValue(currentDevice);
                
                  }     
                  else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                	  		// Only the flag is cleared and the GATT stays cached, so connect() can
                	  		// retry gatt.connect() on it. A pending RSSI runnable sees the flag on
                	  		// its next tick and ends the loop.
                	  		currentDevice.mConnected = false;
                	  		mBleUiCallback.uiDeviceDisconnected(currentDevice);//通知UI
                			Log.d(TAG,"mBleCallback:disconnected");    
                  	}
            }
        }

        /**
         * Called when remote device's GATT offered by this device has been discovered.
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote service has been explored successfully.
         */
         @Override
         public void onServicesDiscovered(BluetoothGatt gatt, int status) {

             // see if the service discovery went OK
             if (status == BluetoothGatt.GATT_SUCCESS) 
             {
            	// obtain reference to the connected device that fired this callback
            	 String currentDeviceAddr = gatt.getDevice().getAddress(); 
            	
            	// record which services are available on this device
            	 getSupportedServices(currentDeviceAddr);
            }
         }
	    /**
	     * Results of a characteristic read operation 
	     *
	     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the read operation was completed successfully.
	     */
        @Override         
	    public  void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	
	    	// obtain reference to the device that fired this callback
	    	BleDeviceInfo currentDevice = findBleDeviceByAddress(gatt.getDevice().getAddress());
	    	
	        // Unknown devices and failed reads are ignored silently. A successful read goes
	        // through getCharacteristicValue, which notifies the UI.
	        if (currentDevice != null)
	    		if (status == BluetoothGatt.GATT_SUCCESS) {
	    			getCharacteristicValue(currentDevice, characteristic);
	    		}
	    }
	
	    /**
	     * Characteristic notification
	     */
    	
        @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
        {
	    	// obtain reference to the device that fired this callback
	    	BleDeviceInfo currentDevice = findBleDeviceByAddress(gatt.getDevice().getAddress());
	    Log.d(TAG,"onCharacteristicChanged");
	        // Each notification produces two UI calls: uiNewValueForCharacteristic from
	        // getCharacteristicValue, then uiGotNotification.
	        if (currentDevice != null) 
	        {
	        	getCharacteristicValue(currentDevice,characteristic); // will notify UI about the change
				
	        	// Passes the cached selected service, which stays null until
	        	// getCharacteristicsForService has run for this device.
	        	mBleUiCallback.uiGotNotification(currentDevice,currentDevice.mBluetoothSelectedService ,characteristic); 
	        }
	    	
	    }
	    
	    /**
	     * Callback indicating the result of a characteristic write operation.
	     */
        
        @Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) 
		{
			// obtain reference to the device that fired this callback
			BleDeviceInfo currentDevice = findBleDeviceByAddress(gatt.getDevice().getAddress());
			
			// The message carries the device name and address; on failure the GATT status code is
			// appended.
			if (currentDevice != null) {
				// notify UI
				String message = "Device: " + currentDevice.getDeviceName()
						+ " Address: " + currentDevice.getAddress();
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					// write succeeded
					mBleUiCallback.uiSuccessfulWrite(currentDevice,currentDevice.mBluetoothSelectedService ,characteristic, message);
				}
				else
				{
					// write failed
					mBleUiCallback.uiFailedWrite(currentDevice,currentDevice.mBluetoothSelectedService ,characteristic, message + " STATUS = " + status);
				}
			}
		}
		/**
		 * Gets calle as a result of readRemoteRssi() call on BluetoothGatt object
		 */

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
		{
		   	// obtain reference to the device that fired this callback
			BleDeviceInfo currentDevice = findBleDeviceByAddress(gatt.getDevice().getAddress()); 
			// RSSI results for devices not in the list are only logged.
			if(currentDevice==null)
			{
		    	Log.d(TAG,"onReadRemoteRssi:NULL");
			}
			else
			{


				// A failed read leaves the previous mRssi in place and the UI is not notified.
				if (status == BluetoothGatt.GATT_SUCCESS) {
					currentDevice.mRssi=rssi;
					mBleUiCallback.uiNewRssiAvailable(currentDevice);
				}
			}
		}
    };
     
    /*************************************************************************************************/
    /**                                                                                             **/
    /**                                     BLE WRAPPER METHODS                                     **/ 
    /**                                                                                             **/
    /*************************************************************************************************/

    /****************************************************************************/
    /**                                BT INIT & SCAN                          **/
    /****************************************************************************/
   
    public void startScanning() 
    {
        // Start the BLE scan
        // (the result will be returned to mDeviceFoundCallback)

    	mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
        // Entries that are already connected are announced to the UI at once, with no scan record
        // and RSSI 0; unconnected ones wait for onLeScan.
        for (BleDeviceInfo device : mBleDevices) 
        {
        	BleDeviceInfo connBleDeviceInfo  =findConnBleDevice(device);
        	Log.d(TAG,"startScanning:findConnBleDevice");
        	 
        	if(connBleDeviceInfo!=null)
        	{
        		mBleUiCallback.uiDeviceFound(connBleDeviceInfo, null, 0);
        		Log.d(TAG,"startScanninguiDeviceFound");
        	}
        }
    }

 /** Stops current scanning */
    public void stopScanning() 
    {
        // Needs the same callback object that startLeScan received, which the shared field
        // guarantees.
        mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
    }
    
    /**
     * Cached manager and adapter are reused, so each is looked up only while it is still null.
     * Returns false when the system gives no Bluetooth manager or no adapter. Whether Bluetooth is
     * switched on is not checked.
     */
    public boolean initialize() 
    {
        // cache the reference to the manager here
    	if(mBluetoothManager==null)
    	{
	        // Resolved through the application context of the static mParent.
	        mBluetoothManager = (BluetoothManager) mParent.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
	        if (mBluetoothManager == null)
	        {
	        	 Log.d(TAG, "Bluetooth4.0BluetoothManager fails");
	        	 return false;
	        }
    	}
		        	     
        if (mBluetoothAdapter == null)
        	mBluetoothAdapter = mBluetoothManager.getAdapter(); // here we go with methods "for all"
        
        // the adapter might not be present (getAdapter() returns null)
        if (mBluetoothAdapter == null) 
        {
        	Log.d(TAG, "Bluetooth4.0BluetoothAdapter fails");
        	return false;
        }
        return true;
    }

    
    /**
     * Looks the adapter up again through mParent instead of the cached field. It starts classic
     * discovery and cancels it straight away, and any exception, such as a null system service, is
     * swallowed.
     */
    private void reScan()
	{
		try {

			BluetoothAdapter adapter = ((BluetoothManager)mParent.getSystemService("bluetooth")).getAdapter();

		    if (adapter != null)
		    {
		       Log.d(TAG, "Re-startDiscovery");

		       adapter.startDiscovery();

		       adapter.cancelDiscovery();
		    }
		} catch (Exception ex) { /* ignore completely */ }
	}
    /*************************************************************************************************/
    /**                                                                                             **/
    /**                                      DEVICE DISCOVERY PROCESS                               **/ 
    /**                                                                                             **/
    /*************************************************************************************************/
    /** returns the list of known BLE devices */
    public List<BleDeviceInfo> getDeviceInfo() { return mBleDevices; } 
    /**
     * Linear search by address string that returns the first match; a null address gives null.
     * Every entry's getAddress() is called, so each entry must hold a device.
     */
    public BleDeviceInfo findBleDeviceByAddress(String mAddress)
    {
    	if(mAddress==null) return null;
    	for (BleDeviceInfo device : getDeviceInfo()) 
        {
    		if(mAddress.equals(device.getAddress()))
    		{
    			return device;
    		}
        }
    	return null;
    }
    

    /** Connect to a desired BLE device */

    public boolean connect(BleDeviceInfo bluetoothDevice) 
    {
    	 // Returns false only when initialize() has not set the adapter. Otherwise it returns true
    	 // once a reconnect or a new connection has been requested, before any link exists; the
    	 // real outcome arrives in onConnectionStateChange.
    	 boolean Flag= false;
    	 // A cached GATT is tried first via gatt.connect(). If there is none, or that call returns
    	 // false, close() drops it and connectGatt opens a new one with autoConnect false, so the
    	 // result is assigned whatever connectGatt returns.
    	 if (mBluetoothAdapter != null) {
         // if we already have a GATT for the targeted device, just reconnect it
         if (bluetoothDevice.mBluetoothGatt != null && bluetoothDevice.mBluetoothGatt.connect()) {
        	 Flag= true;
         }
         // if not, connect new device
         else {
           //If a BluetoothGatt has already been initiated for this device, call close() immediately. Otherwise, do not call close().
             bluetoothDevice.close(); 

             // connect to target device
             bluetoothDevice.mBluetoothGatt = bluetoothDevice.getDevice().connectGatt(mParent, false, mBleCallback);
             Flag= true;
           }
         }
         return Flag;
    }
    
    /** Disconnects an existing connection or cancel a pending connection */
    public void disconnect(BleDeviceInfo bluetoothDevice) 
    {
    	
        // A null device is ignored. The UI is told directly here because close() sends no callback
        // of its own.
        if  (bluetoothDevice != null) { bluetoothDevice.close(); mBleUiCallback.uiDeviceDisconnected(bluetoothDevice);
        }
    }

    /*************************************************************************************************/
    /**                                                                                             **/
    /**                               READ RMOTE RSSI PROCEDURE                                     **/ 
    /**                                                                                             **/
    /*************************************************************************************************/ 

    /**  This starts automated loop in which we have:
       * - periodical reading delay
       * - device connection check
       * - RSSI reading by calling readRemoteRssi() method of BluetoothGatt class instance of a connected device
       * - callback method (see mBleCallback) being called as a result of readRemoteRssi()
       */
    public void readPeriodicalyRssiValue(final BleDeviceInfo  deviceInfo,final boolean repeat) 
    {
    	// mTimerEnabled is one flag for the whole wrapper; a call with repeat false schedules no
    	// tick, while loops already running for other devices keep going.
    	if(deviceInfo == null) return;
    	mTimerEnabled = repeat;
        // Schedules one tick only. The runnable re-enters this method, which schedules the next
        // tick, giving one read every 1500 ms while the device stays connected.
        if (deviceInfo.isConnected() && deviceInfo.mBluetoothGatt!=null && mTimerEnabled) 
        {
             // run the timer that will call this method periodically
            mTimerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run()  {
                            	// Stops when the device was closed or disconnected or the adapter
                            	// is gone; since nothing is rescheduled, the chain ends.
                            	if(deviceInfo.mBluetoothGatt==null||mBluetoothAdapter==null||!deviceInfo.isConnected())
                            	{
                            		mTimerEnabled = false;
                            	}
                            	else
                            	{
                            		    deviceInfo.mBluetoothGatt.readRemoteRssi();
                            		    // Re-arms with true, so only this device's own state ends
                            		    // its loop, not a flag another device's loop has cleared.
                            		    readPeriodicalyRssiValue(deviceInfo,true);
                            	}
                            }
                        }, RSSI_UPDATE_TIME_INTERVAL);
        }
        else
            mTimerEnabled = false;
    }

    // this will periodically return the RSSI value of a remote device
    
    // call this method to start reading the RSSI
    public void startMonitoringRssiValue(BleDeviceInfo deviceInfo) 
    {
        // Called from onConnectionStateChange on every connect. Each call posts its own chain of
        // runnables.
        readPeriodicalyRssiValue(deviceInfo, true);
    }

    /*************************************************************************************************/
    /**                                                                                             **/
    /**                                        SERVICE FETCHING PROCESS                             **/ 
    /**                                                                                             **/
    /*************************************************************************************************/ 

    /** 	Starts the service discovery for given device   */
    public void startServicesDiscovery(BleDeviceInfo deviceInfo) 
    {
        // The boolean from discoverServices is ignored here.
        deviceInfo.discoverServices();
        // result is returned to mBleCallback - method public void onServicesDiscovered (BluetoothGatt gatt, int status)  
    }
    
    /** 
     * Reads all the available services on the device and sends a callback to uiAvailableServices() method 
     * so the activity (or whoever is the UI user of this class) has the information about all the services on the devices
     */
    public void getSupportedServices(String deviceAddress) 
    {
        // we requested the GATT client (us) to discover all the Gatt-based services on BLE device
        // here we just read the services that have been returned

    	BleDeviceInfo deviceInfo = findBleDeviceByAddress(deviceAddress);
    	
    	// Unknown addresses are ignored.
    	if(deviceInfo!=null)
    	{
    	           // Empties any earlier result before it is replaced. If the GATT is already
    	           // gone, the emptied list is what the UI receives.
    	           if (deviceInfo.mBluetoothGattServices != null && deviceInfo.mBluetoothGattServices.size()> 0) {
    	        		   deviceInfo.mBluetoothGattServices.clear();
    	        	  }
    	            
    	        	 // save reference to these services
    	        	 if(deviceInfo.mBluetoothGatt!=null)
    	        	 deviceInfo.mBluetoothGattServices = deviceInfo.mBluetoothGatt.getServices(); 
    	             
    	        	// send references to these services to the UI 
    	           mBleUiCallback.uiAvailableServices(deviceInfo, deviceInfo.mBluetoothGattServices); // the rest of GATT communication will happen in UI code
    	
    	}
   
    }
    
    
    /*************************************************************************************************/
    /**                                                                                             **/
    /**                                        CHARACTERISTIC SELECTION                             **/ 
    /**                                                                                             **/
    /*************************************************************************************************/ 
    public void getCharacteristicsForService(String deviceAddress,final BluetoothGattService service) 
    {
    	// service is checked for null but deviceInfo is not, so deviceAddress must name a device
    	// in the list.
    	BleDeviceInfo deviceInfo = findBleDeviceByAddress(deviceAddress);
        if(service==null) return;

        List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
        // Records the selection that later notification and write callbacks report along with each
        // characteristic.
        deviceInfo.mBluetoothSelectedService = service;
        
        // The UI receives the characteristics before they are cached, so a read of
        // getCachedCharacteristic inside that callback still sees the previous list.
        mBleUiCallback.uiCharacteristicForService(deviceInfo, service, chars); 
        deviceInfo.setListCharacteristic(chars);
    }


    /** Obtain a value of the characteristic that can be used by the main activity */

    public void getCharacteristicValue(BleDeviceInfo deviceInfo,BluetoothGattCharacteristic ch) 
    {
        // Ignored when the adapter or GATT is missing or ch is null. The value comes from ch's
        // locally held copy; nothing is requested from the device.
        if (mBluetoothAdapter == null || deviceInfo.mBluetoothGatt == null || ch == null) return;

        // 1st step: take the value currently held by the characteristic
    	byte[] rawValue = ch.getValue();
   		// data starts from the first byte, and bytes are sign-extended. For example, {0x05,0x01}
   		// gives 5 + (1<<8) = 261, while {0xFF} alone gives -1.
   		int data = 0;
        if(rawValue.length>0)
        	data = rawValue[0];
        if(rawValue.length>1)
        	data += rawValue[1]<<8;
        if(rawValue.length>2)
        	data += rawValue[2]<<16;
        if(rawValue.length>3)
        	data += rawValue[3]<<24;

        // strValue stays null for an empty value. Otherwise it holds two lowercase hex digits per
        // byte, e.g. {0x0A,(byte)0xFF} becomes "0aff".
        String strValue = null;
		if(rawValue.length>0)
		{
			StringBuilder stringBuilder = new StringBuilder();
			for (byte byteChar : rawValue)
			    stringBuilder.append(String.format("%02x", byteChar));

			strValue = stringBuilder.toString();
		}
        // 2nd step: notify UI about the new available data
        mBleUiCallback.uiNewValueForCharacteristic(deviceInfo,deviceInfo.mBluetoothSelectedService,ch,strValue,data,rawValue,new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date()));
    }

    /**
     * Returns the same entry when it is connected and null otherwise; no lookup is done.
     */
    public BleDeviceInfo findConnBleDevice(BleDeviceInfo device)
    {
    	BleDeviceInfo connBleDeviceInfo = device ;
    	if ( device.isConnected()==false)
    		connBleDeviceInfo =null;
    	
        return connBleDeviceInfo;
    }
    /*************************************************************************************************/
    /**                                                                                             **/
    /**                                        DATA READING / WRITING / NOTIFICATION HANDLING       **/ 
    /**                                                                                             **/
    /*************************************************************************************************/ 

    /** Writes the given data to a characteristic of the device */     
     public void writeDataToCharacteristic(String deviceAddress,final BluetoothGattCharacteristic ch, final byte[] dataToWrite) 
     {
    	 // deviceInfo is used before any null check, so the address must name a known entry.
    	 BleDeviceInfo deviceInfo = findBleDeviceByAddress(deviceAddress);
    	 
         // The value is set on the local characteristic first, then sent. The boolean from
         // writeCharacteristic is dropped, and the outcome arrives later in onCharacteristicWrite.
         if (mBluetoothAdapter == null || deviceInfo.mBluetoothGatt == null || ch == null) return;

         // first set it locally....
         ch.setValue(dataToWrite);
         // ... and then "commit" changes to the peripherial
         deviceInfo.mBluetoothGatt.writeCharacteristic(ch);
         // result will be provided by callback  
     }

    
    /** Enables or disables notification on a give characteristic. */
    public void setNotificationForCharacteristic(String deviceAddress,BluetoothGattCharacteristic ch, boolean enabled) 
    {
    	BleDeviceInfo deviceInfo = findBleDeviceByAddress(deviceAddress);
    	 
        // The same precondition holds for deviceAddress. ch is not checked here, so it must be
        // non-null for the calls below.
        if (mBluetoothAdapter == null || deviceInfo.mBluetoothGatt == null ) return;
        boolean success = deviceInfo.mBluetoothGatt.setCharacteristicNotification(ch, enabled);
        // A failure is only logged; the descriptor write below still runs.
        if (!success) {
                Log.e("------", "Seting proper notification status for characteristic failed!");
        }

        // This is also sometimes required (e.g. for heart rate monitors) to enable notifications/indications
        // via the Client Characteristic Configuration descriptor
        BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        Log.d(TAG,"setNotificationForCharacteristic");
        if (descriptor != null) {
        	 Log.d(TAG,"setNotificationForCharacteristic:Inside");
            // Picks the standard enable or disable value. The write completes asynchronously, and
            // mBleCallback has no descriptor handler, so the UI receives no result for it.
            byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            descriptor.setValue(val);
            deviceInfo.mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
  
     // <<<<<<<<<<<<<<<<<<<<<<TOOLS, NOT  NEEDED FOR GATT COMMUNICATION<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<// 
    
    public static String bytesToHex(byte[] bytes) 
    {
        // Two uppercase hex digits per byte, high nibble first; an empty array gives an empty
        // string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) 
        {
            // Masking with 0xFF removes sign extension, so (byte)0xAB gives v = 171, then index 10
            // for 'A' and index 11 for 'B'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}// end of BleWrapper
