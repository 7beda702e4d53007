/*
 * Shows the controller's lights or groups as checkable items, twelve to a page, and runs one batch
 * job on the checked items, chosen by the "id" argument: remove from getDevices (4), remove from
 * getGroups (5), edit one group's members (6), or associate discovered devices (9). Each job fills
 * a queue or map from the checked items and sends one request to the DeviceController. The
 * matching listener callback (onDeviceRemoved, groupsUpdated or deviceAssociated) then sends the
 * next request until none are left, and the fragment pops itself off the back stack. mList feeds
 * the pages, the job queues and every lookup, so it is rebuilt and re-paged whenever the device
 * set changes.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.dialogDiscoveryFromNotify.DiscoveryNotifySingleton;
import com.alderix.group.CheckedListItem;
import com.alderix.group.ItemListener;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.listener.AssociationListener;
import com.alderix.listener.GroupListener;
import com.alderix.listener.RemovedListener;
import com.alderix.pagerView.GridFragmentMinor;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.pagerView.PagerIndicator;
import com.alderix.single.SingleDevice;
import com.alderix.smartbulb.R;
import com.calterex.mesh.LightModelApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class TabFragmentLightEdit extends BaseContainerFragment implements RemovedListener,
	ItemListener, GroupListener, AssociationListener
{
	private static final String TAG = "TabFragment_LightEdit";

	/**
	 * Edit states; only STATE_EDIT_GROUP is ever assigned here (tag 6), and groupsUpdated uses it
	 * to decide whether to send the next queued membership change.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_EDIT_GROUP = 1;
	private static final int STATE_EDIT_DEVICE = 2;	
	/**
	 * Delay between starting discovery and collecting checked devices for association, and the
	 * delay before a re-association is retried.
	 */
	private static final int WAIT_ASSOCIATING_PERIOD_MS = 500;
	private static final int RESTART_ASSOCIATING_PERIOD_MS = 60000;
	private ProgressDialog mProgress;
	private ImageButton mSelectAll;
	private ImageButton mUnSelectAll;
	private TextView mSelectText;
	private TextView mUnSelectText;
	private DeviceController mController;
	private ViewPager awesomePager;
	public PagerIndicator mIndicator;
	/**
	 * Job selector taken from the "id" argument; it picks the list source in addAllDevice, the
	 * menu action, and the branch in notifySaveDevice.
	 */
	private int mTypeTAG = 0;
	/**
	 * Device id of the group being edited in tag 6, read from the "select_device_item" argument.
	 */
	private int mEditDevice = 0;
	/**
	 * Set once the "remove locally?" prompt has been shown for a removal batch, so onDeviceRemoved
	 * does not ask twice; reset at the start of each batch.
	 */
	private boolean mFirstQueryRemoveLocal = false;
	/**
	 * All items on screen, each a CheckedListItem, sorted by sortDeviceItems before paging.
	 */
	ArrayList<ITypeArrayList> mList = new ArrayList<ITypeArrayList>();
	/**
	 * Items whose remote removal failed, offered for local removal once the queue is empty.
	 */
	ArrayList<ITypeArrayList> mEditLocalList = new ArrayList<ITypeArrayList>();
	/**
	 * Checked items still waiting for removal or association; polled one at a time as each
	 * controller callback arrives.
	 */
	Queue<ITypeArrayList> mEditList = new LinkedList<ITypeArrayList>();
    /**
     * mEditSize is the batch size and mEditCount the 1-based number of the device being
     * associated, shown as "count/size" in the progress dialog.
     */
    private int mEditSize = 0;
    private int mEditCount = 0;
	private TabFragmentLightEdit mfragment;
	private PagerAdapter mPagerAdapter;
	Handler mHandler = new Handler();
	private int mState = STATE_NORMAL;
	private Device mSelectedDevice = null;
	private GroupList mEditGroupList = null;
	/**
	 * Pending membership edits keyed by device id. Each entry holds that device's full new
	 * membership list, so one setDeviceGroups call per device is enough.
	 */
	private SparseArray<GroupList> mModifiedGroups = new SparseArray<GroupList>();
    /**
     * The item last sent to associateDevice, kept so reAssociation can send the same device again.
     */
    ITypeArrayList mBackupReAssDevice;

	@Override
	public void onAttach(Activity activity) {	
		super.onAttach(activity);
		try {
			// The host activity must implement DeviceController; every device operation in this
			// fragment goes through it.
			mController = (DeviceController) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DeviceController callback interface.");
		}
		Log.d(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so inner listeners and callbacks can pass this fragment to the controller as the
		// result listener.
		this.mfragment = this;
		// One dialog is reused for every progress message; showProgress only updates its text and
		// shows it again.
		mProgress = new ProgressDialog(this.getActivity());
		Log.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_viewpager_lightedit, container, false);
		this.awesomePager = (ViewPager) view.findViewById(R.id.lighteditpager);
		this.mIndicator = (PagerIndicator) view.findViewById(R.id.lighteditpagerIndicator);
		this.mSelectAll = (ImageButton) view.findViewById(R.id.light_select_All);
		this.mUnSelectAll = (ImageButton) view.findViewById(R.id.light_unselect_All);
		this.mSelectText = (TextView) view.findViewById(R.id.light_select_All_text);
		this.mUnSelectText = (TextView) view.findViewById(R.id.light_unselect_All_text);
		// Click does the select-all or unselect-all work; touch only changes how the two buttons
		// look while the finger moves.
		this.mSelectAll.setOnClickListener(mSelectButtonListener);
		this.mUnSelectAll.setOnClickListener(mSelectButtonListener);		
		this.mSelectAll.setOnTouchListener(mSelectTouchButtonListener);
		this.mUnSelectAll.setOnTouchListener(mSelectTouchButtonListener);		
		
		// Retrieve fragment arguments
		Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			this.mTypeTAG = bundle.getInt("id");
			// Only the group-edit job needs to know which group is being edited.
			if(this.mTypeTAG == TYPEConstant.TYPE_KEY_GROUPEDIT)
				this.mEditDevice = bundle.getInt("select_device_item");
			Log.d(TAG, "Fragment.startAlarmDetailsActivity:" + mTypeTAG);
		}
		
		// Builds the list and pages right away, so the pager is ready before onResume.
		downloadDefaultParam();
		Log.d(TAG, "onCreateView");
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		this.setHasOptionsMenu(true);

		Log.d(TAG, "onResume");		
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Discovery stops when the fragment is no longer visible. The list stays, since the pages
		// still show it when the fragment comes back; it is dropped in onDestroy.
		mController.discoverDevices(false, false, null);		
		this.setHasOptionsMenu(false);
		mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		DiscoveryNotifySingleton.getInstance().onStop();
		Log.d(TAG, "onStop");		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mList.clear();
	}

	private void downloadDefaultParam()
	{
		// addAllDevice only appends, so the list is cleared first to avoid duplicates.
		mList.clear();
		addAllDevice();
		
		switch (this.mTypeTAG)
		{
      case TYPEConstant.TYPE_KEY_GROUPEDIT:
				// Finds the group whose id equals mEditDevice, skipping ids 131072 and 0; if none
				// matches, mSelectedDevice stays null.
				for (Device device : mController.getGroups()) 
				{
					if (device.getDeviceId() != Device.DEVICE_ID_SYSTEM && device.getDeviceId() != 0)
						if (device.getDeviceId() == mEditDevice)
						{
							mSelectedDevice = device;
						}
				}
				mState = STATE_EDIT_GROUP;
				// Pre-checks every listed device whose membership values already include the
				// edited group, so the grid opens showing current members. Calling
				// setDeviceCheckBoxState does not add entries to mModifiedGroups, so only changes
				// the user makes are sent.
				for (ITypeArrayList device : mList) 
				{
                    Device d = ((CheckedListItem)device).getDevice();
					if (((SingleDevice)d).getGroupMembership().contains(mSelectedDevice.getDeviceId()))
						if (d instanceof SingleDevice)
						{
							setDeviceCheckBoxState(d.getDeviceId(), true, false);
						}
				}
				break;				
		}		
		// Sorts and pages the list once it is filled and pre-checked.
		notifyRefreshDevice();
	}

	public void setDeviceCheckBoxState(int deviceId, boolean checked, boolean animated)
	{
		// Looks the item up by device id rather than by position, so it works whatever page the
		// item is on.
		CheckedListItem item = getItem(deviceId);
		setItemCheckBoxState(item, checked, animated);
	}

	private void setItemCheckBoxState(CheckedListItem item, boolean checked, boolean animated)
	{
		// Does nothing for an unknown id or when the state is already the requested one.
		if (item == null)
			return;
		if (item.isChecked() == checked)
			return;

		item.setChecked(checked);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears inherited items so only the single action for the current job is shown.
		menu.clear();
		switch (this.mTypeTAG)
		{
      case TYPEConstant.TYPE_KEY_GROUPEDIT:
				menu.add(0, R.id.action_edit_Device, 0, R.string.edit)
					.setIcon(R.drawable.function_ok)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
      case TYPEConstant.TYPE_KEY_LIGHTREMOVE:
				menu.add(0, R.id.action_remove_Device, 0, R.string.remove)
					.setIcon(R.drawable.function_ok)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
      case TYPEConstant.TYPE_KEY_GROUPREMOVE:
				menu.add(0, R.id.action_remove_Device, 0, R.string.remove)
					.setIcon(R.drawable.function_ok)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
      case TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED:
                menu.add(0, R.id.action_add_Device, 0, R.string.edit)
                    .setIcon(R.drawable.function_ok)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				break;
		}
		Log.d(TAG, TAG+"_onCreateOptionsMenu");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
      case android.R.id.home:
				// The up arrow leaves the editor without sending anything.
				this.getFragmentManager().popBackStack();
				break;
      case R.id.action_remove_Device:
          notifySaveDevice(mTypeTAG);
          break;
      case R.id.action_add_Device:
      {
          // Association starts discovery with this fragment as listener, then waits
          // WAIT_ASSOCIATING_PERIOD_MS before delayAssCallback collects the checked devices and
          // starts the chain.
          mController.discoverDevices(true, false, this);
          mHandler.postDelayed(delayAssCallback, WAIT_ASSOCIATING_PERIOD_MS);
          break;
      }
          case R.id.action_edit_Device:
            notifySaveDevice(mTypeTAG);
            break;
      default:
      break;
		}

		// Always passes the item on to the superclass, even after handling it here.
		return super.onOptionsItemSelected(item);
	}
	
	private void notifySaveDevice(int typeId)
    {
		switch (typeId)
		{
      case TYPEConstant.TYPE_KEY_GROUPEDIT:
            // Sends only the first pending device. groupsUpdated sends each later one after the
            // previous update reports success, so at most one setDeviceGroups call is in flight at
            // a time.
            if(mModifiedGroups.size() > 0)
            {
                // SparseArray keeps keys sorted, so valueAt(0) is the pending change with the
                // smallest device id.
                mEditGroupList = mModifiedGroups.valueAt(0);
                CheckedListItem item = getItem(mEditGroupList.deviceId);
                mSelectedDevice = item.getDevice();
                mModifiedGroups.removeAt(0);
                sendGroupUpdate();
            }
            else
            {
                Toast.makeText(getActivity(), getActivity().getString(R.string.group_no_changes), Toast.LENGTH_SHORT).show();
                // With nothing changed, no request is sent and no progress dialog is shown.
                mEditGroupList = null;
            }
			Log.d(TAG, "notifySaveDeviceTYPE_KEY_GROUPEDIT");
			return;				
      case TYPEConstant.TYPE_KEY_LIGHTREMOVE:
				// Each removal batch starts fresh: empty queue, no earlier failures, and the
				// local-removal prompt not yet shown.
				mEditList.clear();
				mEditLocalList.clear();
				mFirstQueryRemoveLocal = false;
                // Queues the checked items in sorted list order; removeDeviceCallback removes them
                // in that same order.
                for( ITypeArrayList e : mList)
                {
                	CheckedListItem item = (CheckedListItem)e;
    				if (item.isChecked())
    				{
                        mEditList.add(e);
    				}
    			}
				// Nothing is removed until the user confirms; an empty queue still shows the
				// prompt, and on "yes" removeDeviceCallback then does nothing.
				confirmRemovePrompt();
				Log.d(TAG, "notifySaveDeviceTYPE_KEY_LIGHTREMOVE");
				return;
      case TYPEConstant.TYPE_KEY_GROUPREMOVE:
				mEditList.clear();
				mEditLocalList.clear();
				mFirstQueryRemoveLocal = false;

                for( ITypeArrayList e : mList)
                {
                  CheckedListItem item = (CheckedListItem)e;
                  if (item.isChecked())
                      mEditList.add(e);
                }


				confirmRemovePrompt();
				Log.d(TAG, "notifySaveDeviceTYPE_KEY_GROUPREMOVE");
				return;
      case TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED:
      {
        mEditList.clear();
        mEditLocalList.clear();
        mFirstQueryRemoveLocal = false;
        // Collects the checked discovered devices in list order as the association queue.
        for(ITypeArrayList e: mList) {
					CheckedListItem item = (CheckedListItem)e;
          if(item.isChecked())                  // collect the checked devices
          {
              mEditList.add(e);
          }
        }
          mEditSize = 0;      // Remember the amount of devices to be associate for associating a progress percentage.
          mEditCount = 0;       // Index for partial associating progress
          // Example: three checked devices give mEditSize 3, and the dialog shows "1/3", "2/3",
          // "3/3" as confirmAssociation counts up.
          mEditSize = mEditList.size();
          confirmAssociation();

        Log.d(TAG, "notifySaveDeviceTYPE_KEY_LIGHT_ASSOCIATED");
        return;
      }
				}
	}

	private void notifyRefreshDevice()
	{
		// Sorting must happen before paging, since pages are cut from mList in order and positions
		// reported by the pages index into mList.
		sortDeviceItems();
		int index = 1;
        ArrayList<ITypeArrayList> a_list = new ArrayList<ITypeArrayList>();
		List<GridFragmentMinor> listFragments = new ArrayList<GridFragmentMinor>();
		for (int i = 0; i < mList.size(); i++)
		{
            a_list.add(mList.get(i));
			// Closes a page after every twelfth item and after the last one. Example: 25 items
			// give pages 1 to 3 holding 12, 12 and 1 items; an empty list gives no pages.
			if (((i + 1) % 12 == 0) || ((i + 1) == mList.size()))
			{
				listFragments.add(new GridFragmentMinor(index, a_list, mfragment, mTypeTAG));
                a_list = new ArrayList<ITypeArrayList>();
				index += 1;
			}
		}
		// A new adapter with new page fragments is built on every refresh, so check states shown
		// always come from the current mList.
		mPagerAdapter = new PagerAdapter(mfragment.getChildFragmentManager(), listFragments);
		mIndicator.setOnPageChangeListener(mPageChangeListener);
		awesomePager.setAdapter(mPagerAdapter);
		mIndicator.setViewPager(awesomePager);
	}

	private void addAllDevice()
	{
		// Tags 4 and 6 list from getDevices (6 via getDevices(20)), tag 5 from getGroups; id
		// 131072 is always skipped, and groups also skip id 0.
		switch (mTypeTAG)
		{
      case TYPEConstant.TYPE_KEY_LIGHTREMOVE:
				for (Device device : mController.getDevices()) 
				{
					if (device.getDeviceId() != Device.DEVICE_ID_SYSTEM)
						addRestoreDevice(device);
				}
				break;
			case TYPEConstant.TYPE_KEY_GROUPREMOVE:
				for (Device device : mController.getGroups()) 
				{
					if (device.getDeviceId() != Device.DEVICE_ID_SYSTEM && device.getDeviceId() != 0)
						addRestoreDevice(device);
				}
				break;
      case TYPEConstant.TYPE_KEY_GROUPEDIT:
        for (Device device : mController.getDevices(LightModelApi.MODEL_NUMBER))
				{
					if (device.getDeviceId() != Device.DEVICE_ID_SYSTEM)
						addRestoreDevice(device);
				}
				break;
      case TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED:
      {
          // for associated device
          AssociationSingleton singleton = AssociationSingleton.getInstance();
          // Tag 9 builds its items from the association singleton's discovered entries instead of
          // from the controller's known devices.
          java.util.List<ITypeArrayList> devices = singleton.getAssociationDevices();

          for(ITypeArrayList entry : devices )
          {

              // Each entry gets a temporary SingleDevice carrying its id, uuid hash and name, so
              // the grid and associateDevice can read it like any device.
              SingleDevice device = new SingleDevice(((TabFragmentLight.DeviceBasicData)(entry)).getDeviceId(), null,
                      ((TabFragmentLight.DeviceBasicData)(entry)).getDeviceUuidHash(), 0, 0);

              device.setName(((TabFragmentLight.DeviceBasicData)(entry)).getDeviceName());

              // Only entries whose id is 65536 are listed, with the RSSI shown as text; any other
              // entry is skipped.
              if(((TabFragmentLight.DeviceBasicData)(entry)).getDeviceId() == Device.DEVICE_ID_UNKNOWN)
              {
                  addRestoreDevice(device,String.format("%d", ((TabFragmentLight.DeviceBasicData)(entry)).getDeviceRssi()));
              }

          }
          break;
      }

		}
	}


	private void addRestoreDevice(Device device)
	{
		// Every item starts unchecked; selection state lives only in these items.
		CheckedListItem item = new CheckedListItem(false, device);
		mList.add(item);
	}
    private void addRestoreDevice(Device device, String rssi)
    {
        CheckedListItem item = new CheckedListItem(false, device);
        item.setDeviceRssi(rssi);
        mList.add(item);
    }

	public void showProgress(String message)
	{
		mProgress.setMessage(message);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Indeterminate and not cancelable, so the user cannot dismiss it while a request is
		// running; only hideProgress closes it.
		mProgress.setIndeterminate(true);
		mProgress.setCancelable(false);
		mProgress.show();
	}

	private void hideProgress()
	{
		mProgress.dismiss();
	}

	private void sortDeviceItems()
	{
		// Ordering rules: id 65536 first, then any item with a null name, then id 0, then items
		// that are both below 0x8000 or both at or above it compared by name ignoring case, and
		// mixed pairs by their hex text.
		Collections.sort(mList, new Comparator<ITypeArrayList>() {
			@Override
			public int compare(ITypeArrayList lhs, ITypeArrayList rhs)
			{
                CheckedListItem lhs_s = (CheckedListItem)lhs;
                CheckedListItem rhs_s = (CheckedListItem)rhs;
                // Ids are formatted as at least four hex digits, so special ids are matched by
                // text. Example: 0 becomes "0x0000" and 65536 becomes "0x10000".
                String sort1 = String.format("0x%04x", lhs_s.getDevice().getDeviceId());
				String sort2 = String.format("0x%04x", rhs_s.getDevice().getDeviceId());

				if(sort1.equals(String.format("0x%04x", Device.DEVICE_ID_UNKNOWN)) && !sort2.equals(sort1))
				{
					//	move to first place.
					return -1;
				}
				if(sort2.equals(String.format("0x%04x", Device.DEVICE_ID_UNKNOWN)) && !sort1.equals(sort2))
				{
					// move to last place.
					return 1;
				}
				if( lhs_s.getDevice().getName() == null || rhs_s.getDevice().getName() == null)
				{
					//	device name null check: a null name goes first, two null names are equal
					 return (lhs_s.getDevice().getName() == null ? -1 : 0) + (rhs_s.getDevice().getName() == null ? 1 : 0);
				}

				if(sort1.equals(String.format("0x%04x", 0)))
				{
					//	move to first place.
					return -1;
				}
				if(sort2.equals(String.format("0x%04x", 0)))
				{
					// move to last place.
					return 1;
				}
				if(lhs_s.getDevice().getDeviceId() < Device.DEVICE_ADDR_BASE
						&& rhs_s.getDevice().getDeviceId() < Device.DEVICE_ADDR_BASE)
				{
					// both are group.
					return lhs_s.getDevice().getName().compareToIgnoreCase(rhs_s.getDevice().getName());
				}
				else if(lhs_s.getDevice().getDeviceId() >= Device.DEVICE_ADDR_BASE
						&& rhs_s.getDevice().getDeviceId() >= Device.DEVICE_ADDR_BASE)
				{
					// both are light.
					return lhs_s.getDevice().getName().compareToIgnoreCase(rhs_s.getDevice().getName());
				}
				// Mixed pairs compare the formatted text character by character. Example: "0x0005"
				// sorts before "0x8001" because '0' comes before '8'.
				return sort1.compareToIgnoreCase(sort2);
			}
			
		});
	}
	
	private void confirmRemovePrompt() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getString(R.string.confirm_remove)).setCancelable(false)
            .setPositiveButton(getActivity().getString(R.string.yes),
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          // Removal is posted to the handler rather than run inside the dialog
                          // click.
                          mHandler.post(removeDeviceCallback);
                      }
                  })
            .setNegativeButton(getActivity().getString(R.string.no),
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          dialog.cancel();
                      }
                  });
		AlertDialog alert = builder.create();
		alert.show();
	}

    // Associates the next queued device, or finishes when the queue is empty.
    private void confirmAssociation()
    {

        // An empty queue ends the batch: the controller is told association is finished, the
        // dialog is closed and the fragment leaves.
        if(mEditList.size() <= 0)
        {
            mController.addDeviceWithSceneToQueue(null, true);              // No devices left to associate.
            hideProgress();
            this.getFragmentManager().popBackStack();
            return;
        }


        // Finds the next queued item and sends only that one; deviceAssociated calls back into
        // this method for the next, so the queue shrinks by one per round.
        for(ITypeArrayList e:mEditList)
        {
            mEditCount++;           // Counting the devices to associate.
            showProgress(getString(R.string.associating) + " " + mEditCount + "/" + mEditSize);
            CheckedListItem item = (CheckedListItem)e;   // get the first device.
            // Remembered before the request is sent, so a later deviceReAssociated retry targets
            // this same device.
            mBackupReAssDevice = e;
            // The association request is sent only when the controller reports no authorisation is
            // needed.
            if (!mController.isAuthRequired())
            {
                mController.associateDevice(((SingleDevice)item.getDevice()).getUuidHash());      // associate first device.
                mEditList.remove(e);    // delete a device from the list.
                break;
            }
            // A device that needs its short code, which this screen does not ask for, fails, so
            // the batch goes on to the next device and ends.
            mEditList.remove(e);
            deviceAssociated(false);
            break;
        }


    }

    // Ask whether the devices that could not be removed should be removed locally.
    private void confirmRemoveLocal() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getString(R.string.confirm_remove_local)).setCancelable(false)
	       .setPositiveButton(getActivity().getString(R.string.yes),
	               new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) 
	           {
	        	   // On "yes", every item whose remote removal failed is removed from local data.
	        	   removeDeviceLocalInfo();
	           }
	       })
	       .setNegativeButton(getActivity().getString(R.string.no), 
	    	       new DialogInterface.OnClickListener() 
	    	       {
	    	           public void onClick(DialogInterface dialog, int id) 
	    	           {
		            	   dialog.cancel();
		            	   // On "no", failed items stay in local data and the editor closes.
		            	   TabFragmentLightEdit.this.getFragmentManager().popBackStack();
		               }
	               });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeDeviceLocalInfo()
	{
		// The controller acts on its selected device id, so the id must be set right before each
		// removeDeviceLocally call.
		for(int i=0;mEditLocalList.size() > i;i++)
		{
			CheckedListItem item = (CheckedListItem)mEditLocalList.get(i);

			mController.setSelectedDeviceId(item.getDevice().getDeviceId());
			mController.removeDeviceLocally(mfragment);
		}
		
		// After local removal, the list is rebuilt from the controller so removed devices no
		// longer appear, before the fragment leaves.
		mEditLocalList.clear();
		mList.clear();
		addAllDevice();
		notifyRefreshDevice();
		this.getFragmentManager().popBackStack();
	}

	// Set selected device's group changes and show a progress loading.
	private void sendGroupUpdate() 
	{
		showProgress(getActivity().getString(R.string.group_update));
		// Sets the target device first, because setDeviceGroups acts on the selected device id;
		// the reply comes back through groupsUpdated.
		mController.setSelectedDeviceId(mEditGroupList.deviceId);
		mController.setDeviceGroups(mEditGroupList.groupMembership, mfragment);
		Log.d(TAG, "sendGroupUpdate");		
	}

	private CheckedListItem getItem(int deviceId)
	{
		// Linear search over mList; returns null when no item has that id.
		CheckedListItem item = null;
		for( ITypeArrayList e:mList)
        {
            if(((CheckedListItem)e).getDevice().getDeviceId() == deviceId)
            {
                item = (CheckedListItem)e;
                break;
            }
        }
		return item;
	}

	private void onItemAddtoModifyGroups(Device device, boolean checked)
	{
		// Looks up the edited group again, so mSelectedDevice is that group even after
		// notifySaveDevice or groupsUpdated replaced it with a member device.
		for (Device temp_device : mController.getGroups()) 
		{
			if (temp_device.getDeviceId() != Device.DEVICE_ID_SYSTEM  && temp_device.getDeviceId() != 0)
				if (temp_device.getDeviceId() == mEditDevice)
				{
					mSelectedDevice = temp_device;
				}
		}
		int groupId = mSelectedDevice.getDeviceId();
		List<Integer> groupMembership = ((SingleDevice)device).getGroupMembership();
		// The first change for a device copies its current membership, and later toggles edit that
		// copy. Example: a device in groups [3] checked for group 7 holds [3, 7]; unchecking it
		// again gives [3], and the entry is still sent.
		GroupList modifiedSingleDevice = mModifiedGroups.get(device.getDeviceId());
		if(modifiedSingleDevice == null)
		{
			modifiedSingleDevice = new GroupList(device.getDeviceId());
			modifiedSingleDevice.groupMembership.addAll(groupMembership);
			mModifiedGroups.put(device.getDeviceId(), modifiedSingleDevice);
		}
		if (checked)
		{
			// Checking adds the group id only if it is absent, so repeated checks never add
			// duplicates.
			if (modifiedSingleDevice.groupMembership.contains(groupId) == false)
			{   	
				int indexAdd = modifiedSingleDevice.groupMembership.indexOf(groupId);
				Log.d(TAG, "onItemAddtoModifyGroups_indexAdd1:" + indexAdd);
				modifiedSingleDevice.groupMembership.add(groupId);				
	            indexAdd = modifiedSingleDevice.groupMembership.indexOf(groupId);
	            Log.d(TAG, "onItemAddtoModifyGroups_indexAdd2:" + indexAdd);
			}
		}
		else
		{	   
			// Unchecking removes by index, so remove(int) drops the element at that position
			// rather than searching for an Integer object.
			int indexRemove = modifiedSingleDevice.groupMembership.indexOf(groupId);
			if (0 <= indexRemove)
			{
				modifiedSingleDevice.groupMembership.remove(indexRemove);
			}
		}		
	}
	
	private void onItemSelectedRefresh(int position, boolean checked)
	{
		// The position indexes mList in its sorted order, the same order the pages were cut from.
		CheckedListItem item = (CheckedListItem) mList.get(position);
		Log.d(TAG, "onItemOldSelected:" + String.format("0x%x", item.getDevice().getDeviceId())+ item.isChecked());
		item.setChecked(checked);
		item = (CheckedListItem) mList.get(position);
		Log.d(TAG, "onItemNewSelected:" + String.format("0x%x", item.getDevice().getDeviceId())+ item.isChecked());
		
		switch (mTypeTAG)
		{
		case TYPEConstant.TYPE_KEY_GROUPEDIT:
			onItemAddtoModifyGroups(item.getDevice(), checked);
			break;
		}

		// POSITION_NONE in the adapter makes this rebuild every page, so the new check state is
		// drawn.
		mPagerAdapter.notifyDataSetChanged();	
	}

	private void onItemSelectAllRefresh(boolean checked)
	{

        // Select all and unselect all set every item, including ones on other pages, and in tag 6
        // each item becomes a pending membership change.
        for(ITypeArrayList e:mList)
        {
            CheckedListItem item = (CheckedListItem)e;
            item.setChecked(checked);

            switch (mTypeTAG)
            {
                case TYPEConstant.TYPE_KEY_GROUPEDIT:
                    onItemAddtoModifyGroups(item.getDevice(), checked);
                    break;
            }

        }

        mPagerAdapter.notifyDataSetChanged();
	}
	
	private void menuSelectedAllDevice()
	{
    // Pressed look for select all while the finger moves; menuDefaultState puts both buttons back
    // after the click.
    mSelectAll.setImageResource(R.drawable.select_ov);
    mUnSelectAll.setImageResource(R.drawable.select);	
		mSelectText.setTextColor(getResources().getColor(R.color.menu_select_negative));
		mUnSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
	}

	private void menuUnSelectedAllDevice()
	{
    mSelectAll.setImageResource(R.drawable.select);
    mUnSelectAll.setImageResource(R.drawable.select_ov);		
		mSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
		mUnSelectText.setTextColor(getResources().getColor(R.color.menu_select_negative));
	}

	private void menuDefaultState()
	{
		mSelectAll.setImageResource(R.drawable.select);
		mUnSelectAll.setImageResource(R.drawable.select);
		mSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));
		mUnSelectText.setTextColor(getResources().getColor(R.color.menu_select_positive));		
	}

	
	private Runnable removeDeviceCallback = new Runnable() 
  {

      @Override
      public void run()
      {
          // Sends one removal per run; the next is posted from onDeviceRemoved, so requests never
          // overlap.
          if(mEditList.size() > 0)
		  {
              CheckedListItem item = (CheckedListItem)mEditList.poll();
              // The progress dialog is shown only for ids at or above 0x8000; removals below that
              // run without it.
              if (item.getDevice().getDeviceId() >= Device.DEVICE_ADDR_BASE)
                  showProgress(getActivity().getString(R.string.removing));

              mController.setSelectedDeviceId(item.getDevice().getDeviceId());
		      mController.removeDevice(mfragment);
	     }
      }
    };

    private Runnable delayAssCallback = new Runnable()
    {

        @Override
        public void run() {
            notifySaveDevice(mTypeTAG);
            // Clears any other pending copies of this callback, so repeated add taps do not start
            // the chain twice.
            mHandler.removeCallbacks(delayAssCallback);
        }
    };

    // Retries the association of the last device sent for association.
    private Runnable delayReAssCallback = new Runnable()
    {

        @Override
        public void run() {
            Log.d(TAG, "delayReAssCallback");
            // Runs RESTART_ASSOCIATING_PERIOD_MS after deviceReAssociated reports back.
            reAssociation();
        }
    };

	View.OnClickListener mSelectButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (view.getId())
			{
			case R.id.light_select_All:
				// Setting all items also records group changes in tag 6, then the buttons return
				// to their normal look.
				onItemSelectAllRefresh(true);
				menuDefaultState();				
				break;

			case R.id.light_unselect_All:
				onItemSelectAllRefresh(false);
				menuDefaultState();
				break;
			}
		}
	};	

	private View.OnTouchListener mSelectTouchButtonListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			// Only moves are handled, to highlight the button under the finger.
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) 
			{
				case MotionEvent.ACTION_MOVE:
					switch (v.getId()) 
					{
						case R.id.light_select_All :
							menuSelectedAllDevice();
							break;
						case R.id.light_unselect_All :
							menuUnSelectedAllDevice();
							break;
					}
					break;
			}
			// Returns false so the click listener still receives the click.
			return false;
		}
	};

	/**
	 * Page changes need no handling; the listener is set so the indicator has one.
	 */
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() 
	{
		
		@Override
		public void onPageSelected(int position) {}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		@Override
		public void onPageScrollStateChanged(int state) {}
	};

	private class PagerAdapter extends FragmentStatePagerAdapter
	{
		private List<GridFragmentMinor> fragments;

		public PagerAdapter(FragmentManager fm, List<GridFragmentMinor> listFragments)
		{
			super(fm);
			fragments = listFragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed, so notifyDataSetChanged recreates the pages instead of
			// keeping stale check states.
			return POSITION_NONE;
		}
	}	

	@Override
	public void onDeviceRemoved(int deviceId, boolean success)
	{
		// Each reply closes the dialog; removeDeviceCallback reopens it for the next id at or
		// above 0x8000.
		hideProgress();

		if (success)
		{
			// On success, removal continues while items remain queued. Once the queue is empty,
			// the user is asked once about earlier failures; with no failures, the list is rebuilt
			// and the fragment leaves.
			if(mEditList.size() > 0)
			{
				mHandler.post(removeDeviceCallback);
			}
			else if(mEditLocalList.size() > 0 && !mFirstQueryRemoveLocal)
			{
				mFirstQueryRemoveLocal = true;
				confirmRemoveLocal();
			}
			else if(mEditLocalList.size() <= 0)
			{
				mList.clear();
				addAllDevice();
				notifyRefreshDevice();
				mHandler.removeCallbacks(removeDeviceCallback);
				this.getFragmentManager().popBackStack();
			}
		}
		else
		{
			if(mEditList.size() > 0)
			{
				mHandler.post(removeDeviceCallback);
			}
			// The failed device is kept for local removal. When it was the last in the queue, the
			// prompt appears now and mFirstQueryRemoveLocal stops a second prompt.
			mEditLocalList.add(new CheckedListItem(true, mController.getDevice(deviceId)));
			if(mEditList.size() <= 0)
			{
				mFirstQueryRemoveLocal = true;
				confirmRemoveLocal();
				Log.d(TAG, "onDeviceRemoved:" + mEditList.size());
			}
		}
	}

	@Override
	public void onItemCheckStatusChanged(int deviceId, boolean checked)
	{
	}

	@Override
	public void onItemSelected(int position, boolean checked) 
	{
		onItemSelectedRefresh(position, checked);
	}

	@Override
	public void itemRename(int deviceId, String name)
	{
	}

	@Override
	public void itemRemove(int deviceId)
	{
	}

	@Override
	public void itemInfo(int deviceId)
	{
	}

	@Override
	public void itemModelsSupported(int deviceId)
	{
	}

  @Override
  public void onItemContextMenuClick(int menuGroupId, int position, int menuId) 
  {
      // Context menu actions change only how items are drawn, so the pages are just redrawn.
      mPagerAdapter.notifyDataSetChanged();
  }

	// Callback from device controller when a group update has finished.
	@Override
	public void groupsUpdated(int deviceId, boolean success, String message)
	{
		Log.d(TAG, "Group Updata:" + success);
		if (success)
		{
			((SingleDevice)mSelectedDevice).setGroupIds(mEditGroupList.groupMembership);
			// On success, the new membership is stored on mSelectedDevice, which is the member
			// device notifySaveDevice or the previous call picked. Then the next pending change is
			// sent, or the chain ends with the controller's message once the map is empty.
			if (mState == STATE_EDIT_DEVICE || mModifiedGroups.size() == 0)
			{
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				hideProgress();
			}
			else if (mState == STATE_EDIT_GROUP)
			{
				if(mModifiedGroups.size() > 0)
				{
					mEditGroupList = mModifiedGroups.valueAt(0);
					CheckedListItem item = getItem(mEditGroupList.deviceId);
					mSelectedDevice = item.getDevice();
					mModifiedGroups.removeAt(0);
					sendGroupUpdate();
				}
				else
				{
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					hideProgress();
				}
			}
		}
		else
		{
			// A failure stops the chain; the failed change goes back to mModifiedGroups, and the
			// pending changes stay there until the next edit action sends them.
			mModifiedGroups.put(mEditGroupList.deviceId, mEditGroupList);
			if (message != null) {
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			hideProgress();
		}
	}

    @Override
    public void newUuid(UUID uuid, int uuidHash, int rssi, int deviceId) {
    }

    @Override
    public void upgradeDeviceId(int uuidHash, int deviceId, String name)
    {

    }

    @Override
    public void deviceAssociated(boolean success)
    {

        Log.d(TAG, "deviceAssociated:");
        // A failed association is reported, but the chain still moves on to the next queued
        // device.
        if(!success)
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.association_fail), Toast.LENGTH_SHORT).show();
        }
        confirmAssociation();
    }

    // Reply on reAssociation
    @Override
    public void deviceReAssociated(boolean reScan)
    {
        Log.d(TAG, "deviceReAssociated:");
        if(!reScan)
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.association_fail), Toast.LENGTH_SHORT).show();
        }
        // Always schedules a retry of the last device sent, whether or not the controller asked to
        // scan again.
        mHandler.postDelayed(delayReAssCallback, RESTART_ASSOCIATING_PERIOD_MS);
    }

    // Get an associating device's progress percentage Callback from device controller.
    @Override
    public void associationProgress(final int progress, String message) {
        // Progress outside 0 to 100 is ignored, and text is updated only while the dialog is
        // already showing, so late reports cannot reopen it.
        if(progress < 0 || progress > 100)
            return;
        if(mProgress != null && mProgress.isShowing())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(getString(R.string.associating) + " " + mEditCount + "/" + mEditSize + " (" + progress + "%" + ")");
                }
            });
    }


	// Associates the last device sent for association once more.
    private void reAssociation()
    {
        Log.d(TAG, "reAssociation:enter");
        // Sends the remembered device's uuid hash again, then clears it so each association
        // request is retried at most once.
        if(mBackupReAssDevice != null)
        {
            Log.d(TAG, "reAssociation:start");
            CheckedListItem item = new CheckedListItem( ((CheckedListItem)mBackupReAssDevice).isChecked(), ((CheckedListItem)mBackupReAssDevice).getDevice());
            mController.associateDevice(((SingleDevice)item.getDevice()).getUuidHash());
            Log.d(TAG, "reAssociation:end : " + ((SingleDevice)item.getDevice()).getUuidHash());
            mBackupReAssDevice = null;
        }

    }


    /**
     * One device's pending group change: its id plus the complete membership list to send, which
     * starts as a copy of its current groups.
     */
    private class GroupList
	{
		public int deviceId;
		public List<Integer> groupMembership = new ArrayList<Integer>();
		
		public GroupList(int deviceId)
		{
			this.deviceId = deviceId;
		}
	}

}
