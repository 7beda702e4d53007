/*
 * Scans a range of device ids and lists the devices that answer, so they can be put back into the
 * controller's device store. In auto mode the range starts at the lowest unused id found by
 * scanNullDeviceId and covers as many ids as the count field gives. In user-defined mode the range
 * runs from the start field to the end field, each offset by Device.DEVICE_ADDR_BASE. The ids go
 * into the queue held by DiscoverySingleton and are queried one at a time. Each reply comes back
 * through the singleton to queryDeviceInfo, which records the device and requests the next id
 * until the queue is empty.
 */
package com.alderix.dialogDiscoveryFromSetting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.listener.DiscoveryListener;
import com.alderix.single.SingleDevice;
import com.alderix.smartbulb.R;
import com.calterex.mesh.LightModelApi;

import java.util.ArrayList;

/**
 * The class is its own listener for buttons, the checkbox, key and text events of the fields, and
 * discovery replies, so all of them share the fields below.
 */
public class DiscoveryDeviceDialog extends Dialog implements
		android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		TextWatcher, View.OnKeyListener, DiscoveryListener {

	private static final String TAG = "QueryDeviceDialog";

	/**
	 * A user range may end at most 50 ids past its start, so it holds up to 51 ids. Both of its
	 * ends must lie within 1000 of DEVICE_ADDR_BASE. The auto count starts at 10.
	 */
	private static final int SEARCH_DEVICE_MAX_COUNT = 50;
	private static final int SEARCH_DEVICE_AUTO_COUNT = 10;
	private static final int SEARCH_DEVICE_MAX_LIMIT = 1000;

	private static final String EDIT_START = "edit_start";
	private static final String EDIT_END = "edit_end";
	private static final String EDIT_COUNT = "edit_count";
	private static final String EDIT_NONE = "none";

	private EditText discoveryEndEditText, discoveryCountEditText;

	private TextView discoveryEndTextView, discoveryStartTextView, discoveryCountTextView;

	private CheckBox discoveryOwnSetCheck;

	private Button discoveryRecoveryBtn, discoveryAutoBtn, discoveryUserBtn;

	private ListView discoveryListView;

	/**
	 * The same list object is handed to each new QueryAdapter, so devices added here show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList<SingleDevice> mCurrentDiscoveryList = new ArrayList<SingleDevice>();
	/**
	 * Scratch list that scanNullDeviceId refills with the ids already in use.
	 */
	private ArrayList<Integer> mCurrentAllDevices = new ArrayList<Integer>();

	private DeviceController mController;

	private QueryAdapter mListAdapter;
	private ProgressDialog mProgress;

	private EditText discoveryStartEditText;

	private Fragment mfragment;
	
    /**
     * Tells onTextChanged which variable the typed text belongs to. It is only ever assigned one
     * of the EDIT_ constants.
     */
    private String mEditPicker = EDIT_NONE;

    /**
     * Holds the field value plus DEVICE_ADDR_BASE. A value equal to the base means the field is
     * empty or unset, and that keeps the user discovery button disabled.
     */
    private int discoveryStartInt = Device.DEVICE_ADDR_BASE;

    private int discoveryEndInt = Device.DEVICE_ADDR_BASE;

    /**
     * Start of the next auto scan. scanNullDeviceId sets it, and each auto run moves it forward by
     * the count.
     */
    private int discoveryAutoInt = 32769; // 0x8001

    private int discoveryAutoCountInt = SEARCH_DEVICE_AUTO_COUNT;

	public DiscoveryDeviceDialog(Fragment fragment) {
		super(fragment.getActivity());
        mfragment = fragment;
		mProgress = new ProgressDialog(mfragment.getActivity());
		// Throws ClassCastException unless the fragment's activity implements DeviceController.
		mController = (DeviceController) fragment.getActivity();
		super.setTitle(R.string.dialog_discovery_title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_discovery_setting);
		definitionDialogSize(0.9f, 0.7f);
		initViews();
		hideRecoveryBtn();
		Log.d(TAG, "onCreate");
	}

	private void definitionDialogSize(float dialogW, float dialogH) {
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();

		// Needs the fragment's view to exist and be laid out. From onCreate the dialog gets 90% of
		// its width and 70% of its height. An alpha of 0.7 makes the window partly see-through.
		lp.width = (int) (mfragment.getView().getWidth() * dialogW);
		lp.height = (int) (mfragment.getView().getHeight() * dialogH);
		lp.alpha = 0.7f;

		dialogWindow.setAttributes(lp);
	}

	private void initViews() {
		mCurrentDiscoveryList.clear();
		// Also clears the shared queue, so ids left over from an earlier run are not queried.
		DiscoverySingleton.getInstance().getQuery().clear();
		discoveryStartInt = Device.DEVICE_ADDR_BASE;
		discoveryEndInt = Device.DEVICE_ADDR_BASE;
		mEditPicker = EDIT_NONE;

		discoveryStartEditText = (EditText) findViewById(R.id.query_start);
		discoveryEndEditText = (EditText) findViewById(R.id.query_end);
        discoveryCountEditText = (EditText) findViewById(R.id.query_count);
		discoveryStartTextView = (TextView) findViewById(R.id.query_startlabel);
		discoveryEndTextView = (TextView) findViewById(R.id.query_endlabel);
		discoveryCountTextView = (TextView) findViewById(R.id.query_countlabel);
		discoveryOwnSetCheck = (CheckBox) findViewById(R.id.querycheckbox);
		discoveryUserBtn = (Button) findViewById(R.id.discovery);
		discoveryAutoBtn = (Button) findViewById(R.id.discovery_auto);
		discoveryRecoveryBtn = (Button) findViewById(R.id.discovery_recovery);
		discoveryListView = (ListView) findViewById(R.id.querylist);

		// hideUserDefined runs last: it puts the dialog in auto mode and runs scanNullDeviceId, so
		// the first auto scan starts at a free id.
		hideUserDiscoveryBtn();
        hideRecoveryBtn();
        hideUserDefined();
		discoveryUserBtn.setOnClickListener(this);
		discoveryAutoBtn.setOnClickListener(this);
		discoveryRecoveryBtn.setOnClickListener(this);
        discoveryStartEditText.setOnKeyListener(this);
		discoveryEndEditText.setOnKeyListener(this);
        discoveryCountEditText.setOnKeyListener(this);
		discoveryOwnSetCheck.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case (R.id.discovery_auto):
            hideRecoveryBtn();
            DiscoverySingleton.getInstance().getQuery().clear();
            mCurrentDiscoveryList.clear();
            mListAdapter = new QueryAdapter(mfragment.getActivity(), mCurrentDiscoveryList);
            discoveryListView.setAdapter(mListAdapter);
            // Example: with an auto start of 32769 and a count of 10, the ids 32769 to 32778 are
            // queued (the end is exclusive), and the next start becomes 32779.
            discoveryStartInt = discoveryAutoInt;
            discoveryEndInt = discoveryAutoInt + discoveryAutoCountInt;
            for (int i = discoveryStartInt; i < discoveryEndInt; i++) {
                DiscoverySingleton.getInstance().getQuery().add(i);
            }
            // Keeps a copy of the batch so the singleton can restore it later.
            DiscoverySingleton.getInstance().backupQueryDevice();
            queryDeviceIntoList();
            // Once the start reaches 33768 it is reset to 32769 before the count is added.
            if (discoveryAutoInt >= 33768) {
                discoveryAutoInt = 32769;
            }
            discoveryAutoInt = discoveryAutoInt + discoveryAutoCountInt;
            break;
		case (R.id.discovery):
            hideRecoveryBtn();
            DiscoverySingleton.getInstance().getQuery().clear();
            mCurrentDiscoveryList.clear();
            mListAdapter = new QueryAdapter(mfragment.getActivity(), mCurrentDiscoveryList);
            discoveryListView.setAdapter(mListAdapter);
            // Unlike auto mode the end is inclusive: fields 1 and 5 queue base+1 to base+5, which
            // is five ids. Text that is not a number makes parseInt throw.
            discoveryStartInt = Integer.parseInt(discoveryStartEditText.getText().toString()) + Device.DEVICE_ADDR_BASE;
            discoveryEndInt = Integer.parseInt(discoveryEndEditText.getText().toString()) + Device.DEVICE_ADDR_BASE;
            for (int i = discoveryStartInt; i <= discoveryEndInt; i++) {
                DiscoverySingleton.getInstance().getQuery().add(i);
            }
            DiscoverySingleton.getInstance().backupQueryDevice();
            queryDeviceIntoList();
			break;
		case (R.id.discovery_recovery):
			recoveryToDeviceStore();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void queryDeviceIntoList() {
		if (DiscoverySingleton.getInstance().getQuery().size() > 0) {
			// Takes one id per call. The next call comes from queryDeviceInfo once the reply
			// arrives, which keeps one request in flight at a time.
			int dev = DiscoverySingleton.getInstance().getQuery().poll();
			// The message shows the id minus the base, padded to four digits; for example, base+7
			// shows as "(0007)".
			showProgress(mfragment.getActivity().getResources().getString(
					R.string.discovery_device1) + " " + "(" + String.format("%04d", dev - Device.DEVICE_ADDR_BASE) + ")");
			mController.setSelectedDeviceId(dev);
			Log.d(TAG, "DeviceID:" + String.format("0x%x", dev));
			// Registering this dialog before each request sends the reply here, even if
			// setDiscoveryMain with a MainActivity changed the singleton's target in between.
			DiscoverySingleton.getInstance().setDiscoveryMain(mfragment.getActivity(), this);
            mController.getDeviceInfo(DiscoverySingleton.getInstance());
			mListAdapter.notifyDataSetChanged();
		} else {
			mListAdapter.notifyDataSetChanged();
			// Recovery is offered only when at least one device answered.
			if (mCurrentDiscoveryList.size() > 0) {
				showRecoveryBtn();
			}
			hideProgress();
		}
	}

    /**
     * Finds the lowest id from 32769 up to one past the highest id in use that no device holds;
     * with 32769, 32770 and 32772 in use it picks 32771, with 32769 and 32770 it picks 32771.
     * Devices with id 131072 are ignored.
     */
    private void scanNullDeviceId() {
    	discoveryAutoInt = 32769;
    	mCurrentAllDevices.clear();
    	for (Device item : mController.getDevices(LightModelApi.MODEL_NUMBER)) {
    		if (item.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
				if (item.getDeviceId() >= discoveryAutoInt) {
					discoveryAutoInt = item.getDeviceId();
				}
				mCurrentAllDevices.add(item.getDeviceId());
			}
    	}
    	
    	// pick the first device id not yet in use
    	for (int i = 32769; i <= discoveryAutoInt + 1; ++i) {
    		// contains compares with equals, so the boxed i matches stored ids of any size.
    		if (mCurrentAllDevices.contains(i) != true) {
    			discoveryAutoInt = i;
    			break;
    		}
    	}
    }

	private void recoveryToDeviceStore() {
		for (SingleDevice item : mCurrentDiscoveryList) {
			// Only devices the controller does not already know are added back.
			if (mController.getDevice(item.getDeviceId()) == null) {
				mController.recoveryDeviceFromQuery(item.getDeviceId(),
						item.getUuidHash(), item.getModelSupportBitmapLow(),
						true);
			}
		}
	}

    private void detectEditTextParam() {
    	// Example: start 10 and end 60 differ by 50, which enables the button for 51 ids. An end
    	// of 61 disables it, as do an empty field, a start past the end, or an end beyond
    	// base+1000.
    	if (discoveryStartInt == Device.DEVICE_ADDR_BASE || discoveryEndInt == Device.DEVICE_ADDR_BASE ||
    		discoveryStartInt > (Device.DEVICE_ADDR_BASE + SEARCH_DEVICE_MAX_LIMIT) || discoveryEndInt > (Device.DEVICE_ADDR_BASE + SEARCH_DEVICE_MAX_LIMIT)) {
    		hideUserDiscoveryBtn();
    	} else if (discoveryStartInt <= discoveryEndInt) {
    		if ((discoveryEndInt - discoveryStartInt) > SEARCH_DEVICE_MAX_COUNT) {
    			hideUserDiscoveryBtn();
    		} else {
    			showUserDiscoveryBtn();
    		}
    	} else {
    		hideUserDiscoveryBtn();
    	}
    }
    
    private void detectGapEditTextParam() {
    	// A count of 0, which is also what an empty field gives, disables auto discovery, and so
    	// does any count above 50.
    	if (discoveryAutoCountInt <= (SEARCH_DEVICE_MAX_COUNT) && discoveryAutoCountInt != (0)) {
    		showAutoDiscoveryBtn();
    	} else {
    		hideAutoDiscoveryBtn();
    	}
    }
    
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		switch (view.getId()) {
		case (R.id.query_start):
			detectEditTextParam();
            mEditPicker = EDIT_START;
            // Only the field that last got a key event keeps the text watcher. Without this, text
            // typed in one field would be parsed into another field's variable.
            discoveryEndEditText.removeTextChangedListener(this);
            discoveryCountEditText.removeTextChangedListener(this);
            discoveryStartEditText.addTextChangedListener(this);
			break;
		case (R.id.query_end):
			detectEditTextParam();
            mEditPicker = EDIT_END;
            discoveryStartEditText.removeTextChangedListener(this);
            discoveryCountEditText.removeTextChangedListener(this);
            discoveryEndEditText.addTextChangedListener(this);
			break;
        case (R.id.query_count):
            detectGapEditTextParam();
            mEditPicker = EDIT_COUNT;
            discoveryEndEditText.removeTextChangedListener(this);
            discoveryStartEditText.removeTextChangedListener(this);
            discoveryCountEditText.addTextChangedListener(this);
            break;
		default:
			break;
		}
		// Returning false lets the EditText still handle the key itself.
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Comparing by reference works because mEditPicker only ever holds the constant objects
        // themselves.
        if (mEditPicker == EDIT_START) {
            // An empty field maps to 32768, the "unset" value. Other text that is not a number
            // makes parseInt throw.
            discoveryStartInt = Device.DEVICE_ADDR_BASE + ((s.length()==0) ? 0 : Integer.parseInt(s.toString()));
            detectEditTextParam();
        } else if (mEditPicker == EDIT_END) {
            discoveryEndInt = Device.DEVICE_ADDR_BASE + ((s.length()==0) ? 0 : Integer.parseInt(s.toString()));
            detectEditTextParam();
        } else if (mEditPicker == EDIT_COUNT) {
            discoveryAutoCountInt = (s.length()==0) ? 0 : Integer.parseInt(s.toString());
            detectGapEditTextParam();
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case (R.id.querycheckbox):
			if (isChecked) {
				// Both modes reset the range to unset, so the user button stays disabled until
				// both fields are retyped.
				discoveryStartInt = Device.DEVICE_ADDR_BASE;
				discoveryEndInt = Device.DEVICE_ADDR_BASE;
				showUserDefined();
			} else {
				discoveryStartInt = Device.DEVICE_ADDR_BASE;
				discoveryEndInt = Device.DEVICE_ADDR_BASE;
				hideUserDefined();
			}
			break;
		default:
			break;
		}
	}

	private void restoreGapOriginalParam() {
    	// setText resets discoveryAutoCountInt to 10 only when the count field holds the watcher
    	// and the picker is EDIT_COUNT. Otherwise the variable keeps its old value.
    	discoveryCountEditText.setText(String.valueOf(SEARCH_DEVICE_AUTO_COUNT));
	}
	
	private void showUserDefined() {
		discoveryUserBtn.setVisibility(View.VISIBLE);
		discoveryAutoBtn.setVisibility(View.GONE);
		discoveryStartEditText.setVisibility(View.VISIBLE);
		discoveryEndEditText.setVisibility(View.VISIBLE);
		discoveryStartTextView.setVisibility(View.VISIBLE);
		discoveryEndTextView.setVisibility(View.VISIBLE);
		discoveryCountTextView.setVisibility(View.GONE);
		discoveryCountEditText.setVisibility(View.GONE);
		restoreGapOriginalParam();
	}

	private void hideUserDefined() {
		// Recomputes the free start id each time auto mode is shown.
		scanNullDeviceId();
		discoveryUserBtn.setVisibility(View.GONE);
		discoveryAutoBtn.setVisibility(View.VISIBLE);
		discoveryStartEditText.setVisibility(View.GONE);
		discoveryEndEditText.setVisibility(View.GONE);
		discoveryStartTextView.setVisibility(View.GONE);
		discoveryEndTextView.setVisibility(View.GONE);
		discoveryCountTextView.setVisibility(View.VISIBLE);
		discoveryCountEditText.setVisibility(View.VISIBLE);
		restoreGapOriginalParam();
	}

	private void showRecoveryBtn() {
		discoveryRecoveryBtn.setEnabled(true);
	}

	private void hideRecoveryBtn() {
		discoveryRecoveryBtn.setEnabled(false);
	}

	private void showUserDiscoveryBtn() {
		discoveryUserBtn.setEnabled(true);
    }

    private void hideUserDiscoveryBtn() {
		discoveryUserBtn.setEnabled(false);
	}

    private void showAutoDiscoveryBtn() {
        discoveryAutoBtn.setEnabled(true);
    }

    private void hideAutoDiscoveryBtn() {
        discoveryAutoBtn.setEnabled(false);
    }

	/**
	 * Show progress dialog
	 * 
	 * @param message
	 *            to be shown in the progress dialog.
	 */
	public void showProgress(String message) {
		mProgress.setMessage(message);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setIndeterminate(true);
		mProgress.setCancelable(false);
		mProgress.show();
	}

	/**
	 * Hide progress dialog
	 */
	private void hideProgress() {
		mProgress.dismiss();
	}

	/**
	 * Shows one row per device found, reusing row views through ViewHolder tags so each recycled
	 * row skips findViewById.
	 */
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
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = list;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mList != null && position >= 0 && position < getCount()) ? mList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.query_list_item,
						parent, false);
				viewHolder = new ViewHolder();
				viewHolder.mDeviceID = (TextView) convertView
						.findViewById(R.id.query_device_item);
				viewHolder.mModel = (TextView) convertView
						.findViewById(R.id.query_device_model_item);
				viewHolder.mUuidHash = (TextView) convertView
						.findViewById(R.id.query_device_uuidhash_item);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The id is shown in hex, for example 32769 as "0x8001". The model bitmap and the hash
			// are shown in decimal.
			viewHolder.mDeviceID.setText(String.format("0x%x", mList.get(position).getDeviceId()));
			viewHolder.mModel.setText(String.format("%d", mList.get(position).getModelSupportBitmapLow()));
			viewHolder.mUuidHash.setText(String.format("%d", mList.get(position).getUuidHash()));
			return convertView;
		}
	}

	@Override
	public void queryDeviceInfo(int deviceId, int uuidHash, long modellow,
			boolean showToast) {
		Log.d(TAG, "QueryDeviceInfo:{DeviceID:" + deviceId + "uuidHash:"
				+ uuidHash + "modellow:" + modellow + "}");
		// A reply for this id is not listed, but the scan still goes on to the next id.
		if (deviceId != 32768) { //0x8000
			mCurrentDiscoveryList.add(new SingleDevice(deviceId, null, uuidHash,
					modellow, 0L));

		}
		// Continues the loop begun in onClick. When the queue is empty this call hides the
		// progress dialog.
		queryDeviceIntoList();
	}

	@Override
	public void createNewDevice(int deviceId, int uuidHash, long modellow,
			boolean showToast) {

	}
}
