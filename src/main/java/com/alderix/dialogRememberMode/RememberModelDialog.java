/*
 * Shows a dialog that lists the light-model devices reported by the hosting DeviceController,
 * leaving out the system device, each with a switch for its remember state. onCreate inflates the
 * layout, initViews builds the filtered list and the adapter, and then the adapter is attached.
 * Toggling a switch writes the new flag into the device's LightState, stores the device locally
 * through the controller, and asks the controller to set the device up in remember mode. The
 * hosting activity must implement DeviceController.
 */
package com.alderix.dialogRememberMode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.device.DeviceState;
import com.alderix.device.LightState;
import com.alderix.smartbulb.R;
import com.calterex.mesh.LightModelApi;

import java.util.ArrayList;

public class RememberModelDialog extends Dialog {
    private final String TAG = "RememberModelDialog";

    private Fragment mfragment;
    private DeviceController mController;
    private ArrayList<Device> mDeviceList;

    private deviceListAdapter resultsAdapter;
    private ListView mDeviceListView;


    public RememberModelDialog(Fragment fragment) {
        super(fragment.getActivity());
        super.setTitle(R.string.remember_model);
        mfragment = fragment;
        mController = (DeviceController) fragment.getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_remember_mode_layout);
        initViews();
        // The adapter is created inside initViews, so this call must come after it; otherwise a
        // null adapter would be set.
        mDeviceListView.setAdapter(resultsAdapter);
        Log.d(TAG, "onCreate");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initViews() {
        mDeviceListView = (ListView) findViewById(R.id.rememberModelList);
        if(mDeviceList == null) {
            mDeviceList = new ArrayList<Device>();
        }
        // Clearing first means repeated calls rebuild the list without duplicates.
        mDeviceList.clear();
        for(Device dev : mController.getDevices(LightModelApi.MODEL_NUMBER)) {
            // skip the system device id
            if(dev.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                mDeviceList.add(dev);
            }
            // This logs every device id returned, including the system device that was skipped.
            Log.d(TAG, "initViews:{" + dev.getDeviceId() + "}");
        }

        // The adapter keeps this same list object rather than a copy.
        resultsAdapter = new deviceListAdapter(mDeviceList);
    }

    public class deviceListAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ArrayList<Device> mList;

        public deviceListAdapter(ArrayList<Device> device) {
            mList = device;
            inflater = (LayoutInflater) mfragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FieldReferences fields;
            // The row's views are looked up only when it is inflated; recycled rows get them from
            // the tag.
            if(convertView  == null) {
                fields = new FieldReferences();
                convertView = inflater.inflate(R.layout.dialog_remember_mode_item, null);

                fields.mDeviceNameText = (TextView) convertView.findViewById(R.id.remeber_device_name);
                fields.mDeviceSw = (Switch) convertView.findViewById(R.id.remeber_device_switch);

                convertView.setTag(fields);
            } else {
                fields = (RememberModelDialog.deviceListAdapter.FieldReferences)convertView.getTag();
            }

            final Device light = mList.get(position);
            // The state is read fresh on each bind, so the switch shows the device's current
            // remember flag.
            final LightState state = (LightState)light.getState(DeviceState.StateType.LIGHT);
            fields.mDeviceNameText.setText(light.getName());
            // drop the listener of a recycled row so setChecked doesn't act on its old device
            fields.mDeviceSw.setOnCheckedChangeListener(null);
            fields.mDeviceSw.setChecked(state.getRememberState());
            // The listener captures this row's device and state. It updates the state object,
            // saves the device locally, and then pushes the flag to the device by its id.
            fields.mDeviceSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    state.setRememberState(isChecked);
                    light.setState(state);
                    mController.setLocalLightState(light);
                    mController.setupDeviceWithRememberMode(light.getDeviceId(), isChecked);
                }
            });

            return convertView;

        }

        /**
         * Caches the two child views of a row so that binding skips findViewById.
         */
        private class FieldReferences {
            TextView   mDeviceNameText;
            Switch     mDeviceSw;
        }
    }
}
