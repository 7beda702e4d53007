/*
 * Backs a grid of scene tiles for picking scenes by a checked flag. Each entry is a
 * CheckedSceneListItem whose key is looked up in the DeviceController's scene membership map for
 * its image and localized name. The item's checked flag selects the mask, scene_select when
 * checked and scene_reselect otherwise. Each row's checkbox is hidden on every bind, yet it stays
 * wired to the item, so its state and the item's flag track each other.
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

import com.alderix.device.DeviceController;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.CheckedSceneListItem;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;

public class GridAdapterSceneRemove extends BaseAdapter {

	/**
	 * Held by reference; entries must be CheckedSceneListItem or getView throws
	 * ClassCastException.
	 */
	private ArrayList<ITypeArrayList> mList;
	private LayoutInflater mInflater;
	/**
	 * Must be a DeviceController, because setCatImage casts it to reach the scene membership map.
	 */
	Context mContext;


	public GridAdapterSceneRemove(Context context, ArrayList<ITypeArrayList> imageArrayList) 
	{

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = imageArrayList;
		mContext =context;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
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
			// Inflated against the grid without attaching, so the row's root layout attributes are
			// resolved for a GridView parent.
			convertView=mInflater.inflate(R.layout.viewpager_gridview_detail, parent, false);
			viewHolder = new ViewHolder();

			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.grid_item_image);
			viewHolder.imageViewMask=(ImageView) convertView.findViewById(R.id.grid_item_image_Mask);
			viewHolder.textTitle = (TextView) convertView.findViewById(R.id.grid_item_label);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.grid_item_checkbox);

			// The holder rides in the tag so a recycled row reuses the same view references.
			convertView.setTag(viewHolder);

		} 
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The item is final so the listener below captures this row's entry. The listener is
		// replaced on each bind, before setChecked, so restoring the state of a recycled row
		// writes into this item and not the one the row showed before.
		final CheckedSceneListItem gridItems = (CheckedSceneListItem) mList.get(position);
        // Runs on every bind, so even a recycled row never shows its checkbox here.
        hideCheckBox(viewHolder);
		//Setting onCheckedChangeListener to keep track on checkbox states.
		viewHolder.checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// The item itself stores the check state, so it survives row recycling and
						// is read back by setChecked and by setCatImage.
						gridItems.setChecked(isChecked);
					}
				});
		//设置为先前保存的checkbox状态state
		viewHolder.checkbox.setChecked(gridItems.isChecked());

		setCatImage(position, viewHolder, gridItems);


		return convertView;
	}


	/**
	 * data and device are the same list entry: data supplies the scene key and device the checked
	 * flag.
	 */
	private void setCatImage(int pos, ViewHolder viewHolder, CheckedSceneListItem device) {

		CheckedSceneListItem data = (CheckedSceneListItem) mList.get(pos);
		SceneState item = ((DeviceController)mContext)
				.getSystemDevice().getSceneMembership().get(data.getSceneKey());
		// As in the main adapter, a scene key missing from membership (a deleted scene) draws
		// nothing.
		if (item == null) {
			return;
		}

		if (device.isChecked()) {
			// The module image is identical in both branches; only the mask tells checked from
			// unchecked.
			viewHolder.imageView.setImageResource(BasicSceneModule.getModuleImage(item.getSceneType()));
			viewHolder.imageViewMask.setImageResource(R.drawable.scene_select);
		} else {
			viewHolder.imageView.setImageResource(BasicSceneModule.getModuleImage(item.getSceneType()));
			viewHolder.imageViewMask.setImageResource(R.drawable.scene_reselect);
		}

			// The name and its name state go through LanguageConversion, as in the main scene
			// grid.
			viewHolder.textTitle.setText(LanguageConversion.getInstance().filterString(item.getSceneName(),item.getNameState()));
	}
	
	private void hideCheckBox(ViewHolder holder)
	{
		// INVISIBLE keeps the checkbox's space in the layout, unlike GONE.
		holder.checkbox.setVisibility(View.INVISIBLE);
	}
	
	private void showCheckBox(ViewHolder holder)
	{
		holder.checkbox.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Inner (non-static) holder whose four views are filled once at inflation and read on each
	 * later bind.
	 */
	public class ViewHolder {
		public ImageView imageView;
		public ImageView imageViewMask;
		public TextView textTitle;
		public CheckBox checkbox;
	}
}
