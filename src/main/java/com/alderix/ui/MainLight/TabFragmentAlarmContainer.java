/*
 * Shows the alarm list for the alarm tab and routes the add, remove, toggle, edit and delete
 * actions made on it. The hosting activity must implement both DeviceController and
 * AlarmController: onAttach and onCreateView cast it to each, and the list comes from
 * AlarmController.getAllAlarm. The fragment and its inner AlarmListAdapter hold the same ArrayList
 * of AlarmModel objects. Flag changes and removals made by setAlarmEnabled and deleteAlarm are
 * therefore seen by the adapter on its next draw. Adding, editing and bulk removal hide this
 * fragment and stack AlarmDetailsFragment or AlarmRemoveFragment over it in the realtabcontent
 * container.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class TabFragmentAlarmContainer extends BaseContainerFragment {
	private static final String TAG = "TabFragmentAlarmContainer";
	private BaseContainerFragment mfragment;
	private DeviceController mController;
	/**
	 * This is the same list object the adapter holds; reload replaces it, while setAlarmEnabled
	 * and deleteAlarm change it in place.
	 */
	private ArrayList<AlarmModel> mAlarms;
	private AlarmListAdapter mAdapter;
	private AlarmController mAlarmController;
	private ListView mListView;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is the only check that the activity implements DeviceController; a failure
			// is rethrown with a message naming the activity.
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
		View mView = inflater.inflate(R.layout.fragment_alarm_list, container, false);
		
		mfragment = this;
		mfragment.getActivity().getActionBar().setTitle(getResources().getString(R.string.alarm));
		// Makes the tab host visible whenever this view is built; the row click handler hides it
		// before opening the details screen.
		mController.showTabHost();
		
		// The same activity is cast a second time, to AlarmController, and a ClassCastException
		// here is not caught.
		mAlarmController = (AlarmController)mfragment.getActivity();
		
		mAlarms = mAlarmController.getAllAlarm();

		// Initialize listView & Adapter
		mAdapter = new AlarmListAdapter((TabFragmentAlarmContainer)mfragment, mAlarms);
		mListView = (ListView)mView.findViewById(R.id.alarmlist);
		mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
		
		Log.d(TAG, "onCreateView");
		return mView;
	}
		
	@Override
	public void onResume() {
		super.onResume();
	    // The options menu is switched on in onResume and off in onStop, so the add and remove
	    // items exist only while this fragment is resumed.
	    setHasOptionsMenu(true);
 	}
	
	@Override
	public void onStop() {
		super.onStop();
	    setHasOptionsMenu(false);
		Log.d(TAG, "onStop");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other fragments added, so only add and remove are shown.
        menu.clear();
        menu.add(0, R.id.action_add_new_alarm, 0, R.string.add)
        .setIcon(R.drawable.function_added)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
        menu.add(0, R.id.action_remove_alarm, 0, R.string.remove)
        .setIcon(R.drawable.function_delete)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
  	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove_alarm:
            	enterAlarmRemoveFragment();
            	break;
            case R.id.action_add_new_alarm:
            	// -1 marks a new alarm; row clicks pass the list position instead.
            	startAlarmDetailsFragment(-1);
            	break;
	    }	
        Log.d(TAG, "onOptionsItemSelected");	
        // Returns true for any item, so every selection is treated as handled here.
        return true;
	}
	
	
	@Override
	public void reload(){
		// Fetches the list again and builds a fresh adapter instead of notifying the old one, so
		// mAlarms and the adapter point to the same new list.
		mAlarms = mAlarmController.getAllAlarm();
		mAdapter = new AlarmListAdapter((TabFragmentAlarmContainer)mfragment, mAlarms);
		mListView.setAdapter(mAdapter);
    };	
	
	public void setAlarmEnabled(int alarmIndex, boolean enabled) {
		// All scheduled alarms are cancelled before the flag changes and set again afterwards, so
		// the change happens between a full cancel and a full setAlarms. alarmIndex is a position
		// in mAlarms; a value out of range throws IndexOutOfBoundsException.
		AlarmManagerHelper.cancelAlarms(mfragment.getActivity());
		mAlarms.get(alarmIndex).isEnabled = enabled;
		AlarmManagerHelper.setAlarms(mfragment.getActivity());
		
	}	
	public void startAlarmDetailsFragment(int id) {
		Log.d(TAG, "startAlarmDetailsFragment:"+mAlarmController.getAllAlarm().size());
		// The id goes into the arguments under "id": -1 from the add menu item, or the row
		// position from a row click.
		BaseContainerFragment mDetailsfragment = new AlarmDetailsFragment();
        if (mDetailsfragment != null) {
    		Bundle bundle = new Bundle();
    		bundle.putInt("id", id);
    		mDetailsfragment.setArguments(bundle);

    		FragmentTransaction ft = getFragmentManager().beginTransaction();
			// The back-stack entry lets Back undo both the hide and the add, which brings the list
			// back.
			ft.addToBackStack("scheduling");
 
    		ft.hide(mfragment);
    		ft.add(R.id.realtabcontent, mDetailsfragment, "schedule details");
    		ft.commit();
        }
    }
	
    public void enterAlarmRemoveFragment() {
    	BaseContainerFragment mRemovefragment = new AlarmRemoveFragment();
        if (mRemovefragment != null) {
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.addToBackStack("scheduling");
			
    		ft.hide(mfragment);
    		ft.add(R.id.realtabcontent, mRemovefragment, "schedule remove");
    		ft.commit();
        }
    }
	
	public void deleteAlarm(int alarmIndex) {
		// Copied into a final local so that the anonymous dialog listener can read it.
		final int alarmIndex2 = alarmIndex;
		
		new AlertDialog.Builder(mfragment.getActivity())
			.setMessage("Please confirm")
			.setTitle("Delete set?")
			.setCancelable(true)
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The removal happens only on Ok; Cancel or dismissing the dialog does
					// nothing. Alarms are cancelled before the list shrinks and set again
					// afterwards, and the adapter is pointed at the list and refreshed in between.
					AlarmManagerHelper.cancelAlarms(mfragment.getActivity());
					
					mAlarms.remove(alarmIndex2);
					mAdapter.setAlarms(mAlarms);
					mAdapter.notifyDataSetChanged();
					
					AlarmManagerHelper.setAlarms(mfragment.getActivity());
				}
			}).show();
		
	}
	
	/**
	 * Binds each AlarmModel to an alarm_list_item row and forwards clicks back to the owning
	 * fragment; its list is the fragment's mAlarms.
	 */
	public class AlarmListAdapter extends BaseAdapter {
		private List<AlarmModel> mAlarms;
		private TabFragmentAlarmContainer mAlarmFragment;
		
		public AlarmListAdapter(TabFragmentAlarmContainer fragment, List<AlarmModel> alarms) {
			this.mAlarmFragment = fragment;
			this.mAlarms = alarms;
		}
		
		public void setAlarms(List<AlarmModel> alarms) {
			mAlarms = alarms;
		}
		
		@Override
		public int getCount() {
			// A null list counts as empty and gives zero rows.
			return mAlarms == null ? 0 : mAlarms.size();
		}

		@Override
		public Object getItem(int position) {
			return mAlarms == null ? null : mAlarms.get(position);
		}

		@Override
        public long getItemId(int position) {
                // Ids are plain positions, so they shift after a deletion.
                return position;
        }

		/**
		 * A set repeat day is shown in the week-text colour on a transparent background; an unset
		 * day is hidden with GONE.
		 */
		private void updateTextColor(TextView view, boolean flag){
        	if(flag){
        		view.setVisibility(View.VISIBLE);
        		view.setTextColor(getResources().getColor(R.color.drawalarmweektext));
        		view.setBackgroundColor(0x00000000);
        	}else{
        		view.setVisibility(View.GONE);
        	}			
		}
		
		/**
		 * Enabled alarms get the alarm drawable and disabled ones get alarm_ov.
		 */
		private void updateImageViewDrawable (ImageView view, boolean flag){
			if(flag){
				view.setImageDrawable(getResources().getDrawable(R.drawable.alarm));
			}else{
				view.setImageDrawable(getResources().getDrawable(R.drawable.alarm_ov));
			}
		}
		
		public class ViewHolder {
			//Alarm Name 
            public TextView mtxtName;
            //time display
            public TextView mtxtTime;
            //scene name display
            public TextView mtxtSceneName;
            //alarm enable
            public ImageView mImageView;
		} 
		
		//在此编写自己定义的列表项	
		@Override	
		public View getView(final int position, View convertView, ViewGroup parent) { 
			// Reuses convertView when one is given and fetches its ViewHolder from the tag;
			// otherwise a new row is inflated and its holder is stored as the tag. The seven
			// weekday labels are looked up on every call rather than held in the holder.
			final  ViewHolder viewHolder;
			final AlarmModel model;
			
			if (convertView == null) {
				convertView = ((LayoutInflater)mAlarmFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alarm_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.mtxtTime = (TextView)convertView.findViewById(R.id.alarm_item_time); 	
				viewHolder.mtxtName = (TextView)convertView.findViewById(R.id.alarm_item_name);
				viewHolder.mtxtSceneName = (TextView)convertView.findViewById(R.id.alarm_item_scene);
				viewHolder.mImageView = (ImageView)convertView.findViewById(R.id.alarm_item_view);
            	convertView.setTag(viewHolder);
			}else {
            	viewHolder = (ViewHolder) convertView.getTag();
            }

			
			model = (AlarmModel) getItem(position); 
		    
			// Hour and minute are zero-padded: 7 and 5 give "07 : 05".
			viewHolder.mtxtTime.setText(String.format("%02d : %02d", model.timeHour, model.timeMinute));
            viewHolder.mtxtName.setText(model.name);
			// The scene name comes from the system device's scene membership, keyed by
			// model.sceneKey; when the key is absent, the scene text view is cleared.
			SceneState scene = ((DeviceController)(mfragment.getActivity())).getSystemDevice().getSceneMembership().get(model.sceneKey);
			if(scene != null){
	        	viewHolder.mtxtSceneName.setText(LanguageConversion.getInstance(
	            		).filterString(scene.getSceneName(), scene.getNameState()));
			}else{
				viewHolder.mtxtSceneName.setText("");
			}

			// Repeating days, index 0 (Sunday) to 6 (Saturday)
			TextView textView = (TextView)convertView.findViewById(R.id.alarm_item_sunday);
			updateTextColor(textView, model.getRepeatingDay(0));
			
			textView = (TextView)convertView.findViewById(R.id.alarm_item_monday);
			updateTextColor(textView, model.getRepeatingDay(1));
			
			textView = (TextView)convertView.findViewById(R.id.alarm_item_tuesday);
			updateTextColor(textView, model.getRepeatingDay(2));
			
			textView = (TextView)convertView.findViewById(R.id.alarm_item_wednesday);
			updateTextColor(textView, model.getRepeatingDay(3));
			
			textView = (TextView)convertView.findViewById(R.id.alarm_item_thursday);
			updateTextColor(textView, model.getRepeatingDay(4));
			
			textView = (TextView)convertView.findViewById(R.id.alarm_item_friday);
			updateTextColor(textView, model.getRepeatingDay(5));
			
			textView = (TextView)convertView.findViewById(R.id.alarm_item_saturday);
			updateTextColor(textView, model.getRepeatingDay(6));

			// The icon state is read from the list at this position, which holds the same object
			// as model.
			updateImageViewDrawable(viewHolder.mImageView, mAlarms.get(position).isEnabled);
			
			viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the enabled flag of the model captured at bind time, flips it through
					// the fragment, then redraws the icon from the list.
					if(model.isEnabled){
						mAlarmFragment.setAlarmEnabled(position, false);
						updateImageViewDrawable((ImageView)v, mAlarms.get(position).isEnabled);
					}else{
						mAlarmFragment.setAlarmEnabled(position, true);
						updateImageViewDrawable((ImageView)v, mAlarms.get(position).isEnabled);
					}					
				}
			});
			
	        convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Opens the details screen for this row's position and hides the tab host.
					mAlarmFragment.startAlarmDetailsFragment(position);
		            ((DeviceController)(mfragment.getActivity())).hideTabHost();
				}
	        });
	        
	        convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returns true so the long press is consumed and no click follows; the
					// fragment asks for confirmation before it deletes.
					mAlarmFragment.deleteAlarm(position);	
					return true;
				}
			});
			
			return convertView; 	
		} 	
	}
}
