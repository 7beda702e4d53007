/*
 * Runs one discovery session over a BLE bridge. It scans, connects to the controller's bridge
 * device, enables notifications on the mesh characteristic, waits until broadcasts go quiet, and
 * extracts device IDs from verified packets. Handler callbacks drive the sequence: finding the
 * characteristic schedules delayTime, and the first sequenceDiscoveryDevice call arms
 * broadcastTimeout. The second call queues the IDs, and queryDeviceIntoList queries them one reply
 * at a time. Replies go to the registered listener and are kept for recoveryToDeviceStore.
 */
package com.alderix.dialogDiscoveryFromNotify;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.dialogDiscoveryFromSetting.DiscoverySingleton;
import com.alderix.dialogResetBulb.BleWrapper;
import com.alderix.dialogResetBulb.BleWrapperInstance;
import com.alderix.lightcontrol.ADATANotificatioInstance;
import com.alderix.listener.DiscoveryListener;
import com.alderix.listener.WrapperListener;
import com.alderix.single.SingleDevice;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

public class DiscoveryNotifySingleton implements WrapperListener, DiscoveryListener {
	
	private static final String ADATAMESHSERVICE = "00007877-0000-1000-8000-00805f9b34fb";
	private static final String ADATAMESHCHARACTERISTICS = "00007887-0000-1000-8000-00805f9b34fb";
	private static final String TAG = "DiscoveryNotifySingleton";
	private static final int BROADCAST_MAXIMUM_COUNT = 5;
	private static final long DELAY_TIME = 1000;
	private static final long BROADCAST_TIMEOUT = 5000;
	private static final long CONNECTING_TIMEOUT = 20000;
	private DeviceController mController;
	private BluetoothDevice mBleBridgeDevice = null;
	private BleWrapper.BleDeviceInfo mSaveSelectBleItem = null;
	private BluetoothGattCharacteristic mSelectGattChara = null;
	private ProgressDialog mProgress;
	private boolean mAutoConnectionWithDiscovery = false;
	/**
	 * False while notifications keep arriving; each broadcastTimeout tick sets it true, and a tick
	 * that still finds it true goes on to parsing.
	 */
	private boolean mBroadcastFlag = false;
	private int mBroadCastCount = 0;
	private Fragment mfragment;
	private DiscoveryListener mlistener;
	private ArrayList<SingleDevice> mCurrentDiscoveryList = new ArrayList<SingleDevice>();
	private Handler mHandler = new Handler();
	private static DiscoveryNotifySingleton instance = null;
	private static Object instanceLock = new Object();
	
	/**
	 * Creates the shared instance lazily under instanceLock, so concurrent first calls still get
	 * one object.
	 */
	public static DiscoveryNotifySingleton getInstance() {
		synchronized (instanceLock) {
			if ( instance == null ) {
				instance = new DiscoveryNotifySingleton();
			}
		}
    	return instance;
	}
	
	/**
	 * Must run before the other public methods. The fragment's activity has to implement
	 * DeviceController or the cast throws ClassCastException, and the bridge device is read only
	 * here.
	 */
	public void setDefaultParam(Fragment fm, DiscoveryListener listener) {
		mfragment = fm;
		mlistener = listener;
		mProgress = new ProgressDialog(mfragment.getActivity());
		mController = (DeviceController) mfragment.getActivity();
		mBleBridgeDevice = mController.getBridgeDevice();
	}
	
	/**
	 * Resets per-run state and the shared query queue so that leftovers from an earlier run are
	 * never parsed, then points the wrapper at the bridge with this object as its listener and
	 * starts scanning.
	 */
	public void initBleWrapperWithADATANotify() {
		mCurrentDiscoveryList.clear();
		mAutoConnectionWithDiscovery = false;
		mBroadcastFlag = false;
		mBroadCastCount = 0;
		DiscoverySingleton.getInstance().getQuery().clear();
		BleWrapperInstance.getInstance().setBleWrapper(mfragment, mBleBridgeDevice,
				this);
		BleWrapperInstance.getInstance().setGattParamServiceWithCharacteristic(
				ADATAMESHSERVICE, ADATAMESHCHARACTERISTICS);
		BleWrapperInstance.getInstance().initial();
		BleWrapperInstance.getInstance().startScanning();
		ADATANotificatioInstance.getInstance();
	}
	
	/**
	 * The first call after initBleWrapperWithADATANotify only sets the flag; any later call adds
	 * the unknown devices and then stops scanning, disconnects and cancels the timers.
	 */
	public void connectionFinalWithAutoRecovery() {
		if (mAutoConnectionWithDiscovery) {
			recoveryToDeviceStore();
			onStop();
		} else {
			mAutoConnectionWithDiscovery = true;
		}
	}
	
	/**
	 * Fires 20 s after a connection attempt unless getCharacteristicFromService cancels it. It
	 * disconnects only if no characteristic was delivered, then clears the wrapper's device list
	 * and shows a timeout toast.
	 */
	private Runnable connectTimeout = new Runnable() {
		public void run() {
			DiscoveryNotifySingleton.this.hideProgress();
			if (BleWrapperInstance.getInstance().getBleWrapper() != null) {
				if ( mSelectGattChara == null ) {
					BleWrapperInstance.getInstance().disconnect(mSaveSelectBleItem);
				}
				BleWrapperInstance.getInstance().getBleWrapper().getDeviceInfo()
						.clear();
				Toast.makeText(
						mfragment.getActivity().getApplicationContext(),
						mfragment.getString(R.string.connection_ble_device_timeout),
						Toast.LENGTH_LONG).show();
			}
		}
	};
	
	private Runnable delayConnect = new Runnable() {
		public void run() {
			connectionBridgeDevice();
		}
	};
	
	/**
	 * Timer is in seconds; for example, 3 schedules connectionBridgeDevice after 3000 ms.
	 */
	public void delayConnectDevice(int Timer) {
		mHandler.postDelayed(delayConnect, Timer * 1000);
	}
	
	public void connectionBridgeDevice() {
		mSelectGattChara = null;
		if (mBleBridgeDevice != null) {
			// The bridge must already be among the scanned devices, matched by address; otherwise
			// only a toast is shown and no timeout is armed.
			if (BleWrapperInstance.getInstance().getBleWrapper().findBleDeviceByAddress(mBleBridgeDevice.getAddress()) != null) {
				BleWrapperInstance.getInstance().connect(BleWrapperInstance.getInstance().getBleWrapper().findBleDeviceByAddress(mBleBridgeDevice.getAddress()));
				mSaveSelectBleItem = BleWrapperInstance.getInstance().getBleWrapper().findBleDeviceByAddress(mBleBridgeDevice.getAddress());
				BleWrapperInstance.getInstance().getBleWrapper().getSupportedServices(mBleBridgeDevice.getAddress());
				showProgress(mfragment.getResources().getString(R.string.discovery_device2));
				connectionTimeout();
			} else {
				Toast.makeText(
						mfragment.getActivity().getApplicationContext(),
						mfragment.getString(R.string.bridge_not_found),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					mfragment.getActivity().getApplicationContext(),
					mfragment.getString(R.string.bridge_not_found),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Adds to the controller each discovered device whose ID the controller does not yet return
	 * from getDevice, and reports each such device to the listener.
	 */
	public void recoveryToDeviceStore() {
		for (SingleDevice s : mCurrentDiscoveryList) {
			if (mController.getDevice(s.getDeviceId()) == null) {
				mController.recoveryDeviceFromQuery(s.getDeviceId(), s.getUuidHash(),
						s.getModelSupportBitmapLow(), true);
				mlistener.createNewDevice(s.getDeviceId(), s.getUuidHash(), s.getModelSupportBitmapLow(), true);
			}
		}
	}
	
	/**
	 * Removes all four Runnables this class posts, so nothing scheduled can run after the session
	 * ends.
	 */
	public void onStop() {
		BleWrapperInstance.getInstance().stopScanning();
		BleWrapperInstance.getInstance().disconnect(mSaveSelectBleItem);
		mHandler.removeCallbacks(broadcastTimeout);
		mHandler.removeCallbacks(connectTimeout);
		mHandler.removeCallbacks(delayTime);
		mHandler.removeCallbacks(delayConnect);
	}
	
	private void connectionTimeout() {
		mHandler.postDelayed(connectTimeout, CONNECTING_TIMEOUT);
	}
	
	private Runnable delayTime = new Runnable() {
		@Override
		public void run() {
			sequenceDiscoveryDevice();
		}
	};
	
	/**
	 * Ticks every 5 s. The first tick always sees the flag false, so parsing starts no earlier
	 * than 10 s in. A notification between ticks clears the flag and buys another tick, until five
	 * ticks are counted; after that, parsing starts on the sixth tick at the latest, 30 s in.
	 */
	private Runnable broadcastTimeout = new Runnable() {
		@Override
		public void run() {
			if (mBroadcastFlag == false) {
				mHandler.postDelayed(broadcastTimeout, BROADCAST_TIMEOUT);
				mBroadcastFlag = true;
				if (mBroadCastCount < BROADCAST_MAXIMUM_COUNT) {
					mBroadCastCount++;
				}
			} else {
				mBroadCastCount = 0;
				sequenceDiscoveryDevice();
			}
		}
	};
	
	private void sequenceDiscoveryDevice() {
		// Second pass: only packets whose two verification bytes match the stored values add an
		// ID, so other traffic is ignored.
		if (mBroadcastFlag) {
			for (ADATANotificatioInstance.ADATAMeshPacket packet : ADATANotificatioInstance.getInstance().getMeshPackets()) {
				if (ADATANotificatioInstance.getInstance().getVerificationLowData() == packet.getVerification()[1] &&
						ADATANotificatioInstance.getInstance().getVerificationHighData() == packet.getVerification()[0]) {
					// Reads a big-endian source ID; the high byte is masked after the shift to
					// undo sign extension, so bytes {0x01, 0x02} give 258 and {0x80, 0x00} give
					// 32768.
					int deviceID = ((packet.getSourceID()[1] & 0xFF) + ((packet.getSourceID()[0] << 8) & 0xffff));
					DiscoverySingleton.getInstance().getQuery().add(deviceID);
				}
			}
			DiscoverySingleton.getInstance().backupQueryDevice();
			queryDeviceIntoList();
		} else {
			// First pass: clears earlier results, creates fresh verification data and arms the
			// first broadcastTimeout tick.
			showProgress(mfragment.getActivity().getResources().getString(R.string.discovery_device2));
			mCurrentDiscoveryList.clear();
			ADATANotificatioInstance.getInstance().createVerificationData();
			mController.setupDebugMode(0x00, 0x04);
			mHandler.postDelayed(broadcastTimeout, BROADCAST_TIMEOUT);
		}
	}
	
	/**
	 * Takes one ID per call. queryDeviceInfo calls back here after each reply, so the queue drains
	 * one device at a time, and an empty queue ends the pass.
	 */
	private void queryDeviceIntoList() {
		if (DiscoverySingleton.getInstance().getQuery().size() > 0) {
			int dev = DiscoverySingleton.getInstance().getQuery().poll();
			showProgress(mfragment.getActivity().getResources().getString(R.string.discovery_device2)+ " " + "("
					+ String.format("%04d", dev - Device.DEVICE_ADDR_BASE) + ")");
			
			mController.setSelectedDeviceId(dev);
			
			DiscoverySingleton.getInstance().setDiscoveryMain(mfragment.getActivity(), this);
			mController.getDeviceInfo(DiscoverySingleton.getInstance());
		} else {
			mCurrentDiscoveryList.size();
			connectionFinalWithAutoRecovery();
			hideProgress();
		}
	}
	
	private void showProgress(String state) {
		mProgress.setMessage(state);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setIndeterminate(true);
		mProgress.setCancelable(false);
		mProgress.show();
	}
	
	private void hideProgress() {
		mProgress.dismiss();
	}
	
	@Override
	public void getCharacteristicFromService(BleWrapper.BleDeviceInfo device,
			BluetoothGattService service, BluetoothGattCharacteristic gattChara) {
		// Storing the characteristic marks the connection as complete for connectTimeout, which is
		// cancelled here; notifications are enabled before sequenceDiscoveryDevice runs 1 s later.
		mSelectGattChara = gattChara;
		mHandler.removeCallbacks(connectTimeout);
		BleWrapperInstance.getInstance().stopScanning();
		
		BleWrapperInstance.getInstance()
				.getBleWrapper()
				.setNotificationForCharacteristic(
						mSaveSelectBleItem.getAddress(), gattChara, true);
		mHandler.postDelayed(delayTime, DELAY_TIME);
	}
	
	@Override
	public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo device,
			BluetoothGattService service, BluetoothGattCharacteristic ch,
			String strValue, int intValue, byte[] rawValue, String timestamp) {
		// Each notification postpones parsing by one more broadcastTimeout tick, but only until
		// the tick count reaches its maximum.
		if (mBroadCastCount < BROADCAST_MAXIMUM_COUNT) {
			mBroadcastFlag = false;
		}
		Log.d(TAG, "UINewValue:{Device:" + device.getAddress() + "strValue"
				+ strValue + "}");
		ADATANotificatioInstance.getInstance().setDataFromBroadCast(rawValue);
	}
	
	@Override
	public void queryDeviceInfo(int deviceId, int uuidHash, long modellow, boolean showToast) {
		if (deviceId != 32768) {
			mlistener.queryDeviceInfo(deviceId, uuidHash, modellow, showToast);
			mCurrentDiscoveryList.add(new SingleDevice(deviceId, null, uuidHash, modellow, 0));
		}
		queryDeviceIntoList();
	}
	
	@Override
	public void createNewDevice(int deviceId, int uuidHash, long modellow, boolean showToast) {
		
	}
	
	@Override
	public void foundBleDevice(BleWrapper.BleDeviceInfo device, byte[] scanRecord, int rssi) {
		
	}
	
	@Override
	public void getAvailableServices(BleWrapper.BleDeviceInfo device,
			BluetoothGattService service) {
		
	}
	
	@Override
	public void uiSuccessfulWithFailedWrite(BleWrapper.BleDeviceInfo device,
			BluetoothGattService service, BluetoothGattCharacteristic ch,
			String description) {
		
	}
	
}
