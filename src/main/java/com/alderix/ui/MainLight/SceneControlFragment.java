/*
 * Shows the system device's scenes as a grid of icons with their names. Each onResume points the
 * adapter at the scene-membership map from DeviceController.getSystemDevice. Touching an icon
 * greys it out while pressed, and lifting the finger queues devices from the controller into
 * mSceneQueue. The activity must implement DeviceController, which onAttach checks.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderix.customsource.LineGridView;
import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class SceneControlFragment extends Fragment{
	private static final String TAG = "SceneControlFragment";
	private DeviceController mController;

	private HashMap<String, SceneState> mSceneMembers = new HashMap<String, SceneState>();
	private LineGridView mGridView;
	private ScenesAdapter resultsAdapter;
	private Fragment mFragment;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mFragment = this;
		// This needs the fragment to be attached already, since getActivity is used inside
		// onCreate.
		mFragment.getActivity().setTitle(R.string.scene_control);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scene_control, container,false);
		// The adapter starts out on the fragment's own empty map; onResume switches it to the
		// device's map.
		resultsAdapter = new ScenesAdapter(this.getActivity(), mSceneMembers);
		mGridView = (LineGridView) view.findViewById(R.id.scenegridView);
		mGridView.setAdapter(resultsAdapter);	
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing this map does not change what the grid shows, because addScenes below replaces
		// the adapter's reference with the device's map.
		this.mSceneMembers.clear();
		this.resultsAdapter.addScenes(this.mController.getSystemDevice().getSceneMembership());
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mController = (DeviceController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DeviceController callback interface.");
		}
	}
	
	/**
	 * Filled by the touch handler in the scene grid; the shown code only adds to this queue and
	 * never takes anything from it.
	 */
	Queue<Device> mSceneQueue = new LinkedList<Device>();
	
	private class ScenesAdapter extends BaseAdapter {
		 private LayoutInflater inflater=null;
		 private Activity activity;
	     private HashMap<String, SceneState> data;
	     private float mTouchX;
	     private float mTouchY;

		 public ScenesAdapter(Activity activity, HashMap<String, SceneState> scenes) {
		        this.activity = activity;
		        this.data = scenes;
		        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }
		 
		 /**
		  * Replaces the map reference and tells the grid to redraw.
		  */
		 public void addScenes(HashMap<String, SceneState> scenes) {
			 this.data = scenes;
			 notifyDataSetChanged();
		 }
		 
		 @Override
		 public int getCount(){
			 return data.size(); 
		 }
		 
		 /**
		  * Copies the values into a new list on every call, so the order of positions is the
		  * HashMap's iteration order, not an order by key or name.
		  */
		 public Object getItem(int position){
			 // the map is keyed by scene key, so look up by position among its values
			 return new ArrayList<SceneState>(data.values()).get(position);
		 }
		 
		 public long getItemId(int position){
			 return position;
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {

			 final FieldReferences references;
			 if (convertView==null) {  
	             // The row is inflated with a null parent, so the layout parameters set on the
	             // layout's root are not applied.
				 convertView=inflater.inflate(R.layout.scene_list_itam, null);
				 references = new FieldReferences();
				 references.imageView = (ImageView) convertView.findViewById(R.id.sceneType);
				 references.sceneName =  (TextView) convertView.findViewById(R.id.sceneName);
				 convertView.setTag(references);
				 
			 } else {
				 references = (FieldReferences)convertView.getTag();
			 }

			 final SceneState sceneInfo = (SceneState) getItem(position);
			 references.sceneName.setText(sceneInfo.getSceneName());
			 // The padding of 50 on each side is in raw pixels, not dp, so the icon's size on
			 // screen changes with screen density.
			 references.imageView.setPadding(50, 50, 50, 50);
			 int image = BasicSceneModule.getModuleImage(sceneInfo.getSceneType());
			 references.imageView.setImageResource(image);
			 references.imageView.setOnTouchListener(new View.OnTouchListener() {
				 
				 public boolean onTouch(View v, MotionEvent event) {
					 float x = event.getX();
					 float y = event.getY();
					 final int action = event.getAction();
					 // Masking with ACTION_MASK removes the pointer index bits, so multi-touch
					 // variants of these actions still match the cases below.
					 switch (action & MotionEvent.ACTION_MASK) {
	                 case MotionEvent.ACTION_DOWN:
	                	 references.imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
	                	 mTouchX = x;
	                	 mTouchY = y;
	                     break;
	                 case MotionEvent.ACTION_MOVE:
	                	 // The grey tint is removed once the finger moves more than 10 pixels on
	                	 // either axis from where it went down; for example, a move from x 100 to
	                	 // x 111 clears it.
	                	 if ((Math.abs(mTouchX - x) > 10) || (Math.abs(mTouchY - y) > 10)) {
	                		 references.imageView.clearColorFilter();
	                	 }
	                     break;
	                 case MotionEvent.ACTION_CANCEL:
	                	 references.imageView.clearColorFilter();
	                     break;
	                 case MotionEvent.ACTION_UP:
	                	 references.imageView.clearColorFilter();
	    			     for (Device dev : mController.getDevices()) {
	    			    	// Devices whose id equals 0x00020000 are left out; every other device
	    			    	// is added twice in a row.
	    			    	if (dev.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
	    			    		mSceneQueue.add(dev);
	    			    		mSceneQueue.add(dev);
	     		    		}    		    		
	     		    	}

	                     break;
	               }
					// Returning true consumes every touch on the icon, so the touch is not passed
					// on to other handlers.
					return true;
				 }
			 });
			 return convertView;
		 }
			 
		private class FieldReferences {
		 	 ImageView imageView;	     
		     TextView sceneName;
		 }
	}

}
