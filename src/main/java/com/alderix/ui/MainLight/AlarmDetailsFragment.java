/*
 * Lets the user create a new alarm or edit an existing one by choosing a time, a name, weekdays
 * and a scene, then writes the result into the host activity's alarm list. onCreateView reads the
 * optional "id" argument: -1 means a new AlarmModel, and any other value is an index into the list
 * returned by AlarmController. Weekday choices live in mWeek and the chosen scene in msceneKey
 * until the save menu item runs. On save, updateModelFromLayout copies the widgets into
 * alarmDetails, isDataCompleteness checks it, and then every alarm is cancelled and scheduled
 * again around the list change. The host activity must implement both AlarmController and
 * DeviceController, because it is cast to each.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alderix.alarm.AlarmController;
import com.alderix.alarm.AlarmManagerHelper;
import com.alderix.alarm.AlarmModel;
import com.alderix.customsource.CustomSwitch;
import com.alderix.device.DeviceController;
import com.alderix.dialogAlarm.SceneListDialog;
import com.alderix.dialogAlarm.WeekListDialog;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AlarmDetailsFragment extends BaseContainerFragment  {

	
	
	private static final String TAG = "AlarmDetailsFragment";

	private TextView txtSceneSelection;
	
	/**
	 * Localized day labels in fixed Sunday-to-Saturday order; mWeek is a HashMap with no order, so
	 * week text is built by walking this list.
	 */
	private ArrayList<String>  weekBuf;
	
	/**
	 * Scene key picked in the dialog or loaded from the alarm being edited; it reaches the model
	 * only in updateModelFromLayout, and while it is null saving is refused.
	 */
	private String  msceneKey;
	
 	private TextView txtWeekSelection;
	
	private AlarmController mAlarmController; 
	/**
	 * Set to this in onCreateView so the anonymous listeners can reach the fragment and its
	 * activity.
	 */
	private BaseContainerFragment mfragment;
	/**
	 * List position doubles as alarm id: a new alarm is appended with id equal to the old size.
	 */
	private ArrayList<AlarmModel> mAlarms;

	private AlarmModel alarmDetails;
	/**
	 * -1 selects create mode; any other value is an index into mAlarms taken from the "id"
	 * argument.
	 */
	private int id=-1;
	
	private EditText    edtName;
	private TimePicker  timePicker;
	
	private CustomSwitch  chkWeekly;
	
	/**
	 * Maps each localized day label to its selection state; filled by initWeekDay and handed
	 * directly to WeekListDialog, which reads and returns the same labels.
	 */
	private HashMap<String,WeekOfDay>  mWeek;
	
	/**
	 * One weekday label paired with whether the alarm repeats on that day.
	 */
	public static final class WeekOfDay{

		private boolean checked=false;
		private String mDay=null;

		public WeekOfDay(){}
		public WeekOfDay(String day,boolean checked) {
			this.mDay=day;
			this.checked=checked;
		}


		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		public String getSelectorDay() {
			return mDay;
		}
		
	}

	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm_details, container, false); 
		mfragment=this;
		// The cast throws ClassCastException if the host activity does not implement
		// AlarmController.
		mAlarmController = (AlarmController)mfragment.getActivity();
		mAlarms = mAlarmController.getAllAlarm();
		timePicker = (TimePicker)view.findViewById(R.id.alarm_details_time_picker);
		edtName = (EditText)view.findViewById(R.id.alarm_details_name);
		chkWeekly = (CustomSwitch)view.findViewById(R.id.alarm_details_repeat_weekly);
		txtWeekSelection= (TextView)view.findViewById(R.id.alarm_label_week_selection);
		txtSceneSelection=(TextView)view.findViewById(R.id.alarm_label_scene_selection);
		// The switch is hidden, but its checked state is still copied into repeatWeekly on save.
		hideRepeatWeekly();
		Bundle bundle = this.getArguments();
		// Arguments are optional; with none, id stays -1 and a new alarm is created.
		if (bundle != null) {
			id = bundle.getInt("id");   
			Log.d(TAG, "Fragment.startAlarmDetailsActivity:" + id);
		}
		
		// Must run before the mWeek lookups below, which would otherwise fail on a null map; every
		// day starts unchecked.
		initWeekDay();
		
		if (id==-1 ){
			mfragment.getActivity().getActionBar().setTitle(R.string.create_new_alarm);
			alarmDetails = new AlarmModel();	
			chkWeekly.setChecked(alarmDetails.repeatWeekly);
			// Day index is the Calendar constant minus one, so Sunday (1) maps to 0 and Saturday
			// (7) maps to 6, matching setRepeatingDay in updateModelFromLayout.
			mWeek.get(mfragment.getActivity().getString(R.string.details_sunday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.SUNDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_monday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.MONDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_tuesday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.TUESDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_wednesday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.WEDNESDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_thursday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.THURSDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_friday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.FRIDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_saturday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.SATURDAY - 1));
			
		
		}else{
			mfragment.getActivity().getActionBar().setTitle(R.string.edit);
			// alarmDetails refers to the list element itself, and setting its id makes the save
			// path take the update branch instead of appending.
			alarmDetails = mAlarms.get(id);
			alarmDetails.id=id;
			timePicker.setCurrentMinute(alarmDetails.timeMinute);
			timePicker.setCurrentHour(alarmDetails.timeHour);
			edtName.setText(alarmDetails.name);
			
			chkWeekly.setChecked(alarmDetails.repeatWeekly);
			
			
			mWeek.get(mfragment.getActivity().getString(R.string.details_sunday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.SUNDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_monday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.MONDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_tuesday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.TUESDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_wednesday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.WEDNESDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_thursday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.THURSDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_friday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.FRIDAY - 1));
			mWeek.get(mfragment.getActivity().getString(R.string.details_saturday)).
			setChecked(alarmDetails.getRepeatingDay(Calendar.SATURDAY - 1));
			
			String scene;
			
			// The scene is looked up by key in the device's scene membership; a key that is absent
			// yields null, and the literal text "Null" is shown instead.
			SceneState   mAlarmScene=((DeviceController)mfragment.getActivity()).getSystemDevice()
					.getSceneMembership().get(alarmDetails.sceneKey);
			if (mAlarmScene!=null){
				scene=mAlarmScene.getSceneName();	
				
			}else{
				scene="Null";
			}
			
			msceneKey=alarmDetails.sceneKey;
			
			if (mAlarmScene!=null){
				txtSceneSelection.setText(LanguageConversion.getInstance().filterString(scene, mAlarmScene.getNameState()));
			}else{
				txtSceneSelection.setText(scene);
			}
			
			// updateWeekText returns null when no day is checked, and then the default weekly
			// label is shown.
			String week=updateWeekText();
			
			if (week==null){
				txtWeekSelection.setText(mfragment.getActivity().getString(R.string.details_alarm_weekly_default));	
			}else{
				txtWeekSelection.setText(week);
			}
			
			
		}

		LinearLayout weekSelectorContainer = (LinearLayout)view.findViewById(R.id.alarm_week_container);
		weekSelectorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
      			// The dialog works on the live mWeek map; the returned days are copied back by
      			// label, and a null result leaves every selection as it was.
      			WeekListDialog weekDialog =new WeekListDialog(mfragment,
    					mWeek, new WeekListDialog.OnSelectedItemListener() {	
    						@Override
    						public void onItemSelected(ArrayList<WeekOfDay> week) {
    							
    							if (week!=null){

    								for(WeekOfDay day : week){
    									mWeek.get(day.getSelectorDay()).setChecked(day.isChecked());
    								}
    								
    								String weekText=updateWeekText();	
    								if (weekText==null){
    									txtWeekSelection.setText(mfragment.getActivity().getString(R.string.details_alarm_weekly_default));	
    								}else{
    									txtWeekSelection.setText(weekText);
    								}
      							}
    							
    						}
    					});
    			
    			weekDialog.show();
			}
		});
		
		LinearLayout  sceneSelectorContainer=(LinearLayout)view.findViewById(R.id.alarm_scene_container);
		sceneSelectorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
    			  // A null key leaves the current scene unchanged; a non-null key is expected to
    			  // exist in the scene membership, because getSceneName is called without a null
    			  // check.
    			  SceneListDialog  sceneDialog=new SceneListDialog(mfragment,new SceneListDialog.OnSelectedItemListener() {
					@Override
					public void onItemSelected(String key) {
						if (key!=null){
							SceneState   mAlarmScene=((DeviceController)mfragment.getActivity())
									.getSystemDevice().getSceneMembership().get(key);
							String scene=mAlarmScene.getSceneName();
							
							msceneKey=key;
							
							txtSceneSelection.setText(LanguageConversion.getInstance().filterString(scene, mAlarmScene.getNameState()));
							
						}
						
					}

 				});
    			  
    		  sceneDialog.show();		  
			}
		});
		
		return view;
	}
	
	
	/**
	 * Rebuilds weekBuf and mWeek from the localized strings, so both always hold the same seven
	 * labels.
	 */
	private   void initWeekDay(){
		
		weekBuf=new ArrayList<String>();
		
		weekBuf.add(mfragment.getActivity().getString(R.string.details_sunday));
		weekBuf.add(mfragment.getActivity().getString(R.string.details_monday));
		weekBuf.add(mfragment.getActivity().getString(R.string.details_tuesday));
		weekBuf.add(mfragment.getActivity().getString(R.string.details_wednesday));
		weekBuf.add(mfragment.getActivity().getString(R.string.details_thursday));
		weekBuf.add(mfragment.getActivity().getString(R.string.details_friday));
		weekBuf.add(mfragment.getActivity().getString(R.string.details_saturday));
		
		mWeek=new HashMap<String,WeekOfDay>();
		
		for (String  day:weekBuf){
			mWeek.put(day, new WeekOfDay(day,false));
		}
 	}
	

	
	@Override
	public void onResume()
	{
		super.onResume();
		// Shows the up arrow and the options menu while visible; onStop undoes both in reverse
		// order.
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		setHasOptionsMenu(false);
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops menu items added by other fragments, so only the alarm-details
		// actions are shown.
		menu.clear();
		inflater.inflate(R.menu.alarm_details, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				getFragmentManager().popBackStack();
				break;
			}
			case R.id.action_save_alarm_details: {
				// The model is refreshed before validation so that the check sees the latest scene
				// key; if validation fails, the alarm list and the scheduled alarms are left
				// untouched.
				updateModelFromLayout();
				if(isDataCompleteness()==false){
					return super.onOptionsItemSelected(item);
				}
				// All alarms are cancelled before the list changes and set again afterwards, so
				// the schedule is rebuilt from the updated list.
				AlarmManagerHelper.cancelAlarms(getActivity());
				// A new alarm gets the next index; with 3 existing alarms it receives id 3 and
				// lands at position 3.
				if (alarmDetails.id < 0) {
					alarmDetails.id=mAlarms.size();
					mAlarms.add(alarmDetails);
				} else {
					mAlarms.get(alarmDetails.id).updateAlarm(alarmDetails);
				}
				AlarmManagerHelper.setAlarms(getActivity());
				getActivity().setResult(Activity.RESULT_OK);
				getFragmentManager().popBackStack();
				// The confirmation dialog is built on the activity, so it appears over the screen
				// that is revealed after the pop.
				showNoteMessage(getResources().getString(R.string.details_matters_message));
				
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * The only rule enforced is that a scene has been chosen; a blank name or an empty set of
	 * weekdays still passes.
	 */
	private  boolean isDataCompleteness(){
		
		boolean  isOk=true;
		
		if (alarmDetails.sceneKey==null){
			
			Log.e(TAG, "key:" + alarmDetails.sceneKey);	
			
			isOk=false;
			
			showNoteMessage(getResources().getString(R.string.details_matters_message_data));
				
		}
		
		return isOk;
	}
	
	private void showNoteMessage(String message){

		  // Used for both the validation warning and the save confirmation; the OK handler is
		  // empty, so the button only dismisses the dialog.
		  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		  builder.setTitle(R.string.details_matters_title).setMessage(message)
		         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {		        	   
		           }
		         });
		         
		  builder.show();
	}
 	 
	private void hideRepeatWeekly() {
		chkWeekly.setVisibility(View.GONE);
	}
	
	/**
	 * Joins checked days in Sunday-first order using the names from changeWeekName. For example,
	 * if Monday and Friday are checked, the result is Monday's name, then a comma, then Friday's
	 * name. If no day is checked, the result is null rather than an empty string.
	 */
	private String updateWeekText(){
		
		String week=null;
		for (String key:weekBuf){
			if(mWeek.get(key).isChecked()){
				if (week==null){
					week="";	
				}else{
					week+=",";
				}
				week+=changeWeekName(mWeek.get(key).getSelectorDay());
			}
		}
		
		return  week;
	}
	
	/**
	 * Maps a details_* label to the matching plain day string resource; a label that matches none
	 * of them is returned unchanged.
	 */
	private String  changeWeekName(String day){
		
	if (day.equals(mfragment.getActivity().getString(R.string.details_sunday))){
		day=mfragment.getActivity().getString(R.string.sunday);
	}else if(day.equals(mfragment.getActivity().getString(R.string.details_monday))){
		day=mfragment.getActivity().getString(R.string.monday);
	}else if(day.equals(mfragment.getActivity().getString(R.string.details_tuesday))){
		day=mfragment.getActivity().getString(R.string.tuesday);
	}else if(day.equals(mfragment.getActivity().getString(R.string.details_wednesday))){
		day=mfragment.getActivity().getString(R.string.wednesday);
	}else if(day.equals(mfragment.getActivity().getString(R.string.details_thursday))){
		day=mfragment.getActivity().getString(R.string.thursday);
	}else if(day.equals(mfragment.getActivity().getString(R.string.details_friday))){
		day=mfragment.getActivity().getString(R.string.friday);
	}else if(day.equals(mfragment.getActivity().getString(R.string.details_saturday))){
		day=mfragment.getActivity().getString(R.string.saturday);
	}
	
	return  day;	
	}


	/**
	 * Writes every editable field into alarmDetails, using the same Calendar-minus-one day indexes
	 * used when loading.
	 */
	private void updateModelFromLayout() {
		alarmDetails.timeMinute = timePicker.getCurrentMinute();
		alarmDetails.timeHour = timePicker.getCurrentHour();
		alarmDetails.name = edtName.getText().toString();
		alarmDetails.repeatWeekly = chkWeekly.isChecked();
		alarmDetails.sceneKey=msceneKey;
		alarmDetails.setRepeatingDay(Calendar.SUNDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_sunday)).isChecked());
		alarmDetails.setRepeatingDay(Calendar.MONDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_monday)).isChecked());
		alarmDetails.setRepeatingDay(Calendar.TUESDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_tuesday)).isChecked());
		alarmDetails.setRepeatingDay(Calendar.WEDNESDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_wednesday)).isChecked());
		alarmDetails.setRepeatingDay(Calendar.THURSDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_thursday)).isChecked());
		alarmDetails.setRepeatingDay(Calendar.FRIDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_friday)).isChecked());
		alarmDetails.setRepeatingDay(Calendar.SATURDAY - 1, mWeek.get(mfragment.getActivity().getString(R.string.details_saturday)).isChecked());
		// Every saved alarm is switched on, even if it was disabled before being edited.
		alarmDetails.isEnabled = true;
	}

}
