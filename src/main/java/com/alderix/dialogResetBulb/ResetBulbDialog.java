/*
 * Runs a dialog that scans for Bluetooth LE bulbs, lets the user connect to one and writes the
 * typed text to a fixed mesh characteristic to reset the bulb. Scanning, connecting and GATT
 * discovery go through the shared BleWrapperInstance singleton, which reports back through the
 * WrapperListener callbacks this class implements. A list tap connects and starts service
 * discovery. The characteristic callback then reveals the reset panel. Two Handler runnables bound
 * the waits: one for connecting and one for the reset reply. The selected device, service and
 * characteristic are kept in fields that the listeners, callbacks and timeouts all read.
 */
package com.alderix.dialogResetBulb;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderix.device.DeviceController;
import com.alderix.dialogResetBulb.BleWrapper.BleDeviceInfo;
import com.alderix.listener.WrapperListener;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The hosting fragment must be attached to an activity that implements DeviceController, because
 * the constructor casts to it.
 */
public class ResetBulbDialog extends Dialog implements WrapperListener {
	private final String TAG = "ResetBulbDialog";
	/**
	 * Created on the constructing thread, normally the UI thread, so both timeout runnables run
	 * there and can touch views directly.
	 */
	private Handler mHandler = new Handler();
	private static final long SCANNING_TIMEOUT = 5 * 1000;
	/**
	 * How long the connect-and-discover step may take before the timeout runnable gives up, 20000
	 * ms.
	 */
	private static final long CONNECTING_TIMEOUT = 20 * 1000;
	/**
	 * How long the progress spinner stays up after a reset write before resetTimeout closes it,
	 * 5000 ms.
	 */
	private static final long RESET_COMMAND_MS = 5 * 1000;
	private Fragment mfragment;
	/**
	 * Read once at construction; it is handed to the wrapper and is separate from the bridge read
	 * again in resetTimeout.
	 */
	private BluetoothDevice mBleBridgeDevice = null;
	private BleDeviceListAdapter resultsAdapter;

	/**
	 * Both UUIDs are 16-bit values placed in the Bluetooth base UUID; the wrapper uses them to
	 * pick the service and characteristic to report.
	 */
	private static final String ADATAMESHSERVICE = "00007877-0000-1000-8000-00805f9b34fb";
	private static final String ADATAMESHCHARACTERISTICS = "00007888-0000-1000-8000-00805f9b34fb";

	/**
	 * The device from the last successful connect; later steps disconnect it, write to it and
	 * compare it with the bridge.
	 */
	private BleWrapper.BleDeviceInfo mSaveSelectBleItem = null;
	private BluetoothGattService mSelectGattService = null;
	/**
	 * Stays null until getCharacteristicFromService fires, so the timeout uses it to tell whether
	 * the connection ever finished.
	 */
	private BluetoothGattCharacteristic mSelectGattChara = null;

	private ListView mBleDeviceList = null;
	private LinearLayout mBleSpecificLinear = null;
	private TextView mBleDeviceUuidText = null;
	private TextView mBleDeviceStatusText = null;
	private Button mBleDeviceResetBtn = null;
	private EditText mBleDeviceResetEdit = null;

	private ProgressDialog mProgress;
	private DeviceController mController;

	public ResetBulbDialog(Fragment fragment) {
		super(fragment.getActivity());
		super.setTitle(R.string.dialog_reset_label);
		this.mfragment = fragment;
		mProgress = new ProgressDialog(mfragment.getActivity());
		// Throws ClassCastException if the activity does not implement DeviceController.
		mController = (DeviceController) fragment.getActivity();
		mBleBridgeDevice = mController.getBridgeDevice();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_reset_layout);
		// Runs after setContentView because it changes the window that layout just filled.
		definitionDialogSize();
		initViews();
		// initViews creates resultsAdapter, so this must follow it or the list would get a null
		// adapter.
		mBleDeviceList.setAdapter(resultsAdapter);
		// The listener and GATT target are registered before initial and startScanning, so the
		// first scan results already reach foundBleDevice.
		setBleCallBackDevice();
		BleWrapperInstance.getInstance().initial();
		BleWrapperInstance.getInstance().startScanning();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BleWrapperInstance.getInstance().stopScanning();
		// mSaveSelectBleItem may still be null here if the user never tapped a device.
		BleWrapperInstance.getInstance().disconnect(mSaveSelectBleItem);
		mHandler.removeCallbacks(timeout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = mfragment.getActivity().getMenuInflater();
		inflater.inflate(R.menu.dialog_reset_device, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is read and discarded, so every menu selection falls through to the default
		// handling.
		item.getItemId();
		Log.d(TAG, "onOptionsItemSelected");
		return super.onOptionsItemSelected(item);
	}

	private void definitionDialogSize() {
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// For example, a fragment view 1080 pixels wide gives a dialog 972 pixels wide; the
		// fragment view must already be laid out.
		lp.width = (int) (mfragment.getView().getWidth() * 0.90);
		lp.height = (int) (mfragment.getView().getHeight() * 0.90);
		// Window alpha below 1 makes the whole dialog partly see-through.
		lp.alpha = 0.7f;
		dialogWindow.setAttributes(lp);
	}

	private void initViews() {
		mBleDeviceList = (ListView) findViewById(R.id.bledevicelist);
		mBleSpecificLinear = (LinearLayout) findViewById(R.id.bleSpecificLinear);
		mBleDeviceUuidText = (TextView) findViewById(R.id.bledeviceuuid);
		mBleDeviceStatusText = (TextView) findViewById(R.id.bledevicestatus);
		mBleDeviceResetBtn = (Button) findViewById(R.id.resetToDefault);
		mBleDeviceResetEdit = (EditText) findViewById(R.id.resetProductNo);

		mBleDeviceResetBtn.setOnClickListener(bleResetToDefault);
		mBleDeviceList.setOnItemClickListener(bleItemClick);
		resultsAdapter = new BleDeviceListAdapter();
		// The detail panel stays hidden until a characteristic is found for a selected device.
		hideDeviceInfoView();
	}

	private void setBleCallBackDevice() {

		BleWrapperInstance.getInstance();
		BleWrapperInstance.getInstance().setBleWrapper(mfragment, mBleBridgeDevice, this);
		BleWrapperInstance.getInstance().setGattParamServiceWithCharacteristic(ADATAMESHSERVICE,
				ADATAMESHCHARACTERISTICS);

	}

	private void handleFoundDevice(final BleDeviceInfo device, byte[] scanRecord, int rssi) {
		if (device != null && device.getDevice() != null) {
			// Scan callbacks may arrive off the main thread, so the adapter is changed and
			// refreshed only on the UI thread.
			mfragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resultsAdapter.addDevice(device);
					resultsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	private OnItemClickListener bleItemClick = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each tap resets the panel and the GATT selection so stale service data from an
			// earlier device is never reused.
			hideDeviceInfoView();
			mSelectGattService = null;
			mSelectGattChara = null;
			BleWrapper.BleDeviceInfo nowSelectItem = (BleWrapper.BleDeviceInfo) resultsAdapter.getItem(position);
			// This is a reference comparison: tapping the same list entry keeps its connection,
			// and any other entry drops the previous one.
			if ((mSaveSelectBleItem != nowSelectItem) && (mSaveSelectBleItem != null))
				BleWrapperInstance.getInstance().disconnect(mSaveSelectBleItem);
			// If connect returns false, nothing is selected and no timeout is armed.
			if (BleWrapperInstance.getInstance().connect(nowSelectItem)) {
				// Discovery is asynchronous; results come back through getAvailableServices and
				// getCharacteristicFromService.
				BleWrapperInstance.getInstance().getBleWrapper().getSupportedServices(nowSelectItem.getAddress());
				mSaveSelectBleItem = nowSelectItem;
				showProgress(mfragment.getResources().getString(R.string.connection_ble_device_reset));
				// Arms the 20 s timeout, which getCharacteristicFromService cancels on success.
				connectionTimeout();
			}
		};
	};

	/**
	 * Fires only when discovery did not finish in time; it drops the connection if no
	 * characteristic arrived and restarts the list empty.
	 */
	Runnable timeout = new Runnable() {
		@Override
		public void run() {
			hideProgress();
			if (null != BleWrapperInstance.getInstance().getBleWrapper()) {
				if (mSelectGattChara == null) {
					BleWrapperInstance.getInstance().getBleWrapper().disconnect(mSaveSelectBleItem);
				}
				// Clears the wrapper's device records and swaps in a fresh adapter, so devices
				// reappear only as the scan reports them again.
				BleWrapperInstance.getInstance().getBleWrapper().getDeviceInfo().clear();
				resultsAdapter = new BleDeviceListAdapter();
				mBleDeviceList.setAdapter(resultsAdapter);
				Toast.makeText(mfragment.getActivity().getApplicationContext(),
						mfragment.getString(R.string.connection_ble_device_timeout), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Checks whether the reset device is also the activity's bridge and, if so, drops the bridge,
	 * since a reset bulb will not keep that link.
	 */
	Runnable resetTimeout = new Runnable() {
		@Override
		public void run() {
			// 有可能在等待恢复出厂设置返回的时候，断开当前蓝牙连接，所以检查保存对象空指针，如果不检查，有可能会出错
			if ((mController != null) && (mSaveSelectBleItem != null) && (mController.getBridgeDevice() != null)
					&& (mController.getBridgeDevice().getAddress().equals(mSaveSelectBleItem.getAddress()))) {
				mController.disconnectBridge();
			}
			hideProgress();
			mHandler.removeCallbacks(resetTimeout);

		}
	};

	private View.OnClickListener bleResetToDefault = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button is only shown after a characteristic arrives, and by then
			// mSaveSelectBleItem has been set.
			showProgress(mfragment.getResources().getString(R.string.reset_to_default_button) + ":"
					+ mSaveSelectBleItem.getAddress().toString());
			// The timer is armed before the write so the spinner always closes, even if the bulb
			// never answers.
			mHandler.postDelayed(resetTimeout, RESET_COMMAND_MS);
			// The typed text is sent as raw bytes in the platform default charset, not parsed as
			// hex.
			byte[] dataToWrite = mBleDeviceResetEdit.getText().toString().getBytes();
			BleWrapperInstance.getInstance().getBleWrapper().writeDataToCharacteristic(mSaveSelectBleItem.getAddress(),
					mSelectGattChara, dataToWrite);
		}
	};

	private void connectionTimeout() {
		mHandler.postDelayed(timeout, CONNECTING_TIMEOUT);
	}

	/**
	 * Drops the first two characters, such as a 0x prefix, filters the rest with the pattern and
	 * turns each pair into one byte; an odd last character is ignored because length/2 rounds
	 * down. Input shorter than two characters throws.
	 */
	public static byte[] parseHexStringToBytes(String hex) {
		String tmp = hex.substring(2).replaceAll("[^[0-9][a-f]]", "");
		byte[] bytes = new byte[tmp.length() / 2]; // 每两个字符描述一个字节
		for (int i = 0; i < bytes.length; i++) {
			// Long.decode reads the pair as hex and byteValue narrows it, so 1f gives 31 and ff
			// gives -1.
			bytes[i] = Long.decode("0x" + tmp.substring(i * 2, i * 2 + 2)).byteValue();
		}
		return bytes;
	}

	public class BleDeviceListAdapter extends BaseAdapter {
		ArrayList<BleWrapper.BleDeviceInfo> mDeviceList = null;
		private LayoutInflater inflater = null;

		public BleDeviceListAdapter() {
			super();
			if (mDeviceList == null) {
				mDeviceList = new ArrayList<BleDeviceInfo>();
			}
			mDeviceList.clear();
			inflater = (LayoutInflater) mfragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Devices are deduplicated by address; on a repeat only the RSSI of the stored entry
		 * changes, so list positions stay stable.
		 */
		public void addDevice(BleWrapper.BleDeviceInfo newDevice) {
			if (isNotDeviceInTable(newDevice)) {
				mDeviceList.add(newDevice);
			} else {
				findBleDeviceByAddress(newDevice).setRssi(newDevice.getRssi());
			}
		}

		private boolean isNotDeviceInTable(final BleWrapper.BleDeviceInfo newDevice) {
			return (findBleDeviceByAddress(newDevice) == null);
		}

		private BleDeviceInfo findBleDeviceByAddress(BleDeviceInfo newDevice) {
			BleDeviceInfo find = null;
			Iterator<BleDeviceInfo> iterator = mDeviceList.iterator();
			while (iterator.hasNext()) {
				BleDeviceInfo oldDevice = iterator.next();
				if (oldDevice.getAddress().equals(newDevice.getAddress())) {
					find = oldDevice;
					break;
				}

			}
			return find;
		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int i) {
			return mDeviceList.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewgroup) {
			// A view-holder pattern: recycled rows keep their TextView lookups in the tag, so
			// findViewById runs only on inflation.
			ResetBulbDialog.BleDeviceListAdapter.FieldReferences fields;
			if (convertView == null) {
				fields = new FieldReferences();
				convertView = inflater.inflate(R.layout.dialog_reset_item, null);
				fields.mBleDeviceName = (TextView) convertView.findViewById(R.id.BleDeviceName);
				fields.mBleDeviceUuid = (TextView) convertView.findViewById(R.id.BleDeviceAddress);
				fields.mBleDeviceRssi = (TextView) convertView.findViewById(R.id.BleDeviceRssi);
				convertView.setTag(fields);
			} else {
				fields = (ResetBulbDialog.BleDeviceListAdapter.FieldReferences) convertView.getTag();
			}

			BleWrapper.BleDeviceInfo Device = mDeviceList.get(i);
			fields.mBleDeviceName.setText(Device.getDeviceName());
			fields.mBleDeviceUuid.setText(Device.getAddress());
			// An RSSI of -67, for example, is shown as -67dbm.
			fields.mBleDeviceRssi.setText(String.format("%d", Device.getRssi()) + "dbm");
			return convertView;
		}

		private class FieldReferences {
			TextView mBleDeviceName;

			TextView mBleDeviceUuid;
			TextView mBleDeviceRssi;
		}

	}

	private void bleInfoToView() {
		mfragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the connection state at the moment it runs, so the status text is a
				// snapshot.
				mBleDeviceUuidText.setText(mSaveSelectBleItem.getAddress().toString());
				mBleDeviceStatusText.setText(mSaveSelectBleItem.isConnected()
						? mfragment.getString(R.string.ble_device_connected)
						: mfragment.getString(R.string.ble_device_disconnect));
			}
		});
	}

	private void hideDeviceInfoView() {
		mfragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBleDeviceUuidText.setVisibility(View.GONE);
				mBleDeviceStatusText.setVisibility(View.GONE);
				mBleDeviceResetBtn.setVisibility(View.GONE);
				mBleSpecificLinear.setVisibility(View.GONE);

			}
		});

	}

	private void showDeviceInfoView() {
		mfragment.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBleSpecificLinear.setVisibility(View.VISIBLE);
				mBleDeviceUuidText.setVisibility(View.VISIBLE);
				mBleDeviceStatusText.setVisibility(View.VISIBLE);
				mBleDeviceResetBtn.setVisibility(View.VISIBLE);
			}
		});
	}

	public void showProgress(String state) {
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
	public void foundBleDevice(BleDeviceInfo device, byte[] record, int rssi) {
		handleFoundDevice(device, record, rssi);
	}

	@Override
	public void getAvailableServices(BleDeviceInfo device, BluetoothGattService service) {
		// Only stored; the reset write uses the characteristic, not this service.
		mSelectGattService = service;

	}

	@Override
	public void getCharacteristicFromService(BleDeviceInfo device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic) {
		// Marks the connection as finished: it stores the write target, reveals the panel, closes
		// the spinner and cancels the connect timeout.
		mSelectGattChara = characteristic;
		showDeviceInfoView();
		bleInfoToView();
		hideProgress();
		mHandler.removeCallbacks(timeout);
	}

	@Override
	public void uiNewValueForCharacteristic(BleDeviceInfo device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String strValue, int intValue, byte[] rawValue, String timestamp) {
	}

	@Override
	public void uiSuccessfulWithFailedWrite(BleDeviceInfo device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description) {
		// Closes the spinner at once on a failed write; resetTimeout is still pending and will run
		// its bridge check later.
		hideProgress();
	}
}
