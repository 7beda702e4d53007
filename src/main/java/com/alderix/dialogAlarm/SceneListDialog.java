/*
 * Shows the scenes of the controller's system device as a sorted single-choice list inside an
 * alert dialog, and on OK reports the chosen scene's key to the listener. The constructor fills
 * mList once through init and then hands that same list to the adapter, so tapping a row changes
 * the data the adapter draws. The chosen row is tracked in mCheckItem, which the adapter compares
 * against each row to set its radio button.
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

import com.alderix.device.DeviceController;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SceneListDialog extends AlertDialog{

	private ArrayList<AlarmItem> mList = new ArrayList<AlarmItem>();
	/**
	 * Null until a row is tapped; the radio buttons are drawn from this field, not from each
	 * item's checked flag.
	 */
	private AlarmItem mCheckItem = null;
	private final OnSelectedItemListener onSelectedItemListener;
	private scenesListAdapter resultsAdapter;
	private DeviceController mController;

	private Fragment mfragment;

	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case BUTTON_POSITIVE:
				// Done button is pressed
				if (mCheckItem != null) {
					onSelectedItemListener.onItemSelected(mCheckItem.getSelectorScene().getSceneKey());
				}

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
	 * The fragment's activity must implement DeviceController, or the cast below throws
	 * ClassCastException. The click listener field is already set when setButton runs, because
	 * field initializers run before the constructor body.
	 */
	public SceneListDialog(Fragment fragment, OnSelectedItemListener onSelectedItemListener) {
		super(fragment.getActivity());
		mfragment = fragment;
		this.onSelectedItemListener = onSelectedItemListener;
		mController = (DeviceController)fragment.getActivity();
		setTitle("SceneList");

		RelativeLayout relativeLayout = new RelativeLayout(mfragment.getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		setButton(AlertDialog.BUTTON_POSITIVE, fragment.getActivity().getString(android.R.string.ok), onClickListener);
		setButton(AlertDialog.BUTTON_NEGATIVE, fragment.getActivity().getString(android.R.string.cancel), onClickListener);

		init();

		final ListView listview = new ListView(fragment.getActivity());

		resultsAdapter = new scenesListAdapter(mList);
		listview.setAdapter(resultsAdapter);

		relativeLayout.addView(listview, params);
		setView(relativeLayout);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Earlier items keep their checked flag; only mCheckItem decides which radio shows
				// as selected after the redraw.
				mList.get(position).setChecked(true);
				mCheckItem = mList.get(position);
				resultsAdapter.notifyDataSetChanged();
			}

		});
	}

	/**
	 * Creates one unchecked item per scene in the system device's scene membership, then sorts
	 * them.
	 */
	private void init(){
		for (String sceneKey : mController.getSystemDevice().getSceneMembership().keySet()) {

			mList.add(new AlarmItem(mController.getSystemDevice().getSceneMembership().get(sceneKey),false));
		}
		sortDeviceItems();
	}
	
	public final class AlarmItem {
		private boolean checked = false;
		private SceneState mScene = null;
		public AlarmItem(){
		}
		public AlarmItem(SceneState s, boolean flag) {
			this.mScene = s;
			this.checked = flag;
		}
		public boolean isChecked() {
			return checked;
		}
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		public SceneState getSelectorScene() {
			return mScene;
		}
	}
	  /**
	   * Each key must be the text sceneId followed by a decimal integer, or the parse throws
	   * NumberFormatException. The power-off scene sorts before everything, then power-on, then
	   * the dynamic scene, then the rest in ascending number. For sceneId7 against sceneId3 the
	   * last branch returns 7 - 3 = 4, so sceneId3 comes first.
	   */
	  private void sortDeviceItems() {
	        Collections.sort(mList, new Comparator<AlarmItem>() {
	            @Override
	            public int compare(AlarmItem lhs, AlarmItem rhs) {
	            	
	            	// Strips the sceneId prefix, so sceneId12 leaves 12.
	            	String mlskey = lhs.getSelectorScene().getSceneKey().substring("sceneId".length(), lhs.getSelectorScene().getSceneKey().length());
	            	String mrskey = rhs.getSelectorScene().getSceneKey().substring("sceneId".length(), rhs.getSelectorScene().getSceneKey().length());
	
	                // Scene ids 101, 102 and 100 come first in that order, the rest by number
	                if (Integer.parseInt(mlskey) == BasicSceneModule.POWEROFF_SCENEKEY)
	                    return -1;
	                else if (Integer.parseInt(mrskey) == BasicSceneModule.POWEROFF_SCENEKEY)
	                    return 1;
	                else if (Integer.parseInt(mlskey) == BasicSceneModule.POWERON_SCENEKEY)
	                    return -1;
	                else if (Integer.parseInt(mrskey) == BasicSceneModule.POWERON_SCENEKEY)
	                    return 1;
	                else if (Integer.parseInt(mlskey) == BasicSceneModule.DYNAMIC_SCENEKEY)
	                    return -1;
	                else if (Integer.parseInt(mrskey) == BasicSceneModule.DYNAMIC_SCENEKEY)
	                    return 1;
	                else
	                    return Integer.parseInt(mlskey) - Integer.parseInt(mrskey);
	            }
	        });
	    }

	public interface OnSelectedItemListener {
		public void onItemSelected(String message);
	}

	/**
	 * Draws rows from the dialog's own mList, shared by reference.
	 */
	public class scenesListAdapter extends BaseAdapter {
		ArrayList<AlarmItem> mScenes;
		private LayoutInflater inflater = null;

		public scenesListAdapter(ArrayList<AlarmItem> mScenes) {
			this.mScenes = mScenes;
			inflater = (LayoutInflater) mfragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mScenes.size();
		}
		@Override
		public Object getItem(int position) {
			return mScenes.get(position);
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
				fields.sceneName = (TextView)view.findViewById(R.id.alarmSceneName);

				view.setTag(fields);
			} else {
				fields = (FieldReferences) view.getTag();
			}
			// The shown name goes through LanguageConversion together with the scene's name state.
			fields.sceneName.setText(LanguageConversion.getInstance().filterString(mScenes.get(position).getSelectorScene().getSceneName(), mScenes.get(position).getSelectorScene().getNameState()));
			// Before any choice the radio is left untouched; after one, each row's radio is set by
			// comparing its scene key with the chosen item's using ==.
			if(mCheckItem != null){
				fields.sceneRadio.setChecked((mCheckItem.getSelectorScene().getSceneKey() == mScenes.get(position).getSelectorScene().getSceneKey())? true: false);
			}
			// The row layout is shared with the week list, so the checkbox is hidden here.
			fields.weekCheckBox.setVisibility(View.GONE);

			return view;
		}
		private class FieldReferences {
			RadioButton sceneRadio;
			CheckBox weekCheckBox;
			TextView sceneName;
		}
	}
}
