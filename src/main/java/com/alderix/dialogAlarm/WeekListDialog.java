/*
 * Shows the days of the week as a multi-choice list inside an alert dialog, and on OK hands the
 * whole list, with its checked flags, to the listener. The constructor copies each day found in
 * the given map into mList in Sunday-to-Saturday order. Tapping a row flips that day's flag and
 * redraws the list. The list holds new WeekOfDay objects, so toggling rows leaves the objects in
 * the caller's map unchanged.
 */
package com.alderix.dialogAlarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alderix.smartbulb.R;
import com.alderix.ui.MainLight.AlarmDetailsFragment.WeekOfDay;

import java.util.ArrayList;
import java.util.HashMap;

public class WeekListDialog extends AlertDialog{

	/**
	 * Filled once by init and shared by reference with the adapter and the OK callback.
	 */
	private ArrayList<WeekOfDay> mList = new ArrayList<WeekOfDay>();
	private final OnSelectedItemListener onSelectedItemListener;
	private WeekListAdapter resultsAdapter;

	private Fragment mfragment;

	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case BUTTON_POSITIVE:
				// Passes mList itself, unchecked days included, so the listener must read each
				// day's flag.
				onSelectedItemListener.onItemSelected(mList);
				break;

			case BUTTON_NEGATIVE:
				dialog.dismiss();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * mWeek must be keyed by the localized day names from the string resources, since init looks
	 * days up by those strings.
	 */
	public WeekListDialog(Fragment fragment, HashMap<String,WeekOfDay> mWeek,OnSelectedItemListener onSelectedItemListener) {
		super(fragment.getActivity());
		mfragment = fragment;
		this.onSelectedItemListener = onSelectedItemListener;
		setTitle("WeekList");

		RelativeLayout relativeLayout = new RelativeLayout(mfragment.getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		setButton(AlertDialog.BUTTON_POSITIVE, fragment.getActivity().getString(android.R.string.ok), onClickListener);
		setButton(AlertDialog.BUTTON_NEGATIVE, fragment.getActivity().getString(android.R.string.cancel), onClickListener);

		init(mWeek);

		final ListView listview = new ListView(fragment.getActivity());

		resultsAdapter = new WeekListAdapter(mList);
		listview.setAdapter(resultsAdapter);

		relativeLayout.addView(listview, params);
		setView(relativeLayout);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Flips the tapped day's checked flag.
				if (mList.get(position).isChecked()){
					mList.get(position).setChecked(false);
				}else{
					mList.get(position).setChecked(true);
				}

				resultsAdapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Fixes the display order at Sunday through Saturday whatever the map's order. A day missing
	 * from the map is skipped, so the list can hold fewer than seven entries.
	 */
	private void init(HashMap<String, WeekOfDay> mWeek){
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_sunday));
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_monday));
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_tuesday));
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_wednesday));
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_thursday));
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_friday));
		addDayDataToList(mWeek,mfragment.getActivity().getString(R.string.details_saturday));
	}
	 /**
	  * Adds a new WeekOfDay carrying the stored day and checked flag, so later toggles do not
	  * touch the map's object.
	  */
	 private void addDayDataToList(HashMap<String, WeekOfDay> mWeek, String weekName){
		 if (mWeek.get(weekName)!=null){
			 WeekOfDay dayData = new WeekOfDay(mWeek.get(weekName).getSelectorDay(),mWeek.get(weekName).isChecked());
			 mList.add(dayData);
		 }
	 }
	public interface OnSelectedItemListener {
		public void onItemSelected(ArrayList<WeekOfDay> days);
	}
    /**
     * Uses the same view-holder scheme and row layout as the scene list, reusing recycled rows
     * through the view tag.
     */
    public class WeekListAdapter extends BaseAdapter {
        ArrayList<WeekOfDay> mdays;
        private LayoutInflater inflater = null;

        public WeekListAdapter(ArrayList<WeekOfDay> days) {
            mdays = days;
            inflater = (LayoutInflater) mfragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mdays.size();
        }

        @Override
        public Object getItem(int position) {
            return mdays.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FieldReferences fields;
            if (view == null) {
                fields = new FieldReferences();

                view = inflater.inflate(R.layout.alarm_scenelist_item, null);
                fields.sceneRadio = (RadioButton) view.findViewById(R.id.alarmSceneRadioButton);
                fields.weekCheckBox = (CheckBox) view.findViewById(R.id.alarmWeekCheckBox);
                fields.sceneName = (TextView) view.findViewById(R.id.alarmSceneName);

                view.setTag(fields);
            } else {
                fields = (FieldReferences) view.getTag();
            }
            fields.sceneName.setText(mdays.get(position).getSelectorDay());
            // The checkbox is set from the model flag on every redraw, which keeps a recycled row
            // from showing another day's state.
            fields.weekCheckBox.setChecked(mdays.get(position).isChecked());
            // The radio is hidden because days allow several choices.
            fields.sceneRadio.setVisibility(View.GONE);

            return view;
        }

        private class FieldReferences {
        	RadioButton sceneRadio;
			CheckBox weekCheckBox;
			TextView sceneName;
        }

    }
	
	
}
