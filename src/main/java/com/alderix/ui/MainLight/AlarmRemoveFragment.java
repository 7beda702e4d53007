/*
 * Shows the stored alarms as a list with a tick box per row, so the user can mark some and delete
 * them after confirming in a dialog. When the view is built, the fragment copies each AlarmModel
 * from the activity's AlarmController into a deleteAlarmModel wrapper that carries a checked flag.
 * Tapping a row or its tick image flips that flag. The OK menu item opens the dialog only when at
 * least one row is marked. The host activity must implement both DeviceController and
 * AlarmController, and mAlarms is cleared in onDestroyView so the next onCreateView rebuilds it
 * without duplicates.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alderix.alarm.AlarmController;
import com.alderix.alarm.AlarmManagerHelper;
import com.alderix.alarm.AlarmModel;
import com.alderix.device.DeviceController;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmRemoveFragment extends BaseContainerFragment {
	/**
	 * Set in onAttach; also used to show the tab host and, through getSystemDevice, to look up
	 * scene names per row.
	 */
	private DeviceController mController;
	private AlarmController mAlarmController;	
	private ListView mListView;
	
	/**
	 * The adapter holds this same list object, so changes to its entries show up in the list
	 * without copying.
	 */
	private ArrayList<deleteAlarmModel> mAlarms = new ArrayList<deleteAlarmModel>();
	private AlarmListAdapter mAdapter;
	private BaseContainerFragment mfragment;
	
	private static final String TAG = "AlarmRemoveFragment";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails early, at attach time, with a message naming the activity, rather than
		// later when mController is first used.
		try {
			mController = (DeviceController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DeviceController callback interface.");
		}
		Log.d(TAG, "onAttach");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm_list, container, false);
		this.mfragment = this;
		
		// The title is set on every view creation because onStop does not restore it.
		mfragment.getActivity().getActionBar().setTitle(this.getResources().getString(R.string.alarm));
		mController.showTabHost();
		
		// A second cast of the same activity, done here rather than in onAttach; a host that
		// implements DeviceController but not AlarmController fails at this point.
		mAlarmController = (AlarmController) mfragment.getActivity();
		// This must run before the adapter is created and attached so the first layout already has
		// every row.
		downloadAlarmToLocal();
		mAdapter = new AlarmListAdapter(this, mAlarms);
		mListView = (ListView) view.findViewById(R.id.alarmlist);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mListViewItem);
		mAdapter.notifyDataSetChanged();
		
		Log.d(TAG, "onCreateView");
		return view;
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    	// The options menu is enabled here and disabled again in onStop, so the OK item appears
    	// only while this fragment is visible.
    	setHasOptionsMenu(true);  	
    	
    }
	
	@Override
	public void onStop() {
		super.onStop();
		setHasOptionsMenu(false);
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);   	
		Log.d(TAG, "onStop");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The list is emptied with its view because downloadAlarmToLocal only appends; without
		// this, a new view would show every alarm twice.
		mAlarms.clear();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// The menu is cleared first, so items added by the activity or other fragments do not show
		// next to OK.
		menu.clear();
		menu.add(Menu.NONE, R.id.action_remove_confirm, Menu.NONE, R.string.ok).setIcon(R.drawable.function_ok)
    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case android.R.id.home:
			getFragmentManager().popBackStack();
			break;
		
		case R.id.action_remove_confirm:
			// The loop stops at the first marked row, so the dialog opens at most once; when
			// nothing is marked, OK does nothing.
			for (int i = 0; mAlarms.size() > i; i++) {
				if (mAlarms.get(i).getAlarmRemoveState()) {
					confirmRemoveAlarm();
					break;
				}	
			}		
			break;
				
			default:
					break;
		}
		
		Log.d(TAG, "onOptionsItemSelected");
		// Returns true for every item, including ones not matched above, so the event is always
		// treated as handled.
		return true;
	}

	/**
	 * Builds one row per deleteAlarmModel with its time, name, scene name, repeat days and a tick
	 * image that mirrors the wrapper's checked flag.
	 */
	public class AlarmListAdapter extends BaseAdapter {
		private AlarmRemoveFragment mAlarmFragment;
		private List<deleteAlarmModel> mAlarms;

		public AlarmListAdapter(AlarmRemoveFragment fragment, List<deleteAlarmModel> alarms) {
			super();
			mAlarmFragment = fragment;
			mAlarms = alarms;
		}

		/**
		 * Only swaps the list reference; the caller must call notifyDataSetChanged for the list to
		 * redraw.
		 */
		public void setAlarms(List<deleteAlarmModel> alarms) {
			this.mAlarms = alarms;
		}

		@Override
		public int getCount() {
			return (mAlarms != null) ? mAlarms.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mAlarms != null) ? mAlarms.get(position) : null; 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;

			// A new row layout and its holder are created only when no recycled view is passed in;
			// otherwise the holder stored in the tag is reused, which saves the findViewById
			// calls.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) mAlarmFragment.getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.alarm_list_removeitem, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.mtxtTime = (TextView) view.findViewById(R.id.alarm_remove_item_time);
				viewHolder.mtxtName = (TextView) view.findViewById(R.id.alarm_remove_item_name);
				viewHolder.mtxtSceneName = (TextView) view.findViewById(R.id.alarm_remove_item_scene);
				viewHolder.mImageView = (ImageView) view.findViewById(R.id.alarm_remove_item_view);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			final deleteAlarmModel model = (deleteAlarmModel) getItem(position);

			// Both parts are padded to two digits, so an hour of 7 and a minute of 5 show as "07 :
			// 05".
			viewHolder.mtxtTime.setText(String.format("%02d : %02d",
					model.getAlarmModel().timeHour, model.getAlarmModel().timeMinute));
			viewHolder.mtxtName.setText(model.getAlarmModel().name);

			// The row's sceneKey is looked up in the system device's scene-membership map; when no
			// scene matches, the scene text is cleared.
			SceneState scene = ((DeviceController) mfragment.getActivity()).getSystemDevice().getSceneMembership()
	                .get(model.getAlarmModel().sceneKey);

			if (scene != null)
				viewHolder.mtxtSceneName.setText(LanguageConversion
					    .getInstance().filterString(scene.getSceneName(),scene.getNameState()));
			else
				viewHolder.mtxtSceneName.setText("");

			// Repeating days: 0 = Sunday ... 6 = Saturday
			TextView txtDay1 = (TextView) view.findViewById(R.id.alarm_remove_item_sunday);
			// Days that are off are hidden with GONE, so the row shows only the days the alarm
			// repeats on.
			updateTextColor(txtDay1, model.getAlarmModel().getRepeatingDay(0));

			TextView txtDay2 = (TextView) view.findViewById(R.id.alarm_remove_item_monday);
			updateTextColor(txtDay2, model.getAlarmModel().getRepeatingDay(1));

			TextView txtDay3 = (TextView) view.findViewById(R.id.alarm_remove_item_tuesday);
			updateTextColor(txtDay3,model.getAlarmModel().getRepeatingDay(2));

			TextView txtDay4 = (TextView) view.findViewById(R.id.alarm_remove_item_wednesday);
			updateTextColor(txtDay4, model.getAlarmModel().getRepeatingDay(3));

			TextView txtDay5 = (TextView) view.findViewById(R.id.alarm_remove_item_thursday);
			updateTextColor(txtDay5, model.getAlarmModel().getRepeatingDay(4));

			TextView txtDay6 = (TextView) view.findViewById(R.id.alarm_remove_item_friday);
			updateTextColor(txtDay6, model.getAlarmModel().getRepeatingDay(5));

			TextView txtDay7 = (TextView) view.findViewById(R.id.alarm_remove_item_saturday);
			updateTextColor(txtDay7, model.getAlarmModel().getRepeatingDay(6));

			// mAlarms.get(position) is the same object as model, so this reads the flag that the
			// click handlers below change.
			updateImageView(viewHolder.mImageView, mAlarms.get(position).getAlarmRemoveState());
			
			viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Tapping the tick image flips the flag on this row's wrapper and redraws only
					// the tapped image, not the whole list.
					if (model.getAlarmRemoveState()) {
						model.setAlarmRemoveState(false);
						updateImageView((ImageView)view, mAlarms.get(position).getAlarmRemoveState());
					} else {
						model.setAlarmRemoveState(true);
						updateImageView((ImageView)view, mAlarms.get(position).getAlarmRemoveState());						
					}
				}
			});

			return view;
		}
		
		private void updateImageView(ImageView v, boolean state) {
			if (state) {
				v.setImageResource(R.drawable.alarm_select);
			} else {
				v.setImageResource(R.drawable.alarm_reselect);
			}
		}
		
		private void updateTextColor(TextView view, boolean isOn) {
			if (isOn) {
				// A recycled row may have hidden this day, so it is shown again. The background is
				// set to fully transparent (alpha 0), so only the text colour marks a day as on.
				view.setVisibility(View.VISIBLE);
				view.setTextColor(AlarmRemoveFragment.this.getResources().getColor(R.color.drawalarmweektext));
				view.setBackgroundColor(0x00000000);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		public class ViewHolder {
			public ImageView mImageView;
			public TextView mtxtTime;
			public TextView mtxtName;
			public TextView mtxtSceneName;
		}
	}
	
	/**
	 * A tap anywhere on the row does the same as a tap on its tick image: it flips the row's flag
	 * and swaps the icon of that row's image view.
	 */
	private AdapterView.OnItemClickListener mListViewItem = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			ImageView viewBox = (ImageView) view.findViewById(R.id.alarm_remove_item_view);

			if (mAlarms.get(position).getAlarmRemoveState()) {
				mAlarms.get(position).setAlarmRemoveState(false);
				viewBox.setImageResource(R.drawable.alarm_reselect);
			} else {
				mAlarms.get(position).setAlarmRemoveState(true);
				viewBox.setImageResource(R.drawable.alarm_select);			
			}
			
		}
	};

	/**
	 * Appends in the order getAllAlarm returns, so index i here matches index i in the
	 * controller's own list when confirmRemoveAlarm removes by position.
	 */
	public void downloadAlarmToLocal() {
		for (AlarmModel item : mAlarmController.getAllAlarm()) {
			mAlarms.add(new deleteAlarmModel(item));
		}	
	}
	
	public void confirmRemoveAlarm() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mfragment.getActivity());
		builder.setMessage(this.getResources().getString(R.string.details_alarm_delete_confirm))
				.setTitle(this.getResources().getString(R.string.details_matters_title))
				.setCancelable(true)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Walks from the last index down, so that removing an alarm by position in
						// the controller cannot shift the alarms still to be visited, which all
						// have lower indices.
						for (int i = mAlarms.size() - 1; i >= 0; i--) {
							if (mAlarms.get(i).getAlarmRemoveState()) {
								removeAlarm(i);	
							}		
						}
						
						// After deleting, the fragment goes back to the previous screen instead of
						// refreshing this list.
						getFragmentManager().popBackStack();	
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();

	}
	
	/**
	 * Removes one alarm by its position in the controller. AlarmManagerHelper.cancelAlarms runs
	 * before the removal and setAlarms runs after it, so these two calls wrap the change, and the
	 * adapter is told to redraw in between.
	 */
	private void removeAlarm(int index) {
		AlarmManagerHelper.cancelAlarms(mfragment.getActivity());

		mAlarmController.removeAlarm(index);

		mAdapter.setAlarms(mAlarms);
		mAdapter.notifyDataSetChanged();

		AlarmManagerHelper.setAlarms(mfragment.getActivity());
	}
	
	
	/**
	 * Pairs an AlarmModel with a removal flag that starts as false; the flag lives only in this
	 * fragment and is lost when mAlarms is cleared.
	 */
	public class deleteAlarmModel {
		private boolean mChecked = false;
		private AlarmModel mAlarm;
		
		public deleteAlarmModel(AlarmModel alarm) {
			this.mAlarm = alarm;
		}
		
		public AlarmModel getAlarmModel() {
			return mAlarm;

		}

		public void setAlarmModel(AlarmModel alarm) {
			this.mAlarm = alarm;
		}
		
		public boolean getAlarmRemoveState() {
			return mChecked;
		}

		public void setAlarmRemoveState(boolean state) {
			this.mChecked = state;
		}
	}
}
