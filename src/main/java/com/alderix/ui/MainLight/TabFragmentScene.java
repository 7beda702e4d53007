/*
 * Shows the system device's scenes as pages of a ViewPager and handles adding, removing and
 * editing them. downloadDefaultParam reads the system device's scene membership into mList and
 * skips the power-on scene. notifyRefreshDevice then sorts mList, splits it into pages of at most
 * 12 and hands each page to a GridFragmentMain along with the current mode tag. A new scene gets
 * the first free id from sceneId0 to sceneId9 and is added to every device and group through
 * DeviceController. Remove mode stacks TabFragmentSceneEdit over this fragment, while edit mode
 * only flips a flag that every item carries into the grid.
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.pagerView.PagerIndicator;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabFragmentScene extends BaseContainerFragment {
	
	private static final String TAG = "TabFragmentScene";
	/**
	 * Upper bound for scene ids: newScene tries sceneId0 up to sceneId10 and treats landing on
	 * sceneId10 as having no free slot, so at most ten scenes, sceneId0 to sceneId9, are created
	 * here.
	 */
	private final int SCENEMAX = 10;
	
	public static final int MAX_DEVICE_NAME_LENGTH = 20;
	
	private DeviceController mController;
	private ProgressDialog mProgress;
	/**
	 * Holds the scene items shown in the pager; each one is cast to dataInfo by the comparator and
	 * by notifyRefreshDevice.
	 */
	ArrayList<ITypeArrayList> mList = new ArrayList<ITypeArrayList>();

    /**
     * Mode passed to every GridFragmentMain: 1 is normal mode, set by downloadDefaultParam, and 7
     * is remove mode, set by the remove menu item.
     */
    private int mTypeTAG = 0;
    /**
     * True while in edit mode; it decides which menu items appear and the value of each item's
     * selectEditItem.
     */
    private boolean mSceneEdit = false;
    
    private PagerAdapter mPagerAdapter;
    private ViewPager awesomePager;
    public PagerIndicator mIndicator;
    private TabFragmentScene mfragment;
	
    /**
     * One scene item, holding its key, its name and whether it is drawn in edit state; only
     * notifyRefreshDevice writes that flag.
     */
    public class dataInfo implements ITypeArrayList{
    	private String name;
    	private String sceneKey;
    	private boolean selectEditItem = false;
        public dataInfo(String sceneKey, String name) {
            this.sceneKey = sceneKey;
        	this.name = name;
        }
        
        public String getSceneKey() {
            return sceneKey;
        }
        
        public String getSceneName() {
            return name;
        }
        
    	public boolean getEditItem(){
    		return selectEditItem;
    	}    	
    }  
    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mController = (DeviceController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement DeviceController callback interface.");
		}
        Log.d(TAG, "Orientation_onAttach");
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a self reference for the child fragment manager, the grid pages and the fragment
		// transaction.
		mfragment = this;
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_viewpager_scene, container, false);
		

		mProgress = new ProgressDialog(getActivity());

		mfragment.getActivity().getActionBar().setTitle(getResources().getString(R.string.scene_control));
		mController.showTabHost();
		
		awesomePager = (ViewPager)mView.findViewById(R.id.scenepager);
		mIndicator = (PagerIndicator)mView.findViewById(R.id.scenepagerIndicator);
			
        // Fills mList and builds the pager only after the pager and indicator views are found,
        // since notifyRefreshDevice needs both.
        downloadDefaultParam();
		
		Log.d(TAG, "onCreateView");
		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    setHasOptionsMenu(true);
        Log.d(TAG, "onResume");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stopping rebuilds the pages in normal mode with edit off. mList stays, since the edit
		// toggle rebuilds the pages from it when the fragment comes back; it is emptied in
		// onDestroy, and onCreateView and reload fill it again.
		downloadDefaultParam();
	    setHasOptionsMenu(false);
		Log.d(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mList.clear();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        // In edit mode only the confirm item is shown; otherwise add, remove and edit are shown.
        // Both edit items share action_edit_scene, so the same id toggles edit mode both ways.
        if(mSceneEdit){
            menu.add(0, R.id.action_edit_scene, 0, R.string.scene_edit)
            .setIcon(R.drawable.function_ok)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }else{
            menu.add(0, R.id.action_add_scene, 0, R.string.scene_add)
            .setIcon(R.drawable.function_added)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            
            menu.add(0, R.id.action_remove_scene, 0, R.string.scene_remove)
            .setIcon(R.drawable.function_delete)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            
            menu.add(0, R.id.action_edit_scene, 0, R.string.scene_edit)
            .setIcon(R.drawable.function_edit)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            Log.d(TAG, "onCreateOptionsMenu");
        }
  	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_remove_scene:
            	// 7: remove mode
            	mTypeTAG = TYPEConstant.TYPE_KEY_SCENEREMOVE;
            	if (mTypeTAG == TYPEConstant.TYPE_KEY_SCENEREMOVE) {
    				enterEditMode(mTypeTAG);
    			}
            	break;
            case R.id.action_add_scene:
            	newScene();
            	break;
            case R.id.action_edit_scene:
            	// Toggles edit mode and rebuilds the pages, so each item's selectEditItem follows
            	// the new flag.
            	if(!mSceneEdit){
            		mSceneEdit = true;
            		notifyRefreshDevice();
            	}else{
            		mSceneEdit = false;
            		notifyRefreshDevice();
            	}
            	getActivity().invalidateOptionsMenu();
            	break;	
	    }	
        Log.d(TAG, "onOptionsItemSelected");	
        // After the item is handled, the return value is left to the superclass.
        return super.onOptionsItemSelected(item);
	}
	
	
    @Override
    public void reload(){
		downloadDefaultParam();
    };
	
	private void downloadDefaultParam() {
		  mList.clear();
			
		  // Scene keys come from the system device, and each key is looked up again for its
		  // SceneState. A scene whose type is "origin_type" plus POWERON_MODE is left out of the
		  // pager.
		  for(String sceneKey:mController.getSystemDevice().getSceneMembership().keySet()){
			  SceneState scene = mController.getSystemDevice().getSceneMembership().get(sceneKey);
			  if(!scene.getSceneType().equals("origin_type"+BasicSceneModule.POWERON_MODE)){
				  addRestoreDevice(scene);
			  }
		  }		    	
	
		// 1: normal mode
		mTypeTAG = TYPEConstant.TYPE_KEY_SCENE;
		// Any refresh through here leaves edit mode and returns to normal mode.
		mSceneEdit = false;
		
        notifyRefreshDevice();
	}	
	public void addRestoreDevice(SceneState scene) {
		dataInfo state = new dataInfo(scene.getSceneKey(), scene.getSceneName());
		mList.add(state);
	}
	
	
	private void newScene(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.enter_scene_name));
        // Set up the input
        final EditText input = new EditText(getActivity());
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // The input filter cuts names at MAX_DEVICE_NAME_LENGTH, 20 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DEVICE_NAME_LENGTH)});
        builder.setView(input);
        Log.d(TAG, "newScene");
        // Set up the buttons
        builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();
    			// Example: with sceneId0 to sceneId2 taken, the loop stops at sceneId3. With
    			// sceneId0 to sceneId9 all taken, it ends on sceneId10 and nothing is added.
    			String key = "sceneId" + SCENEMAX;
    			
    			// Find the first free scene id
    			for (int i = 0; i <= SCENEMAX; i++) {
    				key = "sceneId" + i;
    				if (mController.getSystemDevice().getSceneMembership().get(key) == null){
    					break;
    				}
    			}
    			if(!key.equals("sceneId"+SCENEMAX)){

    			// The scene is added to each device and then to each group under the same key, and
    			// its name is set on that entry straight after. getSceneMembership().get(key) must
    			// return the entry that addSceneTodevice created, or a NullPointerException is
    			// thrown.
    			for(Device device:mController.getDevices()){	
    				mController.addSceneTodevice(device.getDeviceId(), name, key);
    				mController.getDevice(device.getDeviceId()).getSceneMembership().get(key).setSceneName(name);
                    Log.d(TAG, "newScene add to All Device:" + String.format("0x%x", device.getDeviceId()));
    			}
    			for(Device group:mController.getGroups()){
    				mController.addSceneTodevice(group.getDeviceId(), name, key);
    				mController.getDevice(group.getDeviceId()).getSceneMembership().get(key).setSceneName(name);
                    Log.d(TAG, "newScene add to All Group:" + String.format("0x%x", group.getDeviceId()));
    			}			
    				
			    // mList is rebuilt from the system device's membership in the same way as
			    // downloadDefaultParam, but the mode and the edit flag are left unchanged.
			    mList.clear();
				for(String sceneKey:mController.getSystemDevice().getSceneMembership().keySet()){
					SceneState scene = mController.getSystemDevice().getSceneMembership().get(sceneKey);
					if(!scene.getSceneType().equals("origin_type"+BasicSceneModule.POWERON_MODE)){
						addRestoreDevice(scene);
					}
				}
		        notifyRefreshDevice();
    			}
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.show();
        // getButton works only after show(), so the Ok button is disabled here; the watcher below
        // enables it once the name has at least one character.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        
        input.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (editable.length() <= 0) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
        });	
	}
	
	private void enterEditMode(int tag) {
        // Only tag 7 sets arguments (id 7); any other tag adds the fragment without arguments.
        BaseContainerFragment mDetailsfragment = new TabFragmentSceneEdit();
        switch(tag){
            case TYPEConstant.TYPE_KEY_SCENEREMOVE:
                if (mDetailsfragment != null) {
               		Bundle bundle = new Bundle();
            		bundle.putInt("id", TYPEConstant.TYPE_KEY_SCENEREMOVE);
            		mDetailsfragment.setArguments(bundle);
                }	
                break;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Back pops this entry, which removes the edit fragment and shows this one again.
		ft.addToBackStack("scene control");

		ft.hide(mfragment);
		ft.add(R.id.realtabcontent, mDetailsfragment, "scene remove");
		ft.commit();
	}	
	
	private void notifyRefreshDevice(){
		sortDeviceItems();
		ArrayList<ITypeArrayList> arrayItemList = new ArrayList<ITypeArrayList>();
		List<GridFragmentMain> fragments = new ArrayList<GridFragmentMain>();
		// Split the items into pages of 12
		for(int i=0; i<mList.size(); i++){
			// Every item gets the current edit flag before it is paged.
			if(mSceneEdit){
				((dataInfo)mList.get(i)).selectEditItem = true;
			}else{
				((dataInfo)mList.get(i)).selectEditItem = false;
			}
			arrayItemList.add(mList.get(i));
			// A page closes at every 12th item or at the last item. Example: 13 items give a page
			// of 12 at i = 11 and a page of 1 at i = 12, and an empty list gives no pages.
			if((i+1)%12 ==0){
				fragments.add(new GridFragmentMain(arrayItemList, mfragment, mTypeTAG));
				arrayItemList =new ArrayList<ITypeArrayList>();
			}else if((i+1)== mList.size()){
				fragments.add(new GridFragmentMain(arrayItemList, mfragment, mTypeTAG));
				arrayItemList =new ArrayList<ITypeArrayList>();
			}
		}
		Log.d(TAG, "notifyRefreshDevice_TAG:"+mTypeTAG);
		// Each refresh replaces the old adapter with a new one on the child fragment manager and
		// binds the indicator to the pager again.
		mPagerAdapter = new PagerAdapter(mfragment.getChildFragmentManager(), fragments);
		awesomePager.setAdapter(mPagerAdapter);
		mIndicator.setViewPager(awesomePager);
	}	
	
	// Scene ids 101 and 100 come first, the rest by ascending id
	private void sortDeviceItems() {
		// The text after "sceneId" is parsed as an int, so a key without a numeric suffix throws
		// NumberFormatException. Example: sceneId3, sceneId100, sceneId0 and sceneId101 sort to
		// 101, 100, 0, 3.
		Collections.sort(mList, new Comparator<ITypeArrayList>() {
			@Override
			public int compare(ITypeArrayList lhs, ITypeArrayList rhs) {
				String sort1;
				String sort2;
				dataInfo leftScene  = (dataInfo) lhs;
				dataInfo rightScene = (dataInfo) rhs;
				
				sort1 = leftScene.getSceneKey().substring("sceneId".length(), leftScene.getSceneKey().length());
				sort2 = rightScene.getSceneKey().substring("sceneId".length(), rightScene.getSceneKey().length());

				if (Integer.parseInt(sort1) == 101) {
					return -1;
				} else if (Integer.parseInt(sort2) == 101) {
					return 1;
				} else if (Integer.parseInt(sort1) == 100) {
					return -1;
				} else if (Integer.parseInt(sort2) == 100) {
					return 1;
				}
				
				return Integer.parseInt(sort1) - Integer.parseInt(sort2);
			}
		});
	}
	
	
	/**
	 * Serves the prebuilt page fragments by their position.
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {

        private List<GridFragmentMain> fragments;
        public PagerAdapter(FragmentManager fm, List<GridFragmentMain> fragments) {
            super(fm);
            this.fragments = fragments;
        }
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed, so existing pages are
            // dropped and fetched again instead of being reused.
            return POSITION_NONE;
        }
    }
}
