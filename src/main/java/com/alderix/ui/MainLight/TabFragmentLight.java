/*
 * Presents the controller's lights, or its light groups, as pages of grid cells in a ViewPager,
 * and sends the edits those pages report back to the hosting activity's DeviceController. One
 * list, mList, is rebuilt from the controller whenever a tab is picked. It is then sorted, cut
 * into pages of twelve and handed to a fresh PagerAdapter. mTypeTAG holds the active tab, 2 for
 * singles and 3 for groups, and decides what the add and remove menu items do. Light callbacks act
 * on the id last passed to setLightDeviceId. Adding singles runs a timed scan whose results go to
 * association and bridge detection, and onAttach must run first because every path uses
 * mController.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.device.DeviceState;
import com.alderix.device.LightState;
import com.alderix.device.PowState;
import com.alderix.dialogDiscoveryFromNotify.DiscoveryNotifySingleton;
import com.alderix.dialogSecurity.SecurityPassDialog;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.listener.AssociationListener;
import com.alderix.listener.DiscoveryListener;
import com.alderix.listener.LightStateListener;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.pagerView.PagerIndicator;
import com.alderix.single.SingleDevice;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class TabFragmentLight extends BaseContainerFragment implements AssociationListener,
        LightStateListener, DiscoveryListener {
    private static final String TAG = "TabFragment_Light";
    private ViewPager awesomePager;
    public PagerIndicator mIndicator;
    private PagerAdapter mPagerAdapter;
    /**
     * Static, so it is shared by every instance; scanTimeout is posted on it and onStop removes
     * that callback.
     */
    private static Handler mHandler = new Handler();
    private DeviceController mController;
    private ProgressDialog mProgress;
    /**
     * Set with mRemovePosition and read only by deviceAssociated: mRemovePosition is removed from
     * mList on success just when this is true, which also clears it.
     */
    private boolean mPositionKnown;
    /**
     * Index into mList, set by the short code dialog's OK button or by setRemovePosition, and
     * consumed by deviceAssociated.
     */
    private int mRemovePosition;
    private ImageButton mSingle;
    private ImageButton mGroup;
    private TextView mSingleText;
    private TextView mGroupText;
    private TabFragmentLight mfragment;

    /**
     * Stays 0 until downloadDefaultParam sets 2; the group button sets 3. Each GridFragmentMain
     * receives it, and the menu handlers switch on it.
     */
    private int mTypeTAG = 0;
    /**
     * Entries shown in the pager; every element is a DeviceBasicData, which the comparator and the
     * callbacks cast to.
     */
    ArrayList<ITypeArrayList> mList = new ArrayList<ITypeArrayList>();
    /**
     * Entries reported by newUuid during a scan, read by associationSeveralNewDevice; emptied on
     * every reload and in onStop.
     */
    ArrayList<ITypeArrayList> mNewDevice = new ArrayList<ITypeArrayList>();
    private int mSelectDeviceId = 32768;         // represents the selected light group/single

    /**
     * Both the input length limit and the length at which OK is enabled: five groups of four plus
     * four hyphens make 4*5+4 = 24.
     */
    private static final int MAX_SHORT_CODE_LENGTH = 24;
    /**
     * Reused for each getLightState request and cleared before it is refilled.
     */
    Queue<ITypeArrayList> mGetLightQueue = new LinkedList<ITypeArrayList>();
    /**
     * Placeholder uuid that marks entries built from devices the controller already holds; scan
     * results carry an uppercased UUID string instead.
     */
    public static final String RESTORE_DEVICE =
            "Restore Device";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement DeviceController; otherwise the cast fails and is
            // rethrown with a message naming the activity.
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
        // Self reference used inside the anonymous listeners and handed to GridFragmentMain and
        // DiscoveryNotifySingleton.
        mfragment = this;
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_viewpager_light, container, false);
        // A new dialog is made for each view; showProgress and hideProgress both assume it exists,
        // so they must not run before this point.
        mProgress = new ProgressDialog(getActivity());

        mfragment.getActivity().getActionBar().setTitle(
                getResources().getString(R.string.light_control));
        awesomePager = (ViewPager) rootView.findViewById(R.id.lightpager);
        mIndicator = (PagerIndicator) rootView.findViewById(R.id.lightpagerIndicator);

        mSingle = (ImageButton) rootView.findViewById(R.id.select_single);
        mGroup = (ImageButton) rootView.findViewById(R.id.select_group);

        mSingleText = (TextView) rootView.findViewById(R.id.select_single_text);
        mGroupText = (TextView) rootView.findViewById(R.id.select_group_text);

        mSingle.setOnClickListener(mSelectButtonListener);
        mGroup.setOnClickListener(mSelectButtonListener);

        // Must come after the view lookups above, because it enables the tab buttons and sets the
        // pager adapter.
        downloadDefaultParam();
        Log.d(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is switched on here and off in onStop, so add and remove show only while this
        // fragment is running.
        setHasOptionsMenu(true);
        Log.d(TAG, "OnResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Rebuilds the pager from the controller with the single tab selected, then empties the
        // found bulbs. mList stays while the view does, since the state replies and the pages use
        // it when the fragment comes back; it is emptied in onDestroyView.
        downloadDefaultParam();
        mNewDevice.clear();
        setHasOptionsMenu(false);
        // Cancels a pending scan tick, so a stopped fragment never finishes a scan or starts
        // association.
        mHandler.removeCallbacks(scanTimeout);
        Log.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mList.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu, so only add and remove are shown.
        menu.clear();
        menu.add(0, R.id.action_add_Device, 0, R.string.add).setIcon(R.drawable.function_added).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, R.id.action_remove_Device, 0, R.string.remove).setIcon(R.drawable.function_delete).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        Log.d(TAG, "onCreateOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add runs the tab's add action and remove opens the edit screen for the tab; the super
        // result is returned either way.
        switch (item.getItemId()) {
            case R.id.action_add_Device: {
                notifyAddDevice( mTypeTAG );
                break;
            }
            case R.id.action_remove_Device:
                enterEditMode( mTypeTAG);
                break;
            default:
                break;
        }
        Log.d(TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void reload() {
        downloadDefaultParam();
    }

    @Override
    public void setLightDeviceId(int deviceid) {
        // Records the target of the setRGBState, setLevel, setColorTemp, setCommWithRem and
        // setPower callbacks.
        mSelectDeviceId = deviceid;
    }


    @Override
    public void setRGBState(byte red, byte green, byte blue) {
        // Each light callback reads the selected device and does nothing when it is missing or has
        // no LIGHT state. Otherwise it changes that state object, stores it back with setState and
        // passes the device to setLocalLightState.
        Device light = mController.getDevice(mSelectDeviceId);
        if (light != null && light.getState(DeviceState.StateType.LIGHT) != null) {
            LightState state = (LightState) light.getState(DeviceState.StateType.LIGHT);
            state.setRed(red);
            state.setGreen(green);
            state.setBlue(blue);
            light.setState(state);
            mController.setLocalLightState(light);
        }
    }

    @Override
    public void setLevel(byte level) {
        Device light = mController.getDevice(mSelectDeviceId);
        if (light != null && light.getState(DeviceState.StateType.LIGHT) != null) {
            LightState state = (LightState) light.getState(DeviceState.StateType.LIGHT);
            state.setLevel(level);
            light.setState(state);
            mController.setLocalLightState(light);
        }
    }

    @Override
    public void setColorTemp(int temp) {
        Device light = mController.getDevice(mSelectDeviceId);
        if (light != null && light.getState(DeviceState.StateType.LIGHT) != null) {
            LightState state = (LightState) light.getState(DeviceState.StateType.LIGHT);
            // The int is passed unchanged to setKelvin; no range is checked here.
            state.setKelvin(temp);
            light.setState(state);
            mController.setLocalLightState(light);
        }
    }

    @Override
    public void setCommWithRem(boolean commState, boolean remState) {
        Device light = mController.getDevice(mSelectDeviceId);
        if (light != null && light.getState(DeviceState.StateType.LIGHT) != null) {
            LightState lightstate = (LightState) light.getState(DeviceState.StateType.LIGHT);
            lightstate.setCommState(commState);
            lightstate.setRememberState(remState);
            light.setState(lightstate);
            mController.setLocalLightState(light);
            // Copies the new comm flag to the matching grid entry so its cell redraws; the adapter
            // is notified once per match.
            for (ITypeArrayList item:mList)
            {
                if (((DeviceBasicData)item).getDeviceId() == light.getDeviceId())
                {
                    ((DeviceBasicData)item).setDeviceComm(commState);
                    mPagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void setPower(byte state) {
        Device light = mController.getDevice(mSelectDeviceId);
        // Needs both LIGHT and POWER state; the reported state (a PowerState ordinal) is set on
        // the device's POWER state object and the device is pushed through setLocalLightState.
        if (light != null && light.getState(DeviceState.StateType.LIGHT) != null &&
                light.getState(DeviceState.StateType.POWER) != null) {
            PowState powerState = (PowState) light.getState(DeviceState.StateType.POWER);
            powerState.setPowerState(com.calterex.mesh.PowerModelApi.PowerState.values()[state]);
            light.setState(powerState);
            mController.setLocalLightState(light);
        }
    }

    private void detectWithDiscoveryDevice() {
        DiscoveryNotifySingleton.getInstance();
        // The singleton is set up with this fragment in both arguments before its BLE wrapper is
        // built and its connection steps run, in this order.
        DiscoveryNotifySingleton.getInstance().setDefaultParam(mfragment, this);
        DiscoveryNotifySingleton.getInstance().initBleWrapperWithADATANotify();
        DiscoveryNotifySingleton.getInstance().connectionFinalWithAutoRecovery();
        DiscoveryNotifySingleton.getInstance().connectionBridgeDevice();
    }

    private void associationSeveralNewDevice() {
        AssociationSingleton.getInstance();
        // Starts an empty batch, so devices from earlier scans are not associated again.
        AssociationSingleton.getInstance().clean();
        for (ITypeArrayList element : mNewDevice) {
            DeviceBasicData info = (DeviceBasicData) element;
            if (!info.getDeviceUuid().equals(RESTORE_DEVICE))// skip devices already known to the controller
            {
                AssociationSingleton.getInstance().addAssociationDevice(element);
            }
        }

        // Only a batch that the singleton reports as several devices opens the edit screen in
        // association mode 9.
        if (AssociationSingleton.getInstance().isSeveralAssociationDevice()) {
            enterEditMode(TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED);
        }
    }

    private void downloadDefaultParam() {
        // Both lists are emptied first, so earlier scan results and entries never carry over into
        // the new pages.
        mList.clear();
        mNewDevice.clear();
        for (Device dev : mController.getDevices()) {
            // Id 131072 is never listed here, and the tab handlers and the group dialog skip it
            // the same way.
            if (dev.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                addRestoreDevice(dev);
                Log.d(TAG, "downloadDefaultParam:ListSize{" + mList.size() + "}DeviceId{" + dev.getDeviceId() + "}");
            }
        }
        menuSelectedSingle();
        // The tag must be set before notifyRefreshDevice, because each grid page is given the tag
        // when it is built.
        mTypeTAG = TYPEConstant.TYPE_KEY_LIGHT;
        notifyRefreshDevice();
        upgradeLightState();
    }

    private void upgradeLightState() {
        // On the single tab every entry in mList is queued for a light-state query; on any other
        // tab an empty queue is passed.
        if (mTypeTAG == TYPEConstant.TYPE_KEY_LIGHT) {
            mGetLightQueue.clear();
            for (ITypeArrayList dev : mList) {
                mGetLightQueue.add(dev);
            }
            mController.getLightState(this, mGetLightQueue);
        }
        else {
            mGetLightQueue.clear();
            mController.getLightState(this, mGetLightQueue);
        }
    }

    public void showSecurityPassDialog() {
        SecurityPassDialog Securitydialog = new SecurityPassDialog(mfragment.getActivity());
        Securitydialog.show();
    }

    View.OnClickListener mSelectButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.select_single:
                    // Only mList is rebuilt here; mNewDevice keeps its entries across tab
                    // switches.
                    mList.clear();
                    for (final Device dev : mController.getDevices()) {
                        if (dev.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                            addRestoreDevice(dev);
                        }
                    }
                    // A disabled button marks the tab being shown, which
                    // updateSelectMenuBackground turns into the highlighted icon.
                    menuSelectedSingle();
                    mTypeTAG = TYPEConstant.TYPE_KEY_LIGHT;
                    notifyRefreshDevice();
                    break;
                case R.id.select_group:
                    mList.clear();
                    // The group tab is filled from getGroups instead of getDevices, and tag 3
                    // makes add open the group name dialog.
                    for (final Device group : mController.getGroups()) {
                        if (group.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                            addRestoreDevice(group);
                        }
                    }
                    menuSelectedGroup();
                    mTypeTAG = TYPEConstant.TYPE_KEY_GROUP;
                    notifyRefreshDevice();
                    break;
                default:
                    break;

            }
            Log.d(TAG, "mSelectButtonListener:" + mList.size());
        }
    };

    private void notifyAddDevice(int typeTag) {
        // Any tag other than 2 or 3, such as the initial 0, does nothing.
        switch (typeTag) {
            case TYPEConstant.TYPE_KEY_LIGHT:
                scanLeLight(true);
                break;
            case TYPEConstant.TYPE_KEY_GROUP:
                newGroup();
                break;
            default:
                break;
        }
    }

    private void enterEditMode(int typeTag) {
        // Each handled tag passes a different "id" argument to the edit fragment: 4 for removing
        // singles, 5 for removing groups, and 6 and 9 as given. This fragment is hidden, and the
        // edit screen is added over it in realtabcontent. Because the step goes on the back stack,
        // Back returns here.
        BaseContainerFragment mDetailsfragment = new TabFragmentLightEdit();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        switch (typeTag) {
            case TYPEConstant.TYPE_KEY_LIGHT:
                if (mDetailsfragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", TYPEConstant.TYPE_KEY_LIGHTREMOVE);
                    mDetailsfragment.setArguments(bundle);
                    ft.hide(mfragment);
                    ft.addToBackStack("light control");
                    ft.add(R.id.realtabcontent, mDetailsfragment, "single light remove");
                    ft.commit();
                }
                break;
            case TYPEConstant.TYPE_KEY_GROUP:
                if (mDetailsfragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", TYPEConstant.TYPE_KEY_GROUPREMOVE);
                    mDetailsfragment.setArguments(bundle);
                    ft.hide(mfragment);
                    ft.addToBackStack("light control");
                    ft.add(R.id.realtabcontent, mDetailsfragment, "group light remove");
                    ft.commit();
                }
                break;
            case TYPEConstant.TYPE_KEY_GROUPEDIT:
                if (mDetailsfragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", TYPEConstant.TYPE_KEY_GROUPEDIT);
                    mDetailsfragment.setArguments(bundle);
                    ft.hide(mfragment);
                    ft.addToBackStack("light color wheel");
                    ft.add(R.id.realtabcontent, mDetailsfragment, "group light edit");
                    ft.commit();
                }
                break;
            case TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED:
                if (mDetailsfragment != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", TYPEConstant.TYPE_KEY_LIGHT_ASSOCIATED);
                    mDetailsfragment.setArguments(bundle);
                    ft.hide(mfragment);
                    ft.addToBackStack("light control");
                    ft.add(R.id.realtabcontent, mDetailsfragment, "light associated");
                    ft.commit();
                }
                break;
            // Unhandled tags leave the transaction uncommitted, so nothing changes on screen.
            default:
                break;
        }
    }

    private void menuSelectedSingle() {
        mSingle.setEnabled(false);
        mGroup.setEnabled(true);
        updateSelectMenuBackground();
    }

    private void menuSelectedGroup() {
        mSingle.setEnabled(true);
        mGroup.setEnabled(false);
        updateSelectMenuBackground();
    }

    /**
     * An enabled button is the tab not being shown and gets the plain icon with the positive
     * color; the disabled, current one gets the "_ov" icon with the negative color.
     */
    private void updateSelectMenuBackground() {
        if (mSingle.isEnabled()) {
            mSingle.setImageResource(R.drawable.menu_single);
            mSingleText.setTextColor(getColor(R.color.menu_device_positive));
        } else {
            mSingle.setImageResource(R.drawable.menu_single_ov);
            mSingleText.setTextColor(getColor(R.color.menu_device_negative));
        }

        if (mGroup.isEnabled()) {
            mGroup.setImageResource(R.drawable.menu_group);
            mGroupText.setTextColor(getColor(R.color.menu_device_positive));
        } else {
            mGroup.setImageResource(R.drawable.menu_group_ov);
            mGroupText.setTextColor(getColor(R.color.menu_device_negative));
        }
    }

    @SuppressWarnings("deprecation")
    private int getColor(int id) {
        // On API 23 and above ContextCompat resolves the color with the context's theme; older
        // devices use the deprecated Resources.getColor.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? ContextCompat.getColor(getContext(), id)
                : getResources().getColor(id);
    }

    private void notifyRefreshDevice() {
        // The adapter, the page list and the indicator binding are all rebuilt from scratch on
        // each call.
        List<GridFragmentMain> fragments = new ArrayList<GridFragmentMain>();
        ArrayList<ITypeArrayList> templist;
        templist = new ArrayList<ITypeArrayList>();

        // Pages are cut after sorting, so the order runs across pages as well as within each one.
        sortDeviceItems();
        // split the list into pages of 12 items each
        for (int i = 0; i < mList.size(); i++) {
            templist.add(mList.get(i));
            // A page is closed after every twelfth entry and after the last one. For example, 25
            // entries give pages of 12, 12 and 1, while an empty list gives no pages at all.
            if ((i + 1) % 12 == 0 || (i + 1) == mList.size()) {
                // The pages share the DeviceBasicData objects in mList, so field edits made
                // elsewhere show once the adapter is notified.
                fragments.add(new GridFragmentMain(templist, mfragment, mTypeTAG));
                templist = new ArrayList<ITypeArrayList>();
            }
        }
        Log.d(TAG, "notifyRefreshDevice:" + mTypeTAG);
        mPagerAdapter = new PagerAdapter(mfragment.getChildFragmentManager(), fragments);
        awesomePager.setAdapter(mPagerAdapter);
        mIndicator.setViewPager(awesomePager);
    }

    public void addRestoreDevice(Device device) {
        DeviceBasicData info;
        // Single lights keep their uuid hash and take their comm flag from the LIGHT state when it
        // exists; otherwise comm stays true. Other devices get a hash of 0.
        if (device instanceof SingleDevice) {
            info = new DeviceBasicData(RESTORE_DEVICE, ((SingleDevice) device).getUuidHash(), device.getDeviceId(), device.getName());
            if (device.getState(DeviceState.StateType.LIGHT) != null) {
                info.setDeviceComm(((LightState) device.getState(DeviceState.StateType.LIGHT)).getCommState());
            }
        } else {
            info = new DeviceBasicData(RESTORE_DEVICE, 0, device.getDeviceId(), device.getName());
        }
        // Always appends and never checks for an existing entry with the same id.
        mList.add(info);
    }

    @Override
    public void newUuid(UUID uuid, int uuidHash, int rssi, int deviceId) {
        // Scan callback: a UUID already held in mNewDevice, compared case-insensitively, only
        // updates that entry's rssi and id. An unseen UUID adds a new entry named with the
        // "unknown" string and rebuilds the pages.
        boolean isNewDevice = true;
        for (ITypeArrayList element : mNewDevice) {
            DeviceBasicData info = (DeviceBasicData) element;
            if (!info.getDeviceUuid().equals(RESTORE_DEVICE) && info.uuid.equalsIgnoreCase(uuid.toString())) {
                info.rssi = rssi;
                info.deviceId = deviceId;
                mPagerAdapter.notifyDataSetChanged();
                isNewDevice = false;
                break;
            }
        }

        if (isNewDevice) {
            // Uses the rssi-taking constructor, so name starts null until the next line sets it.
            DeviceBasicData newDevice = new DeviceBasicData(uuid.toString().toUpperCase(), rssi, uuidHash, deviceId);
            newDevice.name = getResources().getString(R.string.unknown);
            mNewDevice.add(newDevice);
            mPagerAdapter.notifyDataSetChanged();
            notifyRefreshDevice();
            Log.d(TAG, "newDevice:deviceId" + deviceId + "Uuid" + uuid.toString() + "NewUuid:"+uuidHash);
        }
    }

    @Override
    public void upgradeDeviceId(int uuidHash, int deviceId, String name) {
        for (ITypeArrayList element : mList) {
            DeviceBasicData info = (DeviceBasicData) element;
            // Only entries that do not carry the placeholder uuid are matched by hash; a match
            // takes the new id and name, and then the pages are rebuilt.
            if (!info.getDeviceUuid().equals(RESTORE_DEVICE)) {
                Log.d(TAG, "DeviceID" + deviceId + "upgradeDeviceId:" + info.getDeviceId());
                if (info.uuidHash == uuidHash) {
                    info.deviceId = deviceId;
                    info.name = name;
                }
            }
        }
        notifyRefreshDevice();
    }

    @Override
    public void deviceAssociated(boolean success) {
        // The spinner is hidden first, for success and for failure alike.
        hideProgress();
        if (!success)
        {
            Toast.makeText(getActivity(), getActivity().getString(R.string.association_fail), Toast.LENGTH_SHORT).show();
        } else if (mPositionKnown) {
            mPositionKnown = false;
            mList.remove(mRemovePosition);
            notifyRefreshDevice();
        }
    }

    @Override
    public void deviceReAssociated(boolean reScan) {

    }

    @Override
    public void associationProgress(int progress, String message) {
        // The message is logged only while the progress dialog is showing and progress lies in 0
        // to 100; otherwise the call does nothing.
        if ((progress >= 0) && (progress <= 100) && (mProgress != null) && mProgress.isShowing()) {
            Log.d(TAG, message);
        }
    }

    private void scanLeLight(boolean scan) {
        if (scan) {
            // Discovery reports back to this fragment through newUuid; the first timeout tick is
            // scheduled one scan period later.
            mController.discoverDevices(true, true, this);
            // The spinner cannot be cancelled, so it stays until the scan stops or an association
            // result calls hideProgress.
            mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
            showProgress(getActivity().getString(R.string.search_device));
        } else {
            // stop scanning, then associate and detect the newly found devices
            mController.discoverDevices(false, false, null);
            ((MainActivity) mfragment.getActivity()).reScan();
            hideProgress();
            mPagerAdapter.notifyDataSetChanged();
            associationSeveralNewDevice();
            detectWithDiscoveryDevice();
        }
    }

    private void newGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.enter_group_name));

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        InputFilter[] filterArray = new InputFilter[1];
        // Group names are limited to 20 characters.
        filterArray[0] = new InputFilter.LengthFilter(20);
        input.setFilters(filterArray);
        builder.setView(input);

        builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK is enabled only while the text is not empty, so newName is never blank. The
                // group tab list is then rebuilt from the controller so the new group appears.
                String newName = input.getText().toString();
                mController.addLightGroup(newName);
                mList.clear();
                for (final Device group : mController.getGroups()) {
                    if (group.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                        addRestoreDevice(group);
                    }
                }
                notifyRefreshDevice();
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);        // Must be after 'dialog.show();'

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The OK button is kept in step with the text: an empty field disables it and any
                // text enables it.
                if (s.length() <= 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }


    /**
     * Asks for the short code of the device with the given hash and records the grid position once
     * the controller accepts it.
     */
    public void associateShortCode(int hashID, int position) {
        AlertDialog.Builder shortCodeDialog = new AlertDialog.Builder(getActivity());
        shortCodeDialog.setTitle(getActivity().getString(R.string.short_code_prompt));

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(MAX_SHORT_CODE_LENGTH);
        input.setFilters(filterArray);
        shortCodeDialog.setView(input);

        shortCodeDialog.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    String shortCode = input.getText().toString();
                    // The mask clears the sign bit of the hash, so for example -1 becomes
                    // 2147483647, and non-negative hashes pass unchanged.
                    if (mController.associateDevice(Integer.MAX_VALUE & hashID, shortCode)) {
                        mRemovePosition = position;
                        mPositionKnown = true;
                    } else {
                        // A false result leaves mRemovePosition as it was, while an
                        // IllegalArgumentException from the controller gets its own invalid-code
                        // message.
                        Toast.makeText(getActivity(), getActivity().getString(R.string.short_code_match_fail), Toast.LENGTH_LONG).show();
                    }
                } catch (IllegalArgumentException iae) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.shortcode_invalid), Toast.LENGTH_LONG).show();
                }
            }
        });

        shortCodeDialog.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = shortCodeDialog.show();
        // OK stays disabled until the formatter below sees the full 24 characters.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // Formats the short code into hyphen-separated groups of four characters
        input.addTextChangedListener(new TextWatcher() {
            // Set while afterTextChanged edits the text itself, because those edits call this
            // watcher again; nested calls then do nothing.
            private boolean isFormatting;
            private boolean deletingHyphen;
            private int hyphenStart;
            private boolean deletingBackward;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Catches a single-character deletion of a hyphen with no selection. A cursor just
                // after the hyphen means Backspace, and any other cursor means forward delete.
                if (!isFormatting) {
                    int selectedStart = Selection.getSelectionStart(s);
                    int selectedEnd = Selection.getSelectionEnd(s);
                    if (s.length() > 1 // Can delete another character
                            && count == 1 // Deleting only one character
                            && after == 0 // Result of the deletion
                            && s.charAt(start) == '-' // Deleting a hyphen
                            && selectedStart == selectedEnd) { // No selection
                        deletingHyphen = true;
                        hyphenStart = start;
                        // Check if the user is deleting forward or backward
                        if (selectedStart == start + 1) {
                            deletingBackward = true;
                        } else {
                            deletingBackward = false;
                        }
                    } else {
                        deletingHyphen = false;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!isFormatting) {
                    isFormatting = true;
                    // Removing only the hyphen would let it be appended again, so the character
                    // beside it also goes. For example, Backspace on the hyphen of "ABCD-EF"
                    // leaves "ABCDEF", and index 3 is removed to give "ABCEF". Forward delete
                    // removes index 4 instead, giving "ABCDF".
                    if (deletingHyphen && hyphenStart > 0) {
                        if (deletingBackward) {
                            if (hyphenStart - 1 < s.length()) {
                                s.delete(hyphenStart - 1, hyphenStart);
                            }
                        } else if (hyphenStart < s.length()) {
                            s.delete(hyphenStart, hyphenStart + 1);
                        }
                    }
                    // A hyphen follows whenever the length reaches 4, 9, 14 or 19, because length
                    // plus one is then a multiple of 5. For example, typing the fourth character
                    // turns "ABCD" into "ABCD-".
                    if ((s.length() + 1) % 5 == 0) {
                        s.append("-");
                    }
                    isFormatting = false;

                    // Runs after the formatting, so OK is enabled only at the full 24 characters.
                    if (s.length() < MAX_SHORT_CODE_LENGTH) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            }
        });
    }

    public void setRemovePosition(int position) {
        mRemovePosition = position;
        mPositionKnown = true;
    }


    // Polls until the scan period has elapsed several times, then stops scanning
    private Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // The first post happens in scanLeLight and each tick posts the next, so count runs 0
            // to 9 over ten ticks. At the default 1000 ms period that is about ten seconds. The
            // counter is then reset for the next scan.
            if (count > 8) {
                count = 0;
                scanLeLight(false);
            } else {
                count++;
                mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
            }
        }
    };

    /**
     * Delay between ticks of scanTimeout and before the first one.
     */
    protected long mScanPeriodMillis = 1000;
    int count = 0;

    public void showProgress(String text) {
        mProgress.setMessage(text);                            // Setting Message
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER); // Progress Dialog Style Spinner
        mProgress.setIndeterminate(true);
        // The user cannot dismiss the spinner; only hideProgress closes it.
        mProgress.setCancelable(false);  // Disable cancellation
        mProgress.show();              // Display Progress Dialog
    }

    private void hideProgress() {
        mProgress.dismiss();
    }

    /**
     * One grid cell. uuid is either RESTORE_DEVICE or a scanned UUID, and the outer class reads
     * and writes its private fields directly. The two constructors differ in their argument order:
     * the rssi form leaves name null, and the name form leaves rssi 0.
     */
    public static class DeviceBasicData implements ITypeArrayList {
        private String uuid;
        private int rssi;
        private int uuidHash;
        private int deviceId;
        private String name;
        /**
         * A cell counts as on for comm until a LIGHT state or setCommWithRem says otherwise.
         */
        private boolean comm = true;/*initial state*/

        public DeviceBasicData(String uuid, int rssi, int uuidHash, int deviceId) {
            this.uuid = uuid;
            this.rssi = rssi;
            this.uuidHash = uuidHash;
            this.deviceId = deviceId;
        }

        public DeviceBasicData(String uuid, int uuidHash, int deviceId, String name) {
            this.uuid = uuid;
            this.uuidHash = uuidHash;
            this.deviceId = deviceId;
            this.name = name;
        }

        public void setDeviceComm(boolean comm) {
            this.comm = comm;
        }

        public boolean getDeviceComm() {
            return this.comm;
        }

        public void setDeviceId(int deviceId) {
            this.deviceId = deviceId;
        }

        public int getDeviceId() {
            return deviceId;
        }

        public String getDeviceName() {
            return name;
        }

        public void setDeviceName(String name) {
            this.name = name;
        }

        public void setDeviceRssi(int rssi) {
            this.rssi = rssi;
        }

        public int getDeviceRssi() {
            return rssi;
        }

        public String getDeviceUuid() {
            return uuid;
        }

        public int getDeviceUuidHash() {
            return uuidHash;
        }
    }

    /**
     * Pages are built by notifyRefreshDevice and passed in whole, so the adapter only indexes into
     * that list.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {
        private List<GridFragmentMain> fragments;

        public PagerAdapter(FragmentManager fm, List<GridFragmentMain> fragments) {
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
        public int getItemPosition(Object item) {
            // Returning POSITION_NONE makes every notifyDataSetChanged rebuild the visible pages,
            // which is how field edits in DeviceBasicData reach the grid.
            return POSITION_NONE;
        }
    }

    @Override
    public void queryDeviceInfo(int deviceId, int uuidHash, long modellow, boolean showToast) {
    }

    @Override
    public void createNewDevice(int deviceId, int uuidHash, long modellow, boolean showToast) {
        // Appends the controller's device to whichever tab is shown, then rebuilds the pages.
        addRestoreDevice(mController.getDevice(deviceId));
        notifyRefreshDevice();
    }

    private void sortDeviceItems() {
        // Order: id 0x10000 first, then id 0, then singles and groups by name, mixed kinds by id
        Collections.sort(mList, new Comparator<ITypeArrayList>() {
            @Override
            public int compare(ITypeArrayList lhs, ITypeArrayList rhs) {
                DeviceBasicData lhs_s = (DeviceBasicData) lhs;
                DeviceBasicData rhs_s = (DeviceBasicData) rhs;

                // Ids are compared as "0x%04x" strings. For example, 5 becomes "0x0005" and 65536
                // becomes "0x10000", because the width is only a minimum.
                String sort1 = String.format("0x%04x", lhs_s.getDeviceId());
                String sort2 = String.format("0x%04x", rhs_s.getDeviceId());
                if (sort1.equals(String.format("0x%04x", Device.DEVICE_ID_UNKNOWN))) {
                    return -1;
                }
                else if (sort2.equals(String.format("0x%04x", Device.DEVICE_ID_UNKNOWN))) {
                    return 1;
                }
                else if( lhs_s.name == null || rhs_s.name == null)
                {
                    return (lhs_s.name == null ? -1 : 0) + (rhs_s.name == null ? 1 : 0);
                }
                else if (sort1.equals(String.format("0x%04x", 0)))
                {
                    return -1;
                }
                else if (sort2.equals(String.format("0x%04x", 0)))
                {
                    return 1;
                }
                else if ((lhs_s.getDeviceId() < Device.DEVICE_ADDR_BASE) && (rhs_s.getDeviceId() < Device.DEVICE_ADDR_BASE)
                        ) {
                    return lhs_s.name.compareToIgnoreCase(rhs_s.name);
                } else if ( (lhs_s.getDeviceId() >= Device.DEVICE_ADDR_BASE) && (rhs_s.getDeviceId() >= Device.DEVICE_ADDR_BASE)){
                    return lhs_s.name.compareToIgnoreCase(rhs_s.name);
                }
                return sort1.compareToIgnoreCase(sort2);
            }
        });
    }
}
