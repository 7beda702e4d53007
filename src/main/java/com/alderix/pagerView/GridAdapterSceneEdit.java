/*
 * Scene-edit grid adapter in which each entry is a CheckedSceneListItem wrapping a Device. Each
 * cell shows an icon by id range, a selection mask, the localized name without RSSI, and a hidden
 * checkbox. Cells are reused through a ViewHolder kept in the view tag. The checkbox listener is
 * rebound to the current item before its state is set, so restoring a recycled cell updates this
 * position's item.
 */
package com.alderix.pagerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.CheckedSceneListItem;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

public class GridAdapterSceneEdit extends BaseAdapter {

	
	private LayoutInflater mInflater;
	private ArrayList<ITypeArrayList> mList;
	Context mContext;

	public GridAdapterSceneEdit(Context context, ArrayList<ITypeArrayList> mDeviceList) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = mDeviceList;
		mContext = context;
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

		// Every entry must be a CheckedSceneListItem, or this cast throws ClassCastException.
		final CheckedSceneListItem gridItems = (CheckedSceneListItem) mList.get(position);

		// The checkbox stays invisible but keeps its layout space; selection appears through the
		// mask set in setCatImage.
		hideCheckBox(fields);

		// Rebinding before setChecked keeps a recycled cell from writing its old state into the
		// item it showed earlier.
		fields.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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

	private void setCatImage(int pos, ViewHolder viewHolder, CheckedSceneListItem device) 
	{
		// getView passes the entry at pos as device, so data is that same item; the id comes from
		// data and the checked flag from device.
		CheckedSceneListItem data = (CheckedSceneListItem) mList.get(pos);
		Device info = data.getDevice();
		// 65536: unassociated bulb, 0..32767: group, 32769..65535: light
		if(Device.DEVICE_ID_UNKNOWN == info.getDeviceId()) {
			viewHolder.imageView.setImageResource(R.drawable.control_bulb_unknown);
			// Unassociated bulbs clear the mask, so they show no selection state whatever their
			// checked flag.
			viewHolder.imageViewMask.setImageDrawable(null);
		} 
		else if (Device.DEVICE_ADDR_BASE > info.getDeviceId() && info.getDeviceId()>=0) {
			viewHolder.imageView.setImageResource(R.drawable.control_lightgroup);
			if (device.isChecked()) {
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_select);
			} else {
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_reselect);
			}
		} 
		else if (Device.DEVICE_ID_UNKNOWN > info.getDeviceId() && info.getDeviceId()>Device.DEVICE_ADDR_BASE) {
			
			viewHolder.imageView.setImageResource(R.drawable.control_bulb);
			
			if (device.isChecked()) {
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_select);
			} 
			else {
				viewHolder.imageViewMask.setImageResource(R.drawable.control_bulb_reselect);
			}
		}
		// getNameState is passed as canChangeName, so only names the user cannot change are
		// localized.
		String strName = LanguageConversion.getInstance()
				.filterString(info.getName(), info.getNameState());
		viewHolder.textTitle.setText(strName);
	}

	private void hideCheckBox(ViewHolder fields) {
		fields.checkbox.setVisibility(View.INVISIBLE);
	}

	private void showCheckBox(ViewHolder fields) {
		fields.checkbox.setVisibility(View.VISIBLE);
	}

	/**
	 * Caches the cell's child views so that findViewById runs only when a cell is first inflated.
	 */
	public class ViewHolder {

		public ImageView imageView;
		public ImageView imageViewMask;
		public TextView textTitle;
		public CheckBox checkbox;
	}

}
