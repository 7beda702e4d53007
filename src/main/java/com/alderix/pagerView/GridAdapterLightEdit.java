/*
 * Grid adapter that shows each entry of a shared list as a CheckedListItem wrapping a Device. Each
 * cell has an icon chosen by device id range, a selection mask, the localized name followed by the
 * RSSI, and a hidden checkbox. The list is held by reference, so changes made to it appear after
 * notifyDataSetChanged. getView reuses recycled cells through a ViewHolder kept in the view tag
 * and rebinds the checkbox to the current item. It then hands the cell to setCatImage for the
 * image and text.
 */
package com.alderix.pagerView;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.group.CheckedListItem;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

public class GridAdapterLightEdit extends BaseAdapter {

	Context context;

	private LayoutInflater mInflater;
	private ArrayList<ITypeArrayList> mList;

	public GridAdapterLightEdit(Context context,
			ArrayList<ITypeArrayList> mDeviceList) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = mDeviceList;
	}

	public int getCount() {
		return (mList != null) ? mList.size() : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public Object getItem(int position) {

		// Out-of-range positions and a null list give null instead of throwing.
		return (mList != null && position >= 0 && position < getCount()) ? mList
				.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHolder fields;

		if (null == view) {

			view = mInflater.inflate(R.layout.viewpager_gridview_detail, parent,
					false);

			fields = new ViewHolder();

			fields.imageView = (ImageView) view
					.findViewById(R.id.grid_item_image);
			fields.imageViewMask = (ImageView) view
					.findViewById(R.id.grid_item_image_Mask);
			fields.textTitle = (TextView) view
					.findViewById(R.id.grid_item_label);
			fields.checkbox = (CheckBox) view
					.findViewById(R.id.grid_item_checkbox);

			view.setTag(fields);

		} else {
			fields = (ViewHolder) view.getTag();
		}

		// Every entry must be a CheckedListItem; any other ITypeArrayList makes this cast throw
		// ClassCastException.
		final CheckedListItem gridItems = (CheckedListItem) mList.get(position);

		// INVISIBLE keeps the checkbox's layout space, and selection is shown through the mask
		// image instead.
		hideCheckBox(fields);

		// The listener is replaced before setChecked runs. Restoring the state of a recycled cell
		// therefore writes into this position's item and not into the item the cell showed before.
		fields.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						gridItems.setChecked(isChecked);
					}
				});
		fields.checkbox.setChecked(gridItems.isChecked());
		setCatImage(position, fields, gridItems);

		return view;
	}

	private void setCatImage(int pos, ViewHolder viewHolder,
			CheckedListItem device) {

		int deviceId = 0;

		// Unassociated bulbs, groups and lights all choose the select or reselect mask from the
		// item's checked flag, so the mask mirrors the checkbox state.
		deviceId = device.getDevice().getDeviceId();
		// 65536: unassociated bulb, 0..32767: group, 32769..65535: light
		if (Device.DEVICE_ID_UNKNOWN == deviceId) {
			
			viewHolder.imageView.setImageResource(R.drawable.control_bulb_unknown);
			
			if(device.isChecked()){
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_select);
			}
			else{
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_reselect);
			}
			
		} else if (Device.DEVICE_ADDR_BASE > deviceId && deviceId >= 0) {
			viewHolder.imageView.setImageResource(R.drawable.control_lightgroup);
			
			if(device.isChecked()){
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_select);
			}
			else{
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_reselect);
			}

		} else if (Device.DEVICE_ID_UNKNOWN > deviceId
				&& deviceId > Device.DEVICE_ADDR_BASE) {
			viewHolder.imageView.setImageResource(R.drawable.control_bulb);
			
			if(device.isChecked()){
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_select);
			}
			else{
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_reselect);
			}
		} else {
			// Any other id, such as a negative one or DEVICE_ADDR_BASE itself, gets the group icon
			// and leaves the mask untouched.
			viewHolder.imageView.setImageResource(R.drawable.control_lightgroup);
		}

		Log.d("setCatImage", "Device:"+String.format("0x%x", device.getDevice().getDeviceId())+"_Check:"+device.isChecked());
		String name = device.getDevice().getName();
		boolean nameState = device.getDevice().getNameState();
		// getNameState is passed as canChangeName, so only names the user cannot change are
		// localized.
		String strName = LanguageConversion.getInstance().filterString(name, nameState);
		// The RSSI is appended with no separator, so a name "Light 2" with RSSI -60 shows as
		// "Light 2-60" before localization.
		viewHolder.textTitle.setText(strName+""+device.getDeviceRssi());
	}

	private void hideCheckBox(ViewHolder fields) {

		fields.checkbox.setVisibility(View.INVISIBLE);
	}

	private void showCheckBox(ViewHolder fields) {

		fields.checkbox.setVisibility(View.VISIBLE);
	}

	/**
	 * Holds the cell's child views so that findViewById runs only when a cell is first inflated.
	 */
	public class ViewHolder {

		public ImageView imageView;
		public ImageView imageViewMask;
		public TextView textTitle;
		public CheckBox checkbox;
	}

}
