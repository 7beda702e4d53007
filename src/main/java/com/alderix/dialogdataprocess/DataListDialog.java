package com.alderix.dialogdataprocess;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alderix.device.DeviceController;
import com.alderix.listener.DataListener;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

/**
 * Lists the raw data blocks the bulbs send, one row per block: the device id and the bytes in
 * hex. It asks for the data when shown and stops waiting when the controller's UI timeout fires.
 */
public class DataListDialog extends Dialog implements DataListener {

	private final DeviceController mController;
	private final ArrayList<String> mRows = new ArrayList<String>();
	private final ArrayAdapter<String> mAdapter;
	private boolean mWaiting = false;

	public DataListDialog(Fragment fragment) {
		super(fragment.getActivity());
		// The fragment's activity must implement DeviceController.
		mController = (DeviceController) fragment.getActivity();
		setTitle(R.string.data);

		ListView listview = new ListView(fragment.getActivity());
		mAdapter = new ArrayAdapter<String>(fragment.getActivity(), android.R.layout.simple_list_item_1, mRows);
		listview.setAdapter(mAdapter);
		setContentView(listview);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mWaiting = true;
		mController.startUITimeOut();
		mController.getDeviceData(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mController.stopUITimeOut();
	}

	/**
	 * Adds a row such as "0x8001: 01 a0 ff"; blocks that come after the timeout are dropped.
	 */
	@Override
	public void dataReceived(int deviceId, byte[] data) {
		if (!mWaiting) {
			return;
		}
		StringBuilder row = new StringBuilder(String.format("0x%04x: ", deviceId));
		if (data != null) {
			for (byte b : data) {
				row.append(String.format("%02x ", b & 0xFF));
			}
		}
		mRows.add(row.toString().trim());
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void UITimeout() {
		mWaiting = false;
	}
}
