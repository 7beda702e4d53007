/*
 * Lets the user fill five dynamic slots with scenes by drag and drop, give each slot a duration
 * with a seek bar, and save the result. onCreate copies the eligible scenes from the activity's
 * system device into mSceneList, and copies the stored dynamics into mDynamicList under the slot
 * keys "DynamicFragment1" to "DynamicFragment5". Touch listeners start drags from a slot or a grid
 * cell and record the drag source in StartDragAction. The drag listener reads that value on enter,
 * exit and drop to highlight, fill, clear or select slots. The save menu item writes every slot
 * back to the DynamicController, queues one DynamicDetailsInfo per slot for the DeviceController,
 * and pops the fragment.
 */
package com.alderix.ui.MainLight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alderix.device.DeviceController;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.DynamicController;
import com.alderix.scene.DynamicInfo;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The hosting activity must implement both DeviceController and DynamicController, because
 * onCreate casts getActivity() to each of them.
 */
public class DynamicFragment extends BaseContainerFragment  {
	public static final String TAG = "DynamicFragment"; 
	private BaseContainerFragment mfragment;
	/**
	 * Scenes shown in the grid, where the grid position equals the list index, so
	 * selectGridViewItem indexes straight into it. It is filled in onCreate and cleared in
	 * onDestroy.
	 */
	private ArrayList<SceneState> mSceneList = new ArrayList<SceneState>();
	private DeviceController mController;
	/**
	 * Working copy of the slot assignments, keyed by slot tag. A missing key means the slot is
	 * empty. Drops and the seek bar edit it, and it reaches the controller only when
	 * updateDynamicSetting runs.
	 */
	private HashMap<String,DynamicInfo> mDynamicList = new HashMap<String,DynamicInfo>();
	private DynamicController mDynamicController;
	private GridView mGridView;
	private DynamicSceneAdapter resultsAdapter;
	
	/**
	 * Each slot code equals the digit at the end of its tag, so deleteImageView can rebuild the
	 * tag as "DynamicFragment" + StartDragAction. GRID_VIEW (6) pairs with "DynamicFragment6" in
	 * the same way.
	 */
	private static final int BLOCK_SCENE1 = 1;
	private static final int BLOCK_SCENE2 = 2;
	private static final int BLOCK_SCENE3 = 3;
	private static final int BLOCK_SCENE4 = 4;
	private static final int BLOCK_SCENE5 = 5;
	private static final int GRID_VIEW =  6;
	private static final int NONE = 0;
	
	/**
	 * Source of the drag in progress, or 0 when there is none. selectEnterItem sets it; a drop and
	 * ACTION_DRAG_ENDED reset it.
	 */
	int StartDragAction = NONE;
	private ImageView scene1,scene2,scene3,scene4,scene5;
	private SeekBar mSecondSeekbar;
	private ImageButton lBtn,rBtn;
	private TextView mSecondView;
	private RelativeLayout mSecRelativeLayout;
	
	/**
	 * The five slot views in slot order, iterated by refreshLastToLeaveImageBackground to
	 * highlight one slot and clear the rest.
	 */
	private ArrayList<ImageView> imageSceneList = new ArrayList<ImageView>();
	
	
    /**
     * Rebuilt on every save with one entry per slot, in slot order.
     */
    Queue<DynamicDetailsInfo> mDynamicSceneQueue = new LinkedList<DynamicDetailsInfo>();
	
	/**
	 * One slot's setting as handed to the device controller: dynamic id is the zero-based slot
	 * index, scene id is the numeric suffix of the scene key, and an empty slot is sent with scene
	 * id and seconds set to 0.
	 */
	public class DynamicDetailsInfo  {
		private int mdeviceid;
		private int mdynamicId;
		private int msceneId;
		private int msecond;
		
		public DynamicDetailsInfo(int deviceid,int dynamicid,int sceneid,int second) {
			mdeviceid = deviceid;
			mdynamicId = dynamicid;
			msceneId = sceneid;
			msecond = second;
		}
		
		public int getDeviceID() {
			return mdeviceid;
		}
		public int getDynamicID() {
			return mdynamicId;
		}
		public int getSceneID() {
			return msceneId;
		}
		public int getSecond() {
			return msecond;
		}
		
	}
	
	/**
	 * Renders mSceneList in the grid. It holds the same list object as the fragment, so clearing
	 * mSceneList also empties the adapter.
	 */
	private class DynamicSceneAdapter extends BaseAdapter {

		private BaseContainerFragment mfragment;
		private ArrayList<SceneState> data;
		private LayoutInflater inflater = null;
    
		public DynamicSceneAdapter(BaseContainerFragment fragment,
            		ArrayList<SceneState> object) {
			mfragment = fragment;
			data = object;
	        inflater = (LayoutInflater)mfragment.getActivity().
	        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    
        @Override
		public int getCount() {
            return data.size();
        }

        @Override
		public Object getItem(int position) {
            return data.get(position);
        }

        @Override
		public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	 FieldReferences fields;
        	 // View holder pattern: a new row stores its FieldReferences in the view tag, and a
        	 // recycled row reads them back instead of calling findViewById again.
        	 if (convertView == null) {
        		 fields = new FieldReferences();
        		 convertView = inflater.inflate(R.layout.scene_list_itam, null);
        		 
        		 fields.imageView = (ImageView)convertView.findViewById(R.id.sceneType);
        		 fields.groupName = (TextView)convertView.findViewById(R.id.sceneName);
        		 
        		 convertView.setTag(fields);
        	 }else{
        		 fields = (FieldReferences)convertView.getTag();
        	 }
        	 
             SceneState info = data.get(position);
             
             // The displayed name goes through LanguageConversion together with the scene's name
             // state, and the icon is chosen by scene type.
             fields.groupName.setText(LanguageConversion.getInstance().filterString(
            		 				info.getSceneName(),info.getNameState()));
             fields.imageView.setImageResource(BasicSceneModule.getModuleImage(info.getSceneType()));
             
			return convertView;
        }
    }
	
	private class FieldReferences {
        ImageView imageView;
		TextView groupName;
        
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mfragment = this;
		mController = (DeviceController) mfragment.getActivity();
		
		
		// Leaves out scenes of the power-on, power-off and dynamic types, so none of them can be
		// dragged into a slot. For example, a scene whose type is "origin_type" + DYNAMIC_MODE is
		// skipped.
		for(String key : mController.getSystemDevice().getSceneMembership().keySet()) {
			if(!mController.getSystemDevice().getSceneMembership().get(key).getSceneType().
					equals("origin_type" + BasicSceneModule.POWERON_MODE) &&
			   !mController.getSystemDevice().getSceneMembership().get(key).getSceneType().
			   		equals("origin_type" + BasicSceneModule.POWEROFF_MODE) &&
			   !mController.getSystemDevice().getSceneMembership().get(key).getSceneType().
					equals("origin_type" + BasicSceneModule.DYNAMIC_MODE))
				mSceneList.add(mController.getSystemDevice().getSceneMembership().get(key));
		}
		
		// The same activity is cast again, now as the source of stored dynamics.
		mDynamicController = (DynamicController) mfragment.getActivity();
		
		
		// Builds new DynamicInfo objects from each stored key and second count, so seek bar edits
		// change these copies and not the controller's entries.
		for(String key : mDynamicController.getAllDynamics().keySet()) {
			mDynamicList.put(key, new DynamicInfo(mDynamicController.getAllDynamics().get(key).getDynamickey(),
					mDynamicController.getAllDynamics().get(key).getDynamicSecond()));
		}
    	
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   	
		final View view = inflater.inflate(R.layout.fragment_dynamic_scene, container, false);
		
		Log.d(TAG, "SceneSize:"+mSceneList.size());
		Log.d(TAG, "SceneSize_dynamic:"+mDynamicList.size());
		
		mGridView = (GridView) view.findViewById(R.id.dynamic_grid);
		// The adapter is handed mSceneList itself, not a copy.
		resultsAdapter = new DynamicSceneAdapter(mfragment,mSceneList);
		mGridView.setAdapter(resultsAdapter);
		
		scene1 = (ImageView) view.findViewById(R.id.dynamicScene1);
		scene2 = (ImageView) view.findViewById(R.id.dynamicScene2);
		scene3 = (ImageView) view.findViewById(R.id.dynamicScene3);
		scene4 = (ImageView) view.findViewById(R.id.dynamicScene4);
		scene5 = (ImageView) view.findViewById(R.id.dynamicScene5);
		
		mSecondSeekbar = (SeekBar)view.findViewById(R.id.secondSeekbar);
		mSecondView = (TextView)view.findViewById(R.id.secondtextView);
		mSecRelativeLayout = (RelativeLayout) view.findViewById(R.id.secRelativeLayout);
		
		if(imageSceneList == null) 
			imageSceneList = new ArrayList<ImageView>();
		
		// Clearing first keeps the list at exactly five entries when the view is recreated for the
		// same fragment instance.
		imageSceneList.clear();
		imageSceneList.add(scene1);
		imageSceneList.add(scene2);
		imageSceneList.add(scene3);
		imageSceneList.add(scene4);
		imageSceneList.add(scene5);
		
		
		//refresh image  
		setDynamicDrawable(scene1,"DynamicFragment1");
		// Slot images come from mDynamicList. A slot with no entry keeps whatever image the layout
		// gives it.
		setDynamicDrawable(scene2,"DynamicFragment2");
		setDynamicDrawable(scene3,"DynamicFragment3");
		setDynamicDrawable(scene4,"DynamicFragment4");
		setDynamicDrawable(scene5,"DynamicFragment5");

		
		// These tags are the slot keys: drag start puts them in the clip data and passes them to
		// selectEnterItem.
		scene1.setTag("DynamicFragment1");
		scene2.setTag("DynamicFragment2");
		scene3.setTag("DynamicFragment3");
		scene4.setTag("DynamicFragment4");
		scene5.setTag("DynamicFragment5");
		
		// One touch listener and one drag listener serve all five slots and the grid, and each
		// dispatches on the view id.
		mMyTouchClickListener = new MyTouchClickListener();
		
		scene1.setOnTouchListener(mMyTouchClickListener);
		scene2.setOnTouchListener(mMyTouchClickListener);
		scene3.setOnTouchListener(mMyTouchClickListener);
		scene4.setOnTouchListener(mMyTouchClickListener);
		scene5.setOnTouchListener(mMyTouchClickListener);
		mGridView.setOnTouchListener(mMyTouchClickListener);
		
		mMyDragListener = new MyDragListener();
		
		scene1.setOnDragListener(mMyDragListener);
		scene2.setOnDragListener(mMyDragListener);
		scene3.setOnDragListener(mMyDragListener);
		scene4.setOnDragListener(mMyDragListener);
		scene5.setOnDragListener(mMyDragListener);
		mGridView.setOnDragListener(mMyDragListener);
		
		mSecondSeekbar.setOnSeekBarChangeListener(secondSeekbarListener);
		
		// The seek bar stays hidden until a drop lands on the slot that was last pressed.
		hideSecondView();
		
		
		return view;
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Turns on the up button and this fragment's menu while it is visible; onStop reverses
		// both.
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onStop() {
		setHasOptionsMenu(false);
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Drops the grid contents and any unsaved slot edits only when the fragment goes away:
		// only onCreate fills these lists, and a stopped fragment can start again.
		mSceneList.clear();
		mDynamicList.clear();
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Fails early with a readable message if the activity does not implement DeviceController.
		try {
            mController = (DeviceController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeviceController callback interface.");
        }
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items added by the activity or other fragments, so only the save
		// action shows.
		menu.clear();
		menu.add(Menu.NONE, R.id.action_save_scene,
				Menu.NONE, R.string.save).setIcon(R.drawable.function_ok).
				setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		Log.d(TAG,"onCreateOptionsMenu");
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
            getFragmentManager().popBackStack();
            break;
        case R.id.action_save_scene:
        	// Save writes all slots to the controllers and then pops the fragment itself.
        	updateDynamicSetting();
            break;
		default:
			break;
		}
        Log.d(TAG,"onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
	}
    

	/**
	 * Starts a drag from a slot view. The clip label and item are the slot tag, and the view
	 * itself is the local state. The touch listener calls it on a press on a slot, before
	 * imageTouchEventBranch.
	 */
	private void imageTouchStartDrag(View view) {
		
		// The source is recorded before startDrag so that the first ACTION_DRAG_ENTERED events
		// already see it.
		selectEnterItem(view.getTag().toString());

		// The cast holds because onCreateView sets each slot's tag to a String.
		ClipData.Item clipItem = new ClipData.Item((CharSequence) view.getTag());
        String[] clipDescription = new String[1];
        clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN; 
        
        ClipData dragData = new ClipData(view.getTag().toString(),clipDescription,clipItem);
        
        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
        
        view.startDrag(dragData,  // the data to be dragged
                myShadow,  // the drag shadow builder
                view,      // local state
                0          // flags
               );
	}
	
	/**
	 * On ACTION_DOWN, selects the touched slot if it holds a scene and loads that slot's seconds
	 * into the seek bar and label. An empty slot sets the selection to null, and the seek bar
	 * listener ignores progress changes while it is null.
	 */
	private void imageTouchEventBranch(View view,MotionEvent event) {
		 final int action = event.getAction();
		 
		 // Masking strips the pointer-index bits so multi-touch events still match ACTION_DOWN.
		 switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN: 
	        	switch(view.getId()) {
	            case R.id.dynamicScene1:
	            	if(mDynamicList.get("DynamicFragment1") != null)
	            		selectImageViewItem = "DynamicFragment1";
	            	else
	            		selectImageViewItem = null;
	            	
	            	break;
	            case R.id.dynamicScene2:
	            	if(mDynamicList.get("DynamicFragment2") != null) {
	            		selectImageViewItem = "DynamicFragment2";
	            		Log.d(TAG,"ACTION_DOWNScene2");
	            	} else
	            		selectImageViewItem = null;
	            	break;
	            case R.id.dynamicScene3:
	            	if(mDynamicList.get("DynamicFragment3") != null) {
	            		selectImageViewItem = "DynamicFragment3";
	            		Log.d(TAG,"ACTION_DOWNScene3");
	            	} else
	            		selectImageViewItem = null;
	            	break;
	            case R.id.dynamicScene4:
	            	if(mDynamicList.get("DynamicFragment4") != null) {
	            		selectImageViewItem = "DynamicFragment4";
	            		Log.d(TAG,"ACTION_DOWNScene4");
	            	}else
	            		selectImageViewItem = null;
	            	break;
	            case R.id.dynamicScene5:
	            	if(mDynamicList.get("DynamicFragment5") != null) {
	            		selectImageViewItem = "DynamicFragment5";
	            		Log.d(TAG,"ACTION_DOWNScene5");
	            	}else
	            		selectImageViewItem = null;
		            break;
				default:
					selectImageViewItem = null;
					break;
	            }
	            
	            if(selectImageViewItem != null) {
	            	// setProgress fires onProgressChanged, which writes the same value back into
	            	// the entry.
	            	mSecondSeekbar.setProgress(mDynamicList.get(selectImageViewItem).getDynamicSecond());
	            	refreshSecondView(selectImageViewItem,mDynamicList.get(selectImageViewItem).getDynamicSecond());
	            }
	            
	            break;
		 }
	}
	
	/**
	 * Returns true for slots so they consume the touch stream. It returns false for the grid, so
	 * GridView still handles the event itself.
	 */
	private final class MyTouchClickListener implements View.OnTouchListener  {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			 boolean bReturnValue = false;
			 switch(view.getId()) {
			 case R.id.dynamicScene1:
				 if (event.getActionMasked() == MotionEvent.ACTION_DOWN) imageTouchStartDrag(view);
				 imageTouchEventBranch(view,event);
				 bReturnValue = true;
				 break;
			 case R.id.dynamicScene2:
				 if (event.getActionMasked() == MotionEvent.ACTION_DOWN) imageTouchStartDrag(view);
				 imageTouchEventBranch(view,event);
				 bReturnValue = true;
				 break;
			 case R.id.dynamicScene3:
				 if (event.getActionMasked() == MotionEvent.ACTION_DOWN) imageTouchStartDrag(view);
				 imageTouchEventBranch(view,event);
				 bReturnValue = true;
				 break;
			 case R.id.dynamicScene4:
				 if (event.getActionMasked() == MotionEvent.ACTION_DOWN) imageTouchStartDrag(view);
				 imageTouchEventBranch(view,event);
				 bReturnValue = true;
				 break;
			 case R.id.dynamicScene5:
				 if (event.getActionMasked() == MotionEvent.ACTION_DOWN) imageTouchStartDrag(view);
				 imageTouchEventBranch(view,event);
				 bReturnValue = true;
				 break;
	         case R.id.dynamic_grid: 
	             gridviewTouchStartDrag(view,event);
	             break;
			 }
			 return bReturnValue;
		           
		}
	}
	
	/**
	 * Maps a slot tag, or "DynamicFragment6" for the grid, to its drag source code. An unknown tag
	 * leaves the previous value in place.
	 */
	private void selectEnterItem(String enter) {
		if(enter.equals("DynamicFragment1"))
			StartDragAction = BLOCK_SCENE1;
		else if(enter.equals("DynamicFragment2"))
			StartDragAction = BLOCK_SCENE2;
		else if(enter.equals("DynamicFragment3"))
			StartDragAction = BLOCK_SCENE3;
		else if(enter.equals("DynamicFragment4"))
			StartDragAction = BLOCK_SCENE4;
		else if(enter.equals("DynamicFragment5"))
			StartDragAction = BLOCK_SCENE5;
		else if(enter.equals("DynamicFragment6"))
			StartDragAction = GRID_VIEW;
		Log.d(TAG,"StartAction:"+StartDragAction);
	}
	
	/**
	 * Any touch on the grid hides the seek bar. On ACTION_DOWN, pointToPosition turns the touch
	 * point into an adapter position, and a negative result (a touch between cells) starts no
	 * drag.
	 */
	private void gridviewTouchStartDrag(View view,MotionEvent event) {
		 final int action = event.getAction();
		 hideSecondView();
		 switch (action & MotionEvent.ACTION_MASK) {
		 case MotionEvent.ACTION_DOWN: 
			final int position = mGridView.pointToPosition((int) event.getX(), (int) event.getY());
			if(position >= 0) {
				selectEnterItem("DynamicFragment6");
				selectGridViewItem = position;
				Log.d("TAG", "selectGridViewItem:"+selectGridViewItem);
				// The clip carries the scene key, but the drop handler reads the scene from
				// mSceneList through selectGridViewItem instead.
				ClipData.Item clipItem = new ClipData.Item(mSceneList.get(position).getSceneKey());
				
	            String[] clipDescription = new String[1];
	            clipDescription[0] = ClipDescription.MIMETYPE_TEXT_PLAIN; 
	            
	            ClipData dragData = new ClipData(mSceneList.get(position).getSceneKey(),clipDescription,clipItem);
	
	            // Children are counted from the first visible cell, not from adapter position 0.
	            View.DragShadowBuilder myShadow = new View.DragShadowBuilder(((GridView) view).getChildAt(
	            		position - ((GridView) view).getFirstVisiblePosition()));
	            
	            view.startDrag(dragData,  // the data to be dragged
						        myShadow,  // the drag shadow builder
						        view,      // local state
						        0          // flags
								);			
			}
		 }
    }
	
	/**
	 * Looks up the slot's stored scene key in the device's scene membership and shows that scene
	 * type's image. Nothing changes if the slot is empty or the scene no longer exists. The log
	 * line uses the slot key as its tag.
	 */
	private void setDynamicDrawable(ImageView slotView,String slotKey) {
		Log.d(slotKey,"setDynamicDrawable:"+slotKey);
		if(mDynamicList.get(slotKey) != null) {
			SceneState scene = mController.getSystemDevice().
					getSceneMembership().get(mDynamicList.get(slotKey).getDynamickey());
			if(scene != null) {
				slotView.setImageResource(BasicSceneModule.getModuleImage(scene.getSceneType()));
			}
		}
	}
	
	/**
	 * Highlights a slot while a drag hovers over it, but only for drags that started in the grid;
	 * drags between slots leave the backgrounds alone.
	 */
	private void moveToFocusBlock(View v) {
		switch(v.getId()) {
		case R.id.dynamicScene1:
			if(StartDragAction == GRID_VIEW)
				scene1.setBackgroundResource(R.drawable.blockbackground);
			break;
		case R.id.dynamicScene2:
			if(StartDragAction == GRID_VIEW)
				scene2.setBackgroundResource(R.drawable.blockbackground);
			break;
		case R.id.dynamicScene3:
			if(StartDragAction == GRID_VIEW)
				scene3.setBackgroundResource(R.drawable.blockbackground);
			break;
		case R.id.dynamicScene4:
			if(StartDragAction == GRID_VIEW)
				scene4.setBackgroundResource(R.drawable.blockbackground);
			break;
		case R.id.dynamicScene5:
			if(StartDragAction == GRID_VIEW)
				scene5.setBackgroundResource(R.drawable.blockbackground);
			break;
		}
	}
	
	/**
	 * Removes the highlight that moveToFocusBlock set when a grid drag leaves the slot.
	 */
	private void leaveFocusBlock(View v) {
		switch(v.getId()) {
		case R.id.dynamicScene1:
			if(StartDragAction == GRID_VIEW)
				scene1.setBackgroundResource(android.R.color.transparent);
			break;
		case R.id.dynamicScene2:
			if(StartDragAction == GRID_VIEW)
				scene2.setBackgroundResource(android.R.color.transparent);
			break;
		case R.id.dynamicScene3:
			if(StartDragAction == GRID_VIEW)
				scene3.setBackgroundResource(android.R.color.transparent);
			break;
		case R.id.dynamicScene4:
			if(StartDragAction == GRID_VIEW)
				scene4.setBackgroundResource(android.R.color.transparent);
			break;
		case R.id.dynamicScene5:
			if(StartDragAction == GRID_VIEW)
				scene5.setBackgroundResource(android.R.color.transparent);
			break;
		}
	}
	
	/**
	 * Handles a drop on view v according to the drag source. Grid onto a slot assigns that scene
	 * with the one-argument DynamicInfo, replacing any earlier scene. A slot dropped on itself
	 * becomes the only highlighted slot. A slot onto another slot changes nothing. A slot onto the
	 * grid clears the source slot. Grid onto grid clears all highlights. For example, dragging
	 * grid cell 2 onto slot 3 stores mSceneList.get(2)'s key under "DynamicFragment3".
	 */
	private void lastToLeaveBlock(View v) {
		switch(v.getId()) {
		case R.id.dynamicScene1:
			if(StartDragAction == GRID_VIEW) {
				SceneState scene = mSceneList.get(selectGridViewItem);
				mDynamicList.put("DynamicFragment1", new DynamicInfo(scene.getSceneKey()));
				setDynamicDrawable(scene1,"DynamicFragment1");
				scene1.setBackgroundResource(android.R.color.transparent);
			}else if(StartDragAction == BLOCK_SCENE1) {
				refreshLastToLeaveImageBackground(scene1);
			}
			break;
		case R.id.dynamicScene2:
			if(StartDragAction == GRID_VIEW) {
				SceneState scene = mSceneList.get(selectGridViewItem);
				mDynamicList.put("DynamicFragment2", new DynamicInfo(scene.getSceneKey()));
				setDynamicDrawable(scene2,"DynamicFragment2");
				scene2.setBackgroundResource(android.R.color.transparent);
			}else if(StartDragAction == BLOCK_SCENE2) {
				refreshLastToLeaveImageBackground(scene2);
			}
			break;
		case R.id.dynamicScene3:
			if(StartDragAction == GRID_VIEW) {
				SceneState scene = mSceneList.get(selectGridViewItem);
				mDynamicList.put("DynamicFragment3", new DynamicInfo(scene.getSceneKey()));
				setDynamicDrawable(scene3,"DynamicFragment3");
				scene3.setBackgroundResource(android.R.color.transparent);
			}else if(StartDragAction == BLOCK_SCENE3) {
				refreshLastToLeaveImageBackground(scene3);
			}
			break;
		case R.id.dynamicScene4:
			if(StartDragAction == GRID_VIEW) {
				SceneState scene = mSceneList.get(selectGridViewItem);
				mDynamicList.put("DynamicFragment4", new DynamicInfo(scene.getSceneKey()));
				setDynamicDrawable(scene4,"DynamicFragment4");
				scene4.setBackgroundResource(android.R.color.transparent);
			}else if(StartDragAction == BLOCK_SCENE4) {
				refreshLastToLeaveImageBackground(scene4);
			}
			break;
		case R.id.dynamicScene5:
			if(StartDragAction == GRID_VIEW) {
				SceneState scene = mSceneList.get(selectGridViewItem);
				mDynamicList.put("DynamicFragment5", new DynamicInfo(scene.getSceneKey()));
				setDynamicDrawable(scene5,"DynamicFragment5");
				scene5.setBackgroundResource(android.R.color.transparent);
			}else if(StartDragAction == BLOCK_SCENE5) {
				refreshLastToLeaveImageBackground(scene5);
			}
			break;
		case R.id.dynamic_grid:
			if(StartDragAction != GRID_VIEW) {
				deleteImageView(v);
			}else {
				refreshLastToLeaveImageBackground(null);
			}
			break;
		}
		
		// Reset so that hover events from the next drag do not use this drag's source.
		StartDragAction = NONE;
	}
	
	/**
	 * The slot cleared is the drag source, not v (v is the grid here). Its tag is rebuilt from
	 * StartDragAction; for example, 4 gives "DynamicFragment4". The placeholder image returns and
	 * the entry is removed, so the next save removes that dynamic from the controller.
	 */
	private void deleteImageView(View v) {
		String enter = "DynamicFragment"+StartDragAction;
		Log.d(TAG,"deleteImageView:"+v.getId());
		if(enter.equals("DynamicFragment1")) {
			scene1.setBackgroundResource(android.R.color.transparent);
			scene1.setImageResource(R.drawable.scene_movbox);
			mDynamicList.remove("DynamicFragment1");
		}		
		else if(enter.equals("DynamicFragment2")) {
			scene2.setBackgroundResource(android.R.color.transparent);
			scene2.setImageResource(R.drawable.scene_movbox);
			mDynamicList.remove("DynamicFragment2");
		}
		else if(enter.equals("DynamicFragment3")) {
			scene3.setBackgroundResource(android.R.color.transparent);
			scene3.setImageResource(R.drawable.scene_movbox);
			mDynamicList.remove("DynamicFragment3");
		}
		else if(enter.equals("DynamicFragment4")) {
			scene4.setBackgroundResource(android.R.color.transparent);
			scene4.setImageResource(R.drawable.scene_movbox);
			mDynamicList.remove("DynamicFragment4");
		}
		else if(enter.equals("DynamicFragment5")) {
			scene5.setBackgroundResource(android.R.color.transparent);
			scene5.setImageResource(R.drawable.scene_movbox);
			mDynamicList.remove("DynamicFragment5");
		}
		else if(enter.equals("DynamicFragment6")) {
		}
		
		// Any drop on the grid hides the seek bar, even when no slot was cleared.
		hideSecondView();
	}
	
	
	/**
	 * After a drop on a slot, shows the seek bar only if that slot is the one chosen by the last
	 * ACTION_DOWN, and hides it otherwise. A drop on the grid falls through the switch and leaves
	 * visibility as it was.
	 */
	private void checkLeavePosAndshowSeekBar(View v,DragEvent event) {
		
		switch(v.getId()) {
		case R.id.dynamicScene1:
			if(selectImageViewItem == "DynamicFragment1")
				showSecondView();
			else
				hideSecondView();
			break;
		case R.id.dynamicScene2:
			if(selectImageViewItem == "DynamicFragment2")
				showSecondView();
			else
				hideSecondView();
			break;
		case R.id.dynamicScene3:
			if(selectImageViewItem == "DynamicFragment3")
				showSecondView();
			else
				hideSecondView();
			break;
		case R.id.dynamicScene4:
			if(selectImageViewItem == "DynamicFragment4")
				showSecondView();
			else
				hideSecondView();
			break;
		case R.id.dynamicScene5:
			if(selectImageViewItem == "DynamicFragment5")
				showSecondView();
			else
				hideSecondView();
			break;
		}
	}
	/**
	 * Writes each slot in order. An empty slot, or one whose scene is no longer in the device
	 * membership, is removed from the controller and queued with zeros. Any other slot is added,
	 * or removed and re-added, and queued with its scene number and seconds. For example,
	 * "DynamicFragment2" holding "sceneId7" for 30 s becomes DynamicDetailsInfo(0, 1, 7, 30).
	 */
	private void updateDynamicSetting() {
		
		String[] listTag =  { "DynamicFragment1",
				 			   "DynamicFragment2",
				 			   "DynamicFragment3",
				 			   "DynamicFragment4",
				 			   "DynamicFragment5"};
		
		mDynamicSceneQueue.clear();
		for(String slotKey : listTag) {
			
			DynamicInfo info = mDynamicList.get(slotKey);
			// Takes the text after "DynamicFragment", "1" to "5"; subtracting one gives the
			// zero-based slot index.
			String dynamicId = slotKey.substring("DynamicFragment".length(), slotKey.length());
			
			if(info == null) {
				mDynamicController.removeDynamic(slotKey);
				mDynamicSceneQueue.add(new DynamicDetailsInfo(0,Integer.parseInt(dynamicId)-1,0,0));
			}else {
				// Expects the scene key to be "sceneId" followed by an integer. Integer.parseInt
				// below throws NumberFormatException for any other suffix.
				String sceneId = info.getDynamickey().substring("sceneId".length(), info.getDynamickey().length());
				// Looks the scene up again, since it may have been deleted after the slot was
				// filled.
				SceneState scene = mController.getSystemDevice().getSceneMembership().get("sceneId"+sceneId);
				if(scene == null) {
					mDynamicController.removeDynamic(slotKey);
					mDynamicSceneQueue.add(new DynamicDetailsInfo(0,Integer.parseInt(dynamicId)-1,0,0));
				}else {
					//new slot: add its dynamic
					if(mDynamicController.getAllDynamics().get(slotKey)== null) {
						mDynamicController.addDynamic(slotKey,info.getDynamickey(),info.getDynamicSecond());
						mDynamicSceneQueue.add(new DynamicDetailsInfo(0,Integer.parseInt(dynamicId)-1,Integer.parseInt(sceneId),info.getDynamicSecond()));
					} else {
						//update the slot's dynamic
						mDynamicController.removeDynamic(slotKey);
						mDynamicController.addDynamic(slotKey,info.getDynamickey(),info.getDynamicSecond());
						mDynamicSceneQueue.add(new DynamicDetailsInfo(0,Integer.parseInt(dynamicId)-1,Integer.parseInt(sceneId),info.getDynamicSecond()));
					}
						
				}
			}
			// The same queue object is passed after each slot, so the call made on the last
			// iteration carries all five entries.
			mController.setupDynamicSceneQueue(mDynamicSceneQueue);

		}
		
		// Leaves the fragment once the settings are written.
		getFragmentManager().popBackStack();
		
	}
	
	/**
	 * Gives the matching slot the block background and clears every other slot. Views are compared
	 * by reference, so passing null clears all five.
	 */
	private void refreshLastToLeaveImageBackground(ImageView view) {
		
		for(ImageView v : imageSceneList) {
			if(v == view)
				v.setBackgroundResource(R.drawable.blockbackground);
			else
				v.setBackgroundResource(android.R.color.transparent);
			
		}
	}
	
    @SuppressLint("NewApi")
	class MyDragListener implements View.OnDragListener {
		/**
		 * Returns true for every event, including ACTION_DRAG_STARTED, so every slot and the grid
		 * keep receiving enter, exit and drop events for the drag.
		 */
		@Override
		public boolean onDrag(View v, DragEvent event) {
			
			// Handles each of the expected events 
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED:
					moveToFocusBlock(v);
					Log.d(TAG,"STARTED_ACTION_DRAG_ENTERED");
					break;
					
				case DragEvent.ACTION_DRAG_EXITED:
					leaveFocusBlock(v);
					Log.d(TAG,"STARTED_ACTION_DRAG_EXITED");
					break;
				case DragEvent.ACTION_DROP:
					// The drop is applied before the seek bar check, so a newly filled slot
					// already has its entry.
					lastToLeaveBlock(v);
					checkLeavePosAndshowSeekBar(v,event);
					Log.d(TAG,"STARTED_ACTION_DROP");
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					// Clears the source wherever the drag ends, including a release outside any
					// listening view. The fall-through into default does nothing more.
					StartDragAction = NONE;
					Log.d("dragtrace","ACTION_DRAG_ENDED");
				default:
				    break;
		        }
			
			return true;
		}
	}
	 
    private MyTouchClickListener mMyTouchClickListener = null;
    private MyDragListener mMyDragListener = null;
	/**
	 * Grid position of the most recent grid drag, used as an index into mSceneList when that drag
	 * is dropped on a slot.
	 */
	private int selectGridViewItem = 0;
	
	
	/**
	 * Formats seconds as mm:ss; for example, 75 gives "01:15".
	 */
	private void refreshSecondView(String tag,int second) {
		int minutes = second /60;
		int seconds = second % 60;
		mSecondView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
		
	}
	/**
	 * INVISIBLE keeps the views' layout space, so the slots do not shift when the seek bar is
	 * shown or hidden.
	 */
	private void hideSecondView() {
		mSecRelativeLayout.setVisibility(View.INVISIBLE);
		mSecondSeekbar.setVisibility(View.INVISIBLE);
		mSecondView.setVisibility(View.INVISIBLE);

		
	}
	private void showSecondView() {
		mSecRelativeLayout.setVisibility(View.VISIBLE);
		mSecondSeekbar.setVisibility(View.VISIBLE);
		mSecondView.setVisibility(View.VISIBLE);
	}
	/**
	 * Slot key chosen by the last ACTION_DOWN on a filled slot, or null. Seek bar changes are
	 * written into this slot's entry.
	 */
	private String selectImageViewItem = null;
	
	
	SeekBar.OnSeekBarChangeListener secondSeekbarListener = new SeekBar.OnSeekBarChangeListener() { 
	    @Override 
	    public void onStopTrackingTouch(SeekBar seekBar) { 
	    } 
	   
	    @Override 
	    public void onStartTrackingTouch(SeekBar seekBar) { 
	    } 
	   
	    @Override 
	    public void onProgressChanged(SeekBar seekBar, int second, boolean changed) { 
	    	// The maximum is set to 120 on every change, so progress, and hence a slot's duration,
	    	// ranges from 0 to 120 seconds.
	    	seekBar.setMax(120);
	    	// A progress of 0 and a null selection are both ignored, so the bar never stores less
	    	// than 1 second. For example, progress 45 shows "00:45" and sets the selected entry to
	    	// 45.
	    	if(second >= 1 && selectImageViewItem != null) {
	    		refreshSecondView(selectImageViewItem,second);
	    		mDynamicList.get(selectImageViewItem).setDynamicSecond(second);
	    	}
	    } 
	}; 
	
}
