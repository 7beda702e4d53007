/*
 * Lets the user pick which scenes to remove or which devices and groups belong to one scene,
 * depending on the type tag passed in the arguments. onCreateView reads that tag, and for edits
 * also a scene key, then fills mList with CheckedSceneListItem entries, sorts them and splits them
 * into pages of twelve GridFragmentMinor shown in a ViewPager with an indicator. Grid pages report
 * taps back through ItemListener.onItemSelected, and the select-all buttons do the same for every
 * entry, both by flipping the checked flag in mList. The action-bar button then either pushes each
 * entry's state to the DeviceController or, after a confirmation dialog, removes the checked
 * scenes from every device and group, and finally pops the back stack.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.group.ItemListener;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.pagerView.GridFragmentMinor;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.pagerView.PagerIndicator;
import com.alderix.scene.CheckedSceneListItem;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;
import com.calterex.mesh.LightModelApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabFragmentSceneEdit extends BaseContainerFragment implements ItemListener{
	private static final String TAG = "TabFragmentSceneEdit";

	/**
	 * Set in onAttach from the host activity; every device read and scene write in this fragment
	 * goes through it.
	 */
	private DeviceController mController;	
	/**
	 * Set in onCreate and handed to each GridFragmentMinor, so page taps come back to this
	 * fragment's ItemListener methods.
	 */
	private TabFragmentSceneEdit mfragment;

	/**
	 * Any other value leaves the list empty and puts no action in the menu, because addAllDevice
	 * and onCreateOptionsMenu both ignore it.
	 */
	private int mTypeTAG = 0;		// type tag: 7 = scene removal, 8 = scene edition
	
       private ViewPager awesomePager;

	private ProgressDialog mProgress;

	private PagerAdapter mPagerAdapter;
 
	public PagerIndicator mIndicator;
	
	/**
	 * Shared by loading, paging, selection and saving; every element is cast to
	 * CheckedSceneListItem, so nothing else may be added.
	 */
	ArrayList<ITypeArrayList> mList = new ArrayList<ITypeArrayList>();

       private	ImageButton mSelectAll;
	private ImageButton mUnSelectAll;
	private TextView mSelectText;
	private TextView mUnSelectText;
	/**
	 * Membership key built as "sceneId" plus the sceneId argument; stays null when there are no
	 * arguments.
	 */
	private String mSelectedScene = null;

	@Override
       public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast at attach time with a clearer message if the host activity does not implement
		// DeviceController.
		try {
			mController = (DeviceController)activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()+
					" must implement DeviceController callback interface.");
		}
		Log.d(TAG, "onAttach");
	}
	
       @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mfragment = this;
		mProgress = new ProgressDialog(getActivity());
		Log.d(TAG, "onCreate");
	}

       @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_viewpager_sceneedit, container, false);

		awesomePager = (ViewPager) v.findViewById(R.id.sceneeditpager);
		mIndicator = (PagerIndicator) v.findViewById(R.id.sceneeditpagerIndicator);

		mSelectAll = (ImageButton) v.findViewById(R.id.scene_select_All);
		mUnSelectAll = (ImageButton) v.findViewById(R.id.scene_unselect_All);

		mSelectText = (TextView) v.findViewById(R.id.scene_select_All_text);
		mUnSelectText = (TextView) v.findViewById(R.id.scene_unselect_All_text);

		mSelectAll.setOnClickListener(mSelectButtonListener);
		mUnSelectAll.setOnClickListener(mSelectButtonListener);		

		// The touch listener only changes the button highlight, while the click listener does the
		// selection.
		mSelectAll.setOnTouchListener(mSelectTouchButtonListener);
		mUnSelectAll.setOnTouchListener(mSelectTouchButtonListener);
       /*
	set type tag for identifying the devices displayed on UI
       */       	
	Bundle bundle = getArguments();
	if(bundle != null)
	{
	    	// Bundle.getInt returns 0 for a missing key, so without "id" the tag is 0 and nothing
	    	// is listed; without "sceneId" the key becomes "sceneId0".
	    	mTypeTAG = bundle.getInt("id");
		mSelectedScene = "sceneId" + bundle.getInt("sceneId");
		Log.d(TAG, "Fragment.startAlarmDetailsActivity:"+mTypeTAG);
	}
	// Runs on every view creation, so returning from the back stack rebuilds the list from the
	// controller.
	downloadDefaultParam();
		Log.d(TAG, "onCreateView");
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

		// Turning the options menu on here triggers onCreateOptionsMenu, which builds the action
		// that matches mTypeTAG.
		setHasOptionsMenu(true);
		Log.d(TAG, "onResume");
	}
	
	@Override
	public void onStop() {
		super.onStop();
        // Mirrors onResume: drops the menu and turns off the up arrow when the fragment leaves the
        // screen. The entries stay, since the pages still show them when it comes back.
		setHasOptionsMenu(false);

            mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(false); // disable home button
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mList.clear();
	}
	
	/*
	load the device list displayed on UI
	*/
	private void downloadDefaultParam()
	{		
	   mList.clear();
	   addAllDevice();	
	   notifyRefreshDevice();
	}

	/*
	 * External API method
	 */
	public void setDeviceCheckBoxState(int deviceId, boolean checked, boolean event) {
		// Looks the entry up by device id; an unknown id yields null and nothing changes.
		setItemCheckBoxState(getItem(deviceId),checked, event);
	}

	private void setItemCheckBoxState(CheckedSceneListItem item, boolean checked, boolean event) {
		// Writes only when the state actually differs; a null item is ignored.
		if((item != null) && item.isChecked() != checked) {
			item.setChecked(checked);
		}
	}

     	@Override
       public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means only the one action for the current tag is shown.
		menu.clear();
		switch(mTypeTAG)
		{
			case TYPEConstant.TYPE_KEY_SCENEREMOVE:
			{
			       menu.add(0, R.id.action_remove_scene, 0, R.string.remove)
					.setIcon(R.drawable.function_ok)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
			}
			case TYPEConstant.TYPE_KEY_SCENEEDIT:
			{
			       menu.add(0, R.id.action_edit_scene, 0, R.string.edit)
					.setIcon(R.drawable.function_ok)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
			}
			default:
				break;
		}
		Log.d(TAG, "TabFragment_LightEdit_onCreateOptionsMenu");
	}
	
      @Override
       public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // Up navigation leaves without sending anything to the controller.
            getFragmentManager().popBackStack();
			break;
		case R.id.action_remove_scene:
			notifySaveDevice(mTypeTAG);
			break;
		case R.id.action_edit_scene:
			notifySaveDevice(mTypeTAG);
			break;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}

      private void   notifySaveDevice(int mTypeTAG)
      {
 	  switch(mTypeTAG)
	  {	
		case TYPEConstant.TYPE_KEY_SCENEEDIT:
		{
		  // Only entries whose device has a membership entry for the selected scene are sent, and
		  // each sends its current checked state whether or not it changed.
		  for(ITypeArrayList entry : mList)
		  {
		     CheckedSceneListItem item = (CheckedSceneListItem) entry;			 
		     SceneState sMember = item.getDevice().getSceneMembership().get(mSelectedScene);
		     if(sMember != null)
		     {
	                sendSceneUpdate(item.getDevice(), mSelectedScene, item.isChecked());
					
		   	    Log.d(TAG, "SaveDevice:" + String.format("0x%x",item.getDevice().getDeviceId()) + "status:" + item.isChecked());
		     }   	   
		  }
	          // Pops immediately after queueing the updates; nothing waits for the controller to
	          // finish.
	          getFragmentManager().popBackStack();		  
		  break;
		}
		case TYPEConstant.TYPE_KEY_SCENEREMOVE:
		{
		  confirmRemovePrompt();
		  Log.d(TAG, "notifySaveDeviceTYPE_KEY_GROUPREMOVE");
		  break;
		}	
		default:
		  break;
	  }	         
	  
      }
      
  	/* 
	device list update on GUI, 12 items per page
	*/
   private void   notifyRefreshDevice()
  {

  	// Sorting before paging makes the page order follow the comparator.
  	sortDeviceItems();
	
	ArrayList<ITypeArrayList> DisplayItems = new ArrayList<ITypeArrayList>();	
	int total_page= 0 ;
	List<GridFragmentMinor> fragments = new ArrayList<GridFragmentMinor>();
	for(int i=0;i < mList.size();i++)
	{
		DisplayItems.add(mList.get(i));		
		// Closes a page every twelfth entry or at the last one: 25 entries close pages at i = 11,
		// 23 and 24, giving pages of 12, 12 and 1; an empty list gives no pages.
		if(((i+1) % 12 ==0)||(((i+1) == mList.size())))
		{		
			total_page++;
			// Each page receives its number, its own sublist of the shared entries, this fragment
			// as listener and the type tag.
			GridFragmentMinor fragment = new GridFragmentMinor(total_page, DisplayItems,mfragment,mTypeTAG);
			fragments.add(fragment);
			DisplayItems = new ArrayList<ITypeArrayList>();
		}	
	}
	// A fresh adapter on the child fragment manager replaces any earlier one on every refresh.
	mPagerAdapter = new PagerAdapter(mfragment.getChildFragmentManager(), fragments);

	awesomePager.setAdapter(mPagerAdapter);

	mIndicator.setViewPager(awesomePager);
}
	/*
	add all items to the list to be displayed
	*/
   private void   addAllDevice()
   {
	  // Tag 7 lists the scene keys of the system device; tag 8 lists every device from
	  // getDevices(LightModelApi.MODEL_NUMBER) and every group, except the one with id 131072.
	  switch(mTypeTAG)
	  {	
		case TYPEConstant.TYPE_KEY_SCENEREMOVE:
		{
			addSceneItem(mController.getSystemDevice());
			break;
		}	
		case TYPEConstant.TYPE_KEY_SCENEEDIT:
		{
			for (Device dev:mController.getDevices(LightModelApi.MODEL_NUMBER)) 
			{
				if(dev.getDeviceId() != Device.DEVICE_ID_SYSTEM)
				{
					Log.d(TAG, "addDevice:" + String.format("Device0x%x",dev.getDeviceId()));
				    	addRestoreDevice(dev);
				}
			}
			
			for (Device dev:mController.getGroups()) 
			{
				if(dev.getDeviceId() != Device.DEVICE_ID_SYSTEM)
				{
					Log.d(TAG, "addDevice:" + String.format("Group0x%x",dev.getDeviceId()));
				    	addRestoreDevice(dev);
				}
			}			

			break;
		}	
		default:			
			break;
	  }       
}

    
	/* 
	add scene items to the list to be displayed, skipping the built-in scenes
	*/
   public void addSceneItem(Device device)
   {
	// A device id that is not positive leaves mList untouched; otherwise the list is cleared
	// first, so repeated calls do not duplicate entries.
	if(device.getDeviceId() > 0)
	{
		mList.clear();
		Log.d(TAG,"addSceneItem_mList.clear():");
		for(String sceneKey : device.getSceneMembership().keySet()) {
			// Scene keys sceneId100, sceneId101 and sceneId102 are never listed, so they cannot be
			// picked for removal.
			if(!sceneKey.equals(null) && !sceneKey.equals("sceneId101") && !sceneKey.equals("sceneId102") && !sceneKey.equals("sceneId100"))
			{
	                    mList.add(new CheckedSceneListItem(false, device,sceneKey));
				Log.d(TAG,"sceneKey:"+sceneKey);
			}
		}
	}	
   }

    private void   addRestoreDevice(Device device)
    {    
	 
	  // A device or group without an entry for mSelectedScene is listed as not selected; saving
	  // skips it.
	  SceneState sMember = device.getSceneMembership().get(mSelectedScene);
	  boolean status = sMember != null && sMember.getSelected();
         mList.add(new CheckedSceneListItem(status,device));
   
    }
   

   /**
    * The spinner is indeterminate and cannot be cancelled, so it stays up until hideProgress
    * dismisses it.
    */
   private void showProgress(String message) {
	mProgress.setMessage(message);
	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	mProgress.setIndeterminate(true);		
	mProgress.setCancelable(false);
	mProgress.show();
   }
	
   private void hideProgress() {
	mProgress.dismiss();
   }


 
   /**
    * Order: an entry with id 65536 first, then id 0, then names ignoring case within ids below
    * 32768 or within ids of 32768 and above; mixed ranges compare the "0x%04x" strings, e.g. ids 5
    * and 40000 give "0x0005" against "0x9c40", so 5 comes first. Entries without a name come last,
    * by their "0x%04x" strings.
    */
   private void sortDeviceItems() {
	Collections.sort(mList, new Comparator<ITypeArrayList>() {
		@Override
		public int compare(ITypeArrayList lhs, ITypeArrayList rhs) {
			// Every branch below sets the result.
			int result = -1;
			CheckedSceneListItem lhs_s = (CheckedSceneListItem)lhs;
			CheckedSceneListItem rhs_s = (CheckedSceneListItem)rhs;
			String sort1 = String.format("0x%04x", lhs_s.getDevice().getDeviceId());
			String sort2 = String.format("0x%04x", rhs_s.getDevice().getDeviceId());
			if (sort1.equals(String.format("0x%04x", 65536))){
				result = -1;
			}else if(sort2.equals(String.format("0x%04x", 65536))){
				result = 1;
			}else if(lhs_s.getDevice().getName() != null && rhs_s.getDevice().getName() != null){
				if(sort1.equals((String.format("0x%04x", 0)))) {
					result = -1;
				}else if (sort2.equals(String.format("0x%04x", 0))) {
					result = 1;
				}else if (lhs_s.getDevice().getDeviceId() < 32768 && 
				rhs_s.getDevice().getDeviceId() < 32768) {
					result =  lhs_s.getDevice().getName().compareToIgnoreCase(rhs_s.getDevice().getName());
				}else if (lhs_s.getDevice().getDeviceId() >= 32768 && 
					rhs_s.getDevice().getDeviceId() >= 32768) {
					result =  lhs_s.getDevice().getName().compareToIgnoreCase(rhs_s.getDevice().getName());

				}else{
					result = sort1.compareToIgnoreCase(sort2);
				}
			}else{
				// A missing name sorts after any name, and two missing names go by id.
				result = lhs_s.getDevice().getName() != null ? -1
						: rhs_s.getDevice().getName() != null ? 1 : sort1.compareToIgnoreCase(sort2);
			}
			return result;
		}
	});
    }
    /**
     * The dialog cannot be dismissed without a choice; "yes" runs removeSceneInfo, "no" only
     * closes the dialog and keeps the selection.
     */
    private void confirmRemovePrompt() {
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage(getActivity().getString(R.string.confirm_remove))
	       .setCancelable(false)
	       .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
		       removeSceneInfo();
		   }
	       })
	       .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int id) {
		       dialog.cancel();
		   }
	       });
	AlertDialog alert = builder.create();
	alert.show();
    }
   

   private void removeSceneInfo() {
        // For every checked scene entry, removeScene is sent to every device from getDevices() and
        // every group, so one checked scene costs one call per device plus one per group.
        for(ITypeArrayList entry : mList)
         {
            CheckedSceneListItem item = (CheckedSceneListItem) entry;                  
            if(item.isChecked())
            {
		for(Device device:mController.getDevices()) 
		{
			    Log.d(TAG, String.format("Device0x%x",device.getDeviceId()) + "SceneNB:" + item.getSceneKey());
		       mController.removeScene(device.getDeviceId(),item.getSceneKey());
		}
		for(Device group:mController.getGroups()) 
		{
			    Log.d(TAG, String.format("Group0x%x",group.getDeviceId()) + "SceneNB:" + item.getSceneKey());
		       mController.removeScene(group.getDeviceId(),item.getSceneKey());
		}
	     }           
         }
        // Rebuilds the list and pages from the controller before leaving the screen.
        mList.clear();
	addAllDevice();	
       notifyRefreshDevice();
            
	getFragmentManager().popBackStack();
    }


	/**
	 * Plain holder of a scene key and name; being a non-static inner class, each instance needs an
	 * enclosing fragment.
	 */
	public class dataInfo implements ITypeArrayList{

	    	private String sceneKey;
			private String name;

	    	public dataInfo(String key, String name){
	    		sceneKey = key;
				this.name = name;
	    	}

	    	public String getSceneKey() { return sceneKey; }
			public String getSceneName() { return name; }
	}
    /**
     * Forwards the device id, scene key and checked state to the controller unchanged.
     */
    private void sendSceneUpdate(Device dev, String key, boolean selStatus) {
            mController.updateSceneState(dev.getDeviceId(), key, selStatus);
    }
    /**
     * Linear search that returns the first entry with a matching device id, or null when none
     * matches.
     */
    private CheckedSceneListItem getItem(int deviceId) {
		CheckedSceneListItem result = null;
    	for(ITypeArrayList item: mList) {
    		if(((CheckedSceneListItem)item).getDevice().getDeviceId() == deviceId) {
	    		result = (CheckedSceneListItem)item;
	    		break;
    		}
    	}
		return result;
    } 
    
    /**
     * Selects or clears every entry, then returns both buttons to their normal look that the touch
     * listener may have changed.
     */
    View.OnClickListener mSelectButtonListener = new View.OnClickListener() {
         public void onClick(View v) {
            switch (v.getId()) {
                case R.id.scene_select_All:
                onItemSelectAllRefresh(true);               
                menuDefaultState();
                break;
                case R.id.scene_unselect_All:
                onItemSelectAllRefresh(false);               
                menuDefaultState();
                break;
            }
        }
    };

   /**
    * The position is used as an index into the whole sorted mList, not into one page's sublist; an
    * out-of-range position throws IndexOutOfBoundsException.
    */
   private void onItemSelectedRefresh(int position,boolean mState)
   {
      CheckedSceneListItem itemA = (CheckedSceneListItem)mList.get(position);
      Log.d(TAG,"onItemOldSelected:" + itemA.isChecked());
      itemA.setChecked(mState);
      CheckedSceneListItem itemB = (CheckedSceneListItem)mList.get(position);   
      Log.d(TAG,"onItemNewSelected:" + itemB.isChecked());
      // Because the adapter returns POSITION_NONE, this rebuilds the visible pages so they show
      // the new flag.
      mPagerAdapter.notifyDataSetChanged();
   }


   private void onItemSelectAllRefresh(boolean mState)
   {
       for(ITypeArrayList entry : mList)
       {
          CheckedSceneListItem item = (CheckedSceneListItem) entry;			 		   
	   item.setChecked(mState);	
       }
  
      // Same page rebuild as for a single tap, after every entry has been set to the same state.
      mPagerAdapter.notifyDataSetChanged();
   }

   private View.OnTouchListener mSelectTouchButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Only ACTION_MOVE changes the highlight; returning false lets the click still be
            // delivered.
            switch (action & MotionEvent.ACTION_MASK) {	    	 
		case MotionEvent.ACTION_MOVE:
			 switch ( v.getId() ) {
                        case R.id.scene_select_All:
                            menuSelectedAllDevice();
                        break;
                        case R.id.scene_unselect_All:
                            menuUnSelectedAllDevice();
                        break;
    	                  }    
		    	 break;	
	   }		  	
             
            return false;
        }
    };

    /**
     * Highlights "select all" and dims "unselect all".
     */
    private void menuSelectedAllDevice()
    {
       mSelectAll.setImageResource(R.drawable.select_ov);
	mUnSelectAll.setImageResource(R.drawable.select);

	mSelectText.setTextColor(getResources().getColor(R.color.menu_select_negative));
	mUnSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
    }

    /**
     * Highlights "unselect all" and dims "select all".
     */
    private void menuUnSelectedAllDevice()
    {
       mSelectAll.setImageResource(R.drawable.select);
	mUnSelectAll.setImageResource(R.drawable.select_ov);

	mSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
	mUnSelectText.setTextColor(getResources().getColor(R.color.menu_select_negative));
    }

    /**
     * Both buttons are shown with the normal image and text color.
     */
    private void menuDefaultState()
    {
       mSelectAll.setImageResource(R.drawable.select);
	mUnSelectAll.setImageResource(R.drawable.select);

	mSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
	mUnSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
    }

	//Inherit from ItemListener
	@Override
	public void onItemContextMenuClick(int menuGroupId, int position, int menuId) { }
	@Override
	public void onItemSelected(final int position, boolean mState) {
	       // Page taps arrive here with the tapped position and the new state, and are applied
	       // straight to mList.
	       onItemSelectedRefresh(position,mState);
	}
	@Override
	public void itemInfo(final int deviceId) { }
	@Override
	public void itemRemove(int deviceId) { }
	@Override
	public void itemRename(final int deviceId, final String name) { }
	@Override
	public void itemModelsSupported(final int deviceId) { }
	@Override
	public void onItemCheckStatusChanged(final int deviceId, final boolean checked){

	}

   /**
    * Serves the prebuilt page list; getItem returns the same stored instance for a position every
    * time.
    */
   private class PagerAdapter extends FragmentStatePagerAdapter {
	   private List<GridFragmentMinor> fragments;

	   public PagerAdapter(FragmentManager fm, List<GridFragmentMinor>fragments) {
		   super(fm);
		   this.fragments = fragments;
	   }

	   @Override
	   public Fragment getItem(int position) {
		   return this.fragments.get(position);
	   }

	   @Override
	   public int getCount() {
		   return this.fragments.size();
	   }

	@Override
	public int getItemPosition(Object object) {
	    /*Here is how we handle the notifyChange*/
	    return PagerAdapter.POSITION_NONE; // tells the adapter to redraw every item
	    }
   }

}
