package com.alderix.device;

import android.bluetooth.BluetoothDevice;

import com.alderix.listener.AssociationListener;
import com.alderix.listener.AssociationStartedListener;
import com.alderix.listener.DataListener;
import com.alderix.listener.DiscoveryListener;
import com.alderix.listener.GroupListener;
import com.alderix.listener.InfoListener;
import com.alderix.listener.LightStateListener;
import com.alderix.listener.RemovedListener;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.ui.MainLight.DynamicFragment;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Operations the UI asks of the mesh controller: association, device and group records, scenes,
 * light control and dynamic scenes.
 */
public interface DeviceController {

    /**
     * Set the selected device id so that we maintain the selection status
     */
    void setSelectedDeviceId(int deviceId);
    /**
     * Get the selected device id  so that we maintain the selection status
     */
    int getSelectedDeviceId();

    /**
     * Set up some common Bluetooth addressing details for the mesh network using provided keys
     */
    void setSecurity(String networkName, String passPhrase, boolean authRequired);

    /**
     * Device Attention
     * @param requestAttention
     */
    void setAttentionEnabled(final boolean requestAttention);

    /**
     * Associate a device.
     * @param deviceHash
     * @param shortCode
     */
    boolean associateDevice(final int deviceHash, final String shortCode);

    /**
     * reset, allowAssociated and the listener are passed to the implementation, which decides how
     * to use them.
     */
    void discoverDevices(boolean reset, boolean allowAssociated, AssociationListener l);

    /**
     * Force re-association of a device.
     * @param deviceHash
     */
    void associateDevice(final int deviceHash);


    /**
     * This will disconnect the bridge
     */
    void disconnectBridge();

    /**
     * Takes a variable number of device type values to choose which devices are returned.
     */
    List<Device> getDevices(int ...types);

    List<Device> getGroups();

    /**
     * Looks up a device by its id.
     */
    Device getDevice(int deviceId);
    /**
     * Returns the device that stands for the whole system.
     */
    Device getSystemDevice();

    /**
     * Get the network key - the values here must be the same as those used in the network
     * @return
     */
    String getNetworkKeyPhrase();

    /**
     * Get the network password - the values here must be the same as those used in the network
     * @return
     */
    String getNetworkPassPhrase();

    /**
     * Get the network name - the values here must be the same as those used in the network
     * @return
     */
    String getNetworkNamePhrase();

    /**
     * @return  true if authorisation is required when reprovisioning devices
     */
    boolean isAuthRequired();

    /**
     * Get the bridge Bluetooth device associated with the service
     * @return the Bluetooth device or null if not yet connected
     */
    BluetoothDevice getBridgeDevice();

    /**
     * Start showing associations
     */
    void associateWithQrCode(AssociationStartedListener l);

    /**
     * Hides the tab host in the main UI.
     */
    void hideTabHost();

    /**
     * Shows the tab host again.
     */
    void showTabHost();


    /**
     * Use this method to assign a group to a device.
     * @param groupId
     */
    void setDeviceGroups(List<Integer> groupId, GroupListener l);

    /**
     * Use this method to assign a name to a device.
     * @param deviceId
     * @param deviceName
     */
    void setDeviceName(int deviceId, String deviceName);

    /**
     * Use this method to recovery a device to queryMessage view from DeviceStore. passed in true should be used to query updated status of lights.
     * @param deviceId
     * @param uuidHash
     * @param modelLow
     * @param getState
     */
    void recoveryDeviceFromQuery(int deviceId, int uuidHash, long modelLow, boolean getState);

    /**
     * Queries devices again from the device store.
     */
    void requeryDeviceFromDeviceStore();

    /**
     * Remove a device.
     * @param l
     */
    void removeDevice(RemovedListener l);

    /**
     * Removes the device from this app only, with the listener notified when it is done.
     */
    void removeDeviceLocally(RemovedListener l);

    /**
     * Use this method to add a device group
     * @param groupName
     * @return  the new group
     */
    Device addLightGroup(final String groupName);

    /**
     * Starts handling of the scene key.
     */
    void startSceneKey();


    /**
     * The filter chooses which model labels come back.
     */
    ArrayList<String> getModelsLabelSupported(int filter);

    /**
     * Remember Mode for devices.
     * @param mDeviceId
     * @param mode
     */
    void setupDeviceWithRememberMode(final int mDeviceId, final boolean mode);

    /**
     * Advanced scan mode for the whole system.
     * @param mode
     */
    void setupAdvancedScanMode(final boolean mode);


    /**
     * Returns the mode last set with setupAdvancedScanMode.
     */
    boolean getAdvancedScanMode();

    /**
     * Device data is delivered through the listener, not returned.
     */
    void getDeviceData(final DataListener l);

    /**
     * Device info is delivered through the discovery listener.
     */
    void getDeviceInfo(DiscoveryListener l);

    /**
     * The firmware version is delivered through the listener.
     */
    void getFwVersion(final InfoListener l);

    /**
     * The VID, PID and version values are delivered through the listener.
     */
    void getVID_PID_VERSION(final InfoListener l);

    /**
     * Open Operation User Manual
     * @param url
     */
    void openOperationManual(String url);


    /**
     * Adds a scene under the given key and name to the device with this id.
     */
    void addSceneTodevice(final int mDeviceId, final String mName, final String Key);

    /**
     * Removes the scene with this key from the given device.
     */
    void removeScene(final int mDeviceId, final String Key);

    /**
     * Renames the scene with this key on the given device.
     */
    void modifySceneName(final int mDeviceId, final String Key, final String mName);

    /**
     * The queue holds the items whose light state should be requested.
     */
    void getLightState(LightStateListener l, Queue<ITypeArrayList> mQueue);

    boolean getRememberModeState();

    /**
     * Sets the power state of the light.
     */
    void setLightPower(PowerModelApi.PowerState state);

    /**
     * Sets the light color from a hue angle.
     */
    void setLightColor(int hueAngle);

    void setLightColorTemperature(int kelvin, byte level);

    /**
     * Sets the power state held in the app.
     */
    void setLocalLightPower(PowerModelApi.PowerState state);

    /**
     * Sets the light state held in the app from the given device.
     */
    void setLocalLightState(Device mDevice);

    /**
     * The queue holds the dynamic scene entries to be run in order.
     */
    void setupDynamicSceneQueue(Queue<DynamicFragment.DynamicDetailsInfo> mInfoQueue);

    /**
     * Timing and kelvin and level limits used by the dynamic scene.
     */
    void setupDynamicScene(int dynamicDelayTime, int dynamicKelvinMax, int dynamicLevelMax, int dynamicLevelMin );

    /**
     * isGroup tells whether mDeviceId is a group or a single device.
     */
    void startDynamicScene(int mDeviceId, boolean isGroup);

    /**
     * Send debug mode.
     * @param mDeviceId
     * @param mode
     */
    void setupDebugMode(final int mDeviceId, final int mode);

    /**
     * Send sigles' debug mode.
     * @param mDeviceId
     * @param mode
     */
    void setupDebugModeTimer(final int mDeviceId, final int mode, final int timer);

    /**
     * sceneIndex selects which scene on the device gets this color temperature and level.
     */
    void setupSceneWithColorTemperature(int mDeviceId, int sceneIndex, int kelvin, byte level);

    /**
     * sceneIndex selects which scene on the device gets this RGB color.
     */
    void setupSceneWithRGB(int mDeviceId, int sceneIndex, byte r, byte g, byte b);

    /**
     * The queue holds device and scene pairs to be set up.
     */
    void setupSceneQueue(Queue<GridFragmentMain.DeviceWithSceneState> mSceneQueue);


    void updateSceneState(PowerModelApi.PowerState powerState, String sceneKey);

    void updateSceneState(byte[] rgbl, String sceneKey, int hueAngle, byte colorWheelInterval);

    void updateSceneState(int kelvin, byte level, String Key, byte interval);

    void updateSceneState(int mDeviceId, String Key, boolean selected);

    void addDeviceWithSceneToQueue(GridFragmentMain.DeviceWithSceneState m, boolean isGrouped);

    /**
     * Copies the system device's scenes to the given device.
     */
    void copySystemSceneToDevice(int mDeviceId);


    /**
     * Starts the UI timeout.
     */
    void startUITimeOut();
    /**
     * Stops the UI timeout.
     */
    void stopUITimeOut();

}
