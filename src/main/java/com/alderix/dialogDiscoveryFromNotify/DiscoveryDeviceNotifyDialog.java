/*
 * Shows a dialog, sized from the host fragment's view, where the user starts a notification-based
 * discovery or restores the devices it found. Both buttons hand the work to
 * DiscoveryNotifySingleton. The discover button registers this dialog as the listener, so each
 * reply comes back through queryDeviceInfo and is appended to a list that QueryAdapter shares by
 * reference. When the dialog stops, the singleton stops too.
 */
package com.alderix.dialogDiscoveryFromNotify;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.listener.DiscoveryListener;
import com.alderix.single.SingleDevice;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

public class DiscoveryDeviceNotifyDialog extends Dialog implements View.OnClickListener, DiscoveryListener {
	
	private static final String TAG = "DiscoveryDeviceNotifyDialog";
	/**
	 * QueryAdapter gets this same list object, so additions here appear after notifyDataSetChanged
	 * without any copying.
	 */
	private ArrayList<SingleDevice> mCurrentDiscoveryList = new ArrayList<SingleDevice>();
	private Fragment mfragment;
	private Button discoveryBtn, restoreBtn;
	private QueryAdapter mListAdapter;
	private ListView discoveryListView;
	
	public DiscoveryDeviceNotifyDialog(Fragment fragment) {
		super(fragment.getActivity());
		mfragment = fragment;
		super.setTitle(R.string.dialog_discovery_title);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_discovery_notify);
		// Runs after setContentView so the window exists; the dialog takes 90% of the fragment
		// view's width and 70% of its height.
		definitionDialogSize(0.9f, 0.7f);
		initViews();
		Log.d(TAG, "onCreate");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops scanning, disconnects and cancels the singleton's pending delayed callbacks, so no
		// timeout or discovery step fires after the dialog is gone.
		DiscoveryNotifySingleton.getInstance().onStop();
	}
	
	/**
	 * Scales the fragment view's current size, so that view must already be laid out: a 1000 x 800
	 * view with factors 0.9 and 0.7 gives a 900 x 560 window, and an unmeasured view gives 0 x 0.
	 */
	private void definitionDialogSize(float dialogW, float dialogH) {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (mfragment.getView().getWidth() * dialogW); // 宽度
		lp.height = (int) (mfragment.getView().getHeight() * dialogH); // 高度
		lp.alpha = 0.7f; // 透明度
		dialogWindow.setAttributes(lp);
	}
	
	private void initViews() {
		discoveryBtn = (Button) findViewById(R.id.discovery_notify_discoverybtn);
		restoreBtn = (Button) findViewById(R.id.discovery_notify_restorebtn);
		discoveryListView = (ListView) findViewById(R.id.discovery_notify_list);
		discoveryBtn.setOnClickListener(this);
		restoreBtn.setOnClickListener(this);
		mListAdapter = new QueryAdapter(mfragment.getActivity(), mCurrentDiscoveryList);
		discoveryListView.setAdapter(mListAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discovery_notify_discoverybtn:
			if (mCurrentDiscoveryList == null) {
				mCurrentDiscoveryList = new ArrayList<SingleDevice>();
			}
			// Clearing the shared list also empties the adapter's data before a new run.
			mCurrentDiscoveryList.clear();
			// Order matters: the fragment and listener must be set before the wrapper is
			// initialized and the bridge connection is attempted, because both steps use them.
			DiscoveryNotifySingleton.getInstance().setDefaultParam(mfragment, this);
			DiscoveryNotifySingleton.getInstance().initBleWrapperWithADATANotify();
			DiscoveryNotifySingleton.getInstance().connectionBridgeDevice();
			break;
		case R.id.discovery_notify_restorebtn:
			DiscoveryNotifySingleton.getInstance().recoveryToDeviceStore();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void queryDeviceInfo(int deviceId, int uuidHash, long modellow, boolean showToast) {
		// A reply whose deviceId equals 32768 is not listed, but the list view is still refreshed.
		if (deviceId != 32768) {
			mCurrentDiscoveryList.add(new SingleDevice(deviceId, null, uuidHash, modellow, 0));
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void createNewDevice(int deviceId, int uuidHash, long modellow, boolean showToast) {
		
	}
	
	public class QueryAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private ArrayList<SingleDevice> mList;
		Context mContext;
		
		public class ViewHolder {
			public TextView mDeviceID;
			public TextView mModel;
			public TextView mUuidHash;
		}
		
		public QueryAdapter(Context context, ArrayList<SingleDevice> list) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = list;
			mContext = context;
		}
		
		public int getCount() {
			return (mList != null) ? mList.size() : 0;
		}
		
		public Object getItem(int position) {
			return ((mList != null) && (position >= 0) && (position < getCount())) ? (mList.get(position))
					: null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup par) {
			ViewHolder holder;
			// A row is inflated and its three TextViews are cached in a ViewHolder tag only when
			// no recycled view is offered; a recycled row reuses its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.query_list_item, par, false);
				holder = new ViewHolder();
				holder.mDeviceID = (TextView) convertView.findViewById(R.id.query_device_item);
				holder.mModel = (TextView) convertView.findViewById(R.id.query_device_model_item);
				holder.mUuidHash = (TextView) convertView.findViewById(R.id.query_device_uuidhash_item);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The label is the device's offset from Device.DEVICE_ADDR_BASE, padded to two digits,
			// so an offset of 5 shows "Light 05" and 123 shows "Light 123".
			holder.mDeviceID.setText(String.format("Light %02d", mList.get(position).getDeviceId() - Device.DEVICE_ADDR_BASE));
			holder.mModel.setText(String.format("%d", mList.get(position).getModelSupportBitmapLow()));
			holder.mUuidHash.setText(String.format("%d", mList.get(position).getUuidHash()));
			return convertView;
		}
	}
}
