/*
 * Adapter for the main light grid. Each entry is a TabFragmentLight.DeviceBasicData, and the
 * matching Device is looked up through the hosting activity, which must implement
 * DeviceController. getView picks the icon, mask, name and RSSI visibility by id range. An
 * unassociated bulb shows its raw name and its signal in dBm. A group shows a localized name. A
 * light shows a loading mask until it has a LIGHT state, then the control_bulb_ov icon when its
 * comm flag is false, or the plain bulb otherwise.
 */
package com.alderix.pagerView;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.device.DeviceState;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.smartbulb.R;
import com.alderix.ui.MainLight.TabFragmentLight;

import java.util.ArrayList;

public class GridAdapterLightMain extends BaseAdapter {

	private LayoutInflater mInflater;
	Fragment mfragment;
	private DeviceController mController; 
	private final static String TAG = "GridAdapter_Light";

	private ArrayList<ITypeArrayList> mList;
	
	
	private int mCurrentColor = Color.rgb(0x00, 0x00, 0x00);  // color
	// constructor
	public GridAdapterLightMain(Fragment fragment,
			ArrayList<ITypeArrayList> mDeviceList) {
		mInflater = (LayoutInflater) fragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mfragment = fragment;
		mList = mDeviceList;
		// The fragment must already be attached when the adapter is built, and its activity must
		// implement DeviceController, or the cast throws.
		mController = (DeviceController)mfragment.getActivity(); 
	}

	public int getCount() {
		return (mList != null) ? mList.size() : 0;

	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public Object getItem(int position) {

		return (mList != null && (position >= 0 && position < getCount())) ? mList
				.get(position) : null;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder fields;

		if (null == convertView) {
			fields = new ViewHolder();

			// Inflating with a null root drops the layout params that a parent would supply to the
			// item's root element.
			convertView = mInflater.inflate(R.layout.light_list_item, null);

			fields.imageView = (ImageView) convertView.findViewById(R.id.lightType);
			fields.imageViewMask = (ImageView) convertView.findViewById(R.id.lightTypeMask);
			fields.nameText = (TextView) convertView.findViewById(R.id.lightName);
			fields.rssiText = (TextView) convertView.findViewById(R.id.mlightRssi);
			fields.rssiLable = (TextView) convertView.findViewById(R.id.lightRssi);

			convertView.setTag(fields);
			
		}
		else {
			fields = (ViewHolder) convertView.getTag();
		}
		
		final TabFragmentLight.DeviceBasicData entry = (TabFragmentLight.DeviceBasicData) mList.get(position);
		// The group and light branches dereference this Device, so the controller must know those
		// ids; the unassociated branch does not use it.
		Device device = mController.getDevice(entry.getDeviceId());
		// Cleared for every row, so a redrawn or recycled view keeps no loading mask.
		fields.imageViewMask.setImageDrawable(null);
		
		// 65536: unassociated bulb, 0..32767: group, 32769..65535: light
		if(Device.DEVICE_ID_UNKNOWN == entry.getDeviceId()) {
			fields.imageView.setImageResource(R.drawable.control_bulb_unknown);
			showRssiText(fields);
			fields.nameText.setText(entry.getDeviceName());
			// An RSSI of -67 is shown as "-67dBm".
			fields.rssiText.setText(String.valueOf(entry.getDeviceRssi())+"dBm");
		} 
		else if (Device.DEVICE_ADDR_BASE > entry.getDeviceId() && entry.getDeviceId()>=0) {
			fields.imageView.setImageResource(R.drawable.control_lightgroup);
			String strName = LanguageConversion.getInstance()
					.filterString(entry.getDeviceName(), device.getNameState());
			
			fields.nameText.setText(strName);
			hideRssiText(fields);
		} 
		else if (Device.DEVICE_ID_UNKNOWN > entry.getDeviceId() && entry.getDeviceId()> Device.DEVICE_ADDR_BASE) {
			
			// A light with no LIGHT state yet shows the loading mask.
			if (null == mController.getDevice(entry.getDeviceId())
					.getState(DeviceState.StateType.LIGHT)) {
				// The mask is drawn over the bulb icon until the device reports a LIGHT state; the
				// clear at the top of getView removes it on later redraws.
				fields.imageViewMask.setImageResource(R.drawable.control_loading);
				fields.imageView.setImageResource(R.drawable.control_bulb);
			} else {

				// With a LIGHT state present, the comm flag alone chooses between the two bulb
				// icons.
				if(!entry.getDeviceComm()){
					fields.imageView.setImageResource(R.drawable.control_bulb_ov);
				}
				else{
					fields.imageView.setImageResource(R.drawable.control_bulb);
				}
				
			}
			String strName = LanguageConversion.getInstance().filterString(entry.getDeviceName(), device.getNameState());
			fields.nameText.setText(strName);
			hideRssiText(fields);
		} 
		
		Log.d(TAG,"DeviceID:{"+entry.getDeviceId()+"}");
		return convertView;
	}

	private static class ViewHolder {
		ImageView imageView;
		ImageView imageViewMask;
		TextView nameText;
		TextView rssiText;
		TextView rssiLable;
	}

	/**
	 * Hides both the value and its label; INVISIBLE keeps their space so cells keep the same
	 * layout.
	 */
	private void hideRssiText(ViewHolder fields){
		fields.rssiText.setVisibility(View.INVISIBLE);
		fields.rssiLable.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only the value is made visible, and the label stays hidden.
	 */
	private void showRssiText(ViewHolder fields){
		fields.rssiText.setVisibility(View.VISIBLE);
		fields.rssiLable.setVisibility(View.INVISIBLE);
	}
}
