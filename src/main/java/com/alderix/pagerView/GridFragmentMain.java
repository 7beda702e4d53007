/*
 * One page of a tabbed grid that shows scenes, lights or groups, chosen by the type given at
 * construction. onActivityCreated builds the matching adapter and a click listener that sends each
 * tap to the handler for that type. Scene taps either open an editor fragment or hand a queue of
 * DeviceWithSceneState entries to the DeviceController through setupSceneQueue. Light and group
 * taps either start associating an unknown device, first asking for the network key when none is
 * set, or open the color picker. Editors are added to realtabcontent through the parent
 * container's FragmentManager while the host tab fragment is hidden.
 */
package com.alderix.pagerView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.device.DeviceState;
import com.alderix.device.LightState;
import com.alderix.dialogSecurity.SecurityPassDialog;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.scene.BasicSceneModule;
import com.alderix.smartbulb.R;
import com.alderix.ui.MainLight.BaseContainerFragment;
import com.alderix.ui.MainLight.ColorFragment;
import com.alderix.ui.MainLight.DynamicFragment;
import com.alderix.ui.MainLight.TabFragmentLight;
import com.alderix.ui.MainLight.TabFragmentScene;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The lint check is suppressed because data arrives through a constructor, not arguments. An
 * instance re-created through the empty constructor has a null mfragment, so onActivityCreated
 * sets up no adapter.
 */
@SuppressLint(value = "ValidFragment")
public class GridFragmentMain extends Fragment {
    private static final String TAG ="GridFragmentMain";
    /**
     * Compared with TYPEConstant's scene, light and group keys, both when choosing the adapter and
     * when dispatching clicks.
     */
    private int mTypeTAG;
    /**
     * Shared by the light and group pages; they differ only in which click handler runs.
     */
    private GridAdapterLightMain mLGridAdapter;
    /**
     * Kept so a power-scene tap can redraw the grid after flipping the stored power state.
     */
    private GridAdapterSceneMain mSGridAdapter;
    private GridView mGridView;
    ArrayList<ITypeArrayList> mList;
    /**
     * The tab fragment hosting this page. Light and group handlers cast it to TabFragmentLight,
     * and opening an editor hides it.
     */
    private Fragment mfragment;
    private DeviceController mController;
    /**
     * Reused across taps; it is handed to the controller, not rebuilt per tap.
     */
    Queue<DeviceWithSceneState> mSceneQueue = new LinkedList<GridFragmentMain.DeviceWithSceneState>();

    public GridFragmentMain() {
       // used by the FragmentManager when it re-creates the fragment
    }


    /**
     * type selects the page type: 1 scenes, 2 lights, 3 groups. The fragment's activity must be a
     * DeviceController.
     */
    public GridFragmentMain(ArrayList<ITypeArrayList> list, Fragment fragment, int type) {
        mList = list;
        mfragment = fragment;
        mTypeTAG = type;
        // The controller is captured once here, so the given fragment must already be attached to
        // its activity.
        mController = (DeviceController) fragment.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container; the FragmentManager adds the returned view itself.
        View view = inflater.inflate(R.layout.viewpager_gridview, container, false);
        mGridView = (GridView) view.findViewById(R.id.gridView);
        Log.d(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips all setup when the fragment was re-created without its host fragment.
        if (null != mfragment) {
            switch (mTypeTAG) {
                case TYPEConstant.TYPE_KEY_SCENE: {
                    // The host's activity is passed as the adapter's context, because
                    // GridAdapterSceneMain casts that context to DeviceController.
                    mSGridAdapter = new GridAdapterSceneMain(
                            mfragment.getActivity(), mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mSGridAdapter);
                    }
                    Log.d(TAG, "TYPEConstant.TYPE_KEY_SCENE");
                    break;
                }
                case TYPEConstant.TYPE_KEY_LIGHT: {
                    // The light adapter receives the host fragment itself, not a Context.
                    mLGridAdapter = new GridAdapterLightMain(mfragment, mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mLGridAdapter);
                    }
                    Log.d(TAG, "TYPEConstant.TYPE_KEY_LIGHT");
                    break;
                }
                case TYPEConstant.TYPE_KEY_GROUP: {
                    mLGridAdapter = new GridAdapterLightMain(mfragment, mList);
                    if (mGridView != null) {
                        mGridView.setAdapter(mLGridAdapter);
                    }
                    Log.d(TAG, "TYPEConstant.TYPE_KEY_GROUP");
                    break;
                }
            }
            // Click dispatch switches on the same type as the adapter choice, so a type matching
            // none of the three cases gets no adapter and its clicks do nothing.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    switch (mTypeTAG) {
                        case TYPEConstant.TYPE_KEY_SCENE: {
                            onSGridItemClick((GridView) parent, view, position, id);
                            break;
                        }
                        case TYPEConstant.TYPE_KEY_LIGHT: {
                            onLMGridItemClick((GridView) parent, view, position, id);
                            break;
                        }
                        case TYPEConstant.TYPE_KEY_GROUP: {
                            onGMGridItemClick((GridView) parent, view, position, id);
                            break;
                        }
                    }
                }
            });
        }
        Log.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    private void onSGridItemClick(GridView g, View v, int position, long id) {
        String sceneId;
        TabFragmentScene.dataInfo scene = (TabFragmentScene.dataInfo) mList.get(position);
        // Scene keys carry a "sceneId" prefix that is stripped to get the numeric id, for example
        // "sceneId7" gives "7", parsed later to 7.
        sceneId = scene.getSceneKey().substring("sceneId".length(), scene.getSceneKey().length());
        String sceneType = (mController.getSystemDevice().getSceneMembership()
                .get(scene.getSceneKey())).getSceneType().toString();
        // In edit mode a dynamic scene opens DynamicFragment, power scenes ignore the tap, and any
        // other scene opens the color picker with the "picker_scene" key and its numeric id.
        if (scene.getEditItem()) {
            if (sceneType.equals("origin_type" + BasicSceneModule.DYNAMIC_MODE)) {
                enterDynamicFragment();
            } else {
                if (sceneType.equals("origin_type" + BasicSceneModule.POWEROFF_MODE)
                        || sceneType.equals("origin_type" + BasicSceneModule.POWERON_MODE)) {
                    return;
                } else {
                    enterColorPickerFragment("picker_scene",Integer.parseInt(sceneId));
                }
            }
        } else {
            if (sceneType.equals("origin_type" + BasicSceneModule.DYNAMIC_MODE)) {
                Log.d(TAG, "EnterSGridItemDYNAMIC_MODE");
                // The dynamic scene replaces the queue with one entry for device 0 with key 100
                // and the state flag set.
                mSceneQueue.clear();
                mSceneQueue.add(new DeviceWithSceneState(mController.getDevice(0),100,true));
                mController.setupSceneQueue(mSceneQueue);
            } else {
                if (sceneType.equals("origin_type" + BasicSceneModule.POWEROFF_MODE)) {
                    Log.d(TAG, "EnterSGridItemPOWEROFF_MODE");
                    // A power-off scene toggles: when it is ON it queues key 101 and stores OFF,
                    // and when it is OFF it queues key 102 and stores ON.
                    if((mController.getSystemDevice().getSceneMembership()
                            .get(scene.getSceneKey())).getPowerState() == PowerModelApi.PowerState.ON)
                    {
                        mSceneQueue.add(new DeviceWithSceneState(mController.getDevice(0),101,true));
                        (mController.getSystemDevice().getSceneMembership()
                                .get(scene.getSceneKey())).setPowerState(PowerModelApi.PowerState.OFF);


                    }
                    else if ((mController.getSystemDevice().getSceneMembership()
                            .get(scene.getSceneKey())).getPowerState() == PowerModelApi.PowerState.OFF)
                    {
                        mSceneQueue.add(new DeviceWithSceneState(mController.getDevice(0),102,true));
                        (mController.getSystemDevice().getSceneMembership()
                                .get(scene.getSceneKey())).setPowerState(PowerModelApi.PowerState.ON);
                    }
                    // GridAdapterSceneMain derives this tile's label and image from the stored
                    // power state, so the grid is redrawn before the queue is sent.
                    mSGridAdapter.notifyDataSetChanged();
                    mController.setupSceneQueue(mSceneQueue);
                } else if (sceneType.equals("origin_type" + BasicSceneModule.POWERON_MODE)) {
                    Log.d(TAG, "EnterSGridItemPOWERON_MODE");
                    // A power-on type scene does nothing when applied.
                    return;
                } else {
                    Log.d(TAG, "EnterSGridItemSCENE_MODE");
                    mSceneQueue.clear();
                    // An ordinary scene queues device 0 with its parsed id through the
                    // two-argument constructor, so the entry's state flag stays false.
                    mSceneQueue.add(new DeviceWithSceneState(mController.getDevice(0),Integer.parseInt(sceneId)));
                    mController.setupSceneQueue(mSceneQueue);
                }
            }
        }
    }

    private void onLMGridItemClick(GridView g, View v, int position, long id) {
        TabFragmentLight.DeviceBasicData info = (TabFragmentLight.DeviceBasicData) mList.get(position);
        int hash = info.getDeviceUuidHash();
        // 65536 marks an entry for a device that is not yet associated
        if (info.getDeviceId() == Device.DEVICE_ID_UNKNOWN) {
            // With no network key set, association cannot start, so the security pass dialog is
            // shown instead.
            String key = mController.getNetworkKeyPhrase();
            if (key == null) {
                showSecurityPassDialog();
            } else {
                // When authorization is required the host fragment runs a short-code association
                // for this position; otherwise the controller associates by UUID hash and the host
                // records the position. Both paths show an "associating" progress message.
                if (mController.isAuthRequired()) {
                    ((TabFragmentLight) mfragment).associateShortCode(hash, position);
                    ((TabFragmentLight) mfragment).showProgress(
                            mfragment.getActivity().getString(R.string.associating));
                } else {
                    mController.associateDevice(hash);
                    ((TabFragmentLight) mfragment).setRemovePosition(position);
                    ((TabFragmentLight) mfragment).showProgress(
                            mfragment.getActivity().getString(R.string.associating));
                }
            }
        } else if ((Device.DEVICE_ID_UNKNOWN > info.getDeviceId()) && (info.getDeviceId() >= 0)) {
            Device item = mController.getDevice(info.getDeviceId());
            LightState lightstate = (LightState) item.getState(DeviceState.StateType.LIGHT);
            // The picker opens only when the device reports a LightState.
            if (lightstate != null) {
                mController.setSelectedDeviceId(info.getDeviceId());
                enterColorPickerFragment("picker_light",info.getDeviceId());
            }
        } else {
            return;
        }
    }

    private void onGMGridItemClick(GridView g, View v, int position, long id) {
        TabFragmentLight.DeviceBasicData info = (TabFragmentLight.DeviceBasicData) mList.get(position);
        int hash = info.getDeviceUuidHash();
        // 65536 marks an entry for a device that is not yet associated
        if (info.getDeviceId() == Device.DEVICE_ID_UNKNOWN) {
            String key = mController.getNetworkKeyPhrase();
            if (key == null) {
                showSecurityPassDialog();
            } else {
                if (mController.isAuthRequired()) {
                    ((TabFragmentLight) mfragment).associateShortCode(hash, position);
                    ((TabFragmentLight) mfragment).showProgress(
                            mfragment.getActivity().getString(R.string.associating));
                } else {
                    mController.associateDevice(hash);
                    ((TabFragmentLight) mfragment).setRemovePosition(position);
                    ((TabFragmentLight) mfragment).showProgress(
                            mfragment.getActivity().getString(R.string.associating));
                }
            }
        } else if ((Device.DEVICE_ID_UNKNOWN > info.getDeviceId()) && (info.getDeviceId() >= 0)) {
            // Unlike the light handler, a group opens the picker without checking for a
            // LightState; when no network key is set, the security dialog is shown first.
            String key = mController.getNetworkKeyPhrase();
            if (key == null) {
                showSecurityPassDialog();
            }

            mController.setSelectedDeviceId(info.getDeviceId());
            enterColorPickerFragment("picker_group",info.getDeviceId());
        } else {
            return;
        }
    }

    /**
     * Sets the selected device and builds a ColorFragment whose arguments carry the picker type
     * under "select_key" and the id under "select_device_item". getParentFragment must be a
     * BaseContainerFragment for the cast to succeed.
     */
    private void enterColorPickerFragment(String type,int deviceId) {
        mController.setSelectedDeviceId(deviceId);
        BaseContainerFragment mColorfragment = new ColorFragment();
        Bundle bundle = new Bundle();

        bundle.putString("select_key", type);
        bundle.putInt("select_device_item", deviceId);
        mColorfragment.setArguments(bundle);
        android.support.v4.app.FragmentTransaction ft = ((BaseContainerFragment) getParentFragment()).getFragmentManager().beginTransaction();
        // Being on the back stack, the transaction is reversed by Back, which removes the picker
        // and shows the hidden tab fragment again.
        ft.addToBackStack(null);
        ft.hide(mfragment);
        // The type picks the tag: "picker_light" or "picker_group" gives "light color wheel",
        // anything else, such as "picker_scene", gives "scene color wheel".
        if(type.equals("picker_group") || type.equals("picker_light")){
            ft.addToBackStack("light control");
            ft.add(R.id.realtabcontent, mColorfragment, "light color wheel");
        }else{
            ft.addToBackStack("scene control");
            ft.add(R.id.realtabcontent, mColorfragment, "scene color wheel");
        }
        ft.commit();
    }

    private void enterDynamicFragment() {
        // Same transaction shape as the color picker, but the DynamicFragment gets no arguments
        // and is tagged "dynamic scene".
        BaseContainerFragment mColorfragment = new DynamicFragment();
        android.support.v4.app.FragmentTransaction ft = ((BaseContainerFragment) getParentFragment()).getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.hide(mfragment);
        {
            ft.addToBackStack("scene control");
            ft.add(R.id.realtabcontent, mColorfragment, "dynamic scene");
        }
        ft.commit();
    }



    private void showSecurityPassDialog() {
        // The dialog is built on the host fragment's activity, not this page's.
        SecurityPassDialog Securitydialog = new SecurityPassDialog(mfragment.getActivity());
        Securitydialog.show();
    }


    /**
     * One queued command: a target device, a scene key and a state flag, read by the controller
     * through the getters after setupSceneQueue.
     */
    public static class DeviceWithSceneState {
        private Device mDevice;
        private int mScenekey;
        /**
         * Stays false when the two-argument constructor is used, as for ordinary scenes.
         */
        private boolean mSceneState = false;

        public DeviceWithSceneState(Device inDevice, int inScenekey) {
            mDevice = inDevice;
            mScenekey = inScenekey;
        }

        public DeviceWithSceneState(Device inDevice, int inScenekey, boolean inSceneState) {
            mDevice = inDevice;
            mScenekey = inScenekey;
            mSceneState = inSceneState;
        }

        public Device getDevice(){
            return mDevice;
        }

        public int getScenekey(){
            return mScenekey;
        }

        public boolean getSceneState(){
            return  mSceneState;
        }
    }

}
