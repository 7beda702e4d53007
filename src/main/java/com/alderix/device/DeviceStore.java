/*
 * Keeps the app's known devices in two insertion-ordered maps keyed by device id, one for single
 * devices and one for groups. Every id lookup tries the single map first and then the group map,
 * so an id present in both resolves to the single device. The id getters hand out new objects
 * built from the stored entries. The list getters return the stored instances themselves, so
 * changes made through a list element land in the store. The update and scene methods find the
 * stored instance and forward to it; only updateDevice rejects an unknown id, and the rest ignore
 * it.
 */
package com.alderix.device;

import android.util.Log;

import com.alderix.group.GroupDevice;
import com.alderix.single.SingleDevice;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DeviceStore {

    /**
     * Holds only SingleDevice values because addSingleDevice is its one writer, and the casts in
     * getDevice and getSingleDevice rely on this.
     */
    private LinkedHashMap<Integer, Device> mDevices = new LinkedHashMap<Integer, Device>();
    /**
     * Holds only GroupDevice values, written solely by addGroupDevice, which the casts in
     * getDevice and getGroupDevice depend on.
     */
    private LinkedHashMap<Integer, Device> mGroups = new LinkedHashMap<Integer, Device>();

    /**
     * Returns a new object built from the stored entry, or null when the id is in neither map.
     */
    public Device getDevice(int deviceId) {
        if (mDevices.containsKey(deviceId)) {
            return new SingleDevice((SingleDevice) mDevices.get(deviceId));
        } else if (mGroups.containsKey(deviceId)) {
            return new GroupDevice((GroupDevice) mGroups.get(deviceId));
        } else {
            return null;
        }
    }

    /**
     * Singles come first in insertion order, then groups; the list is new but its elements are the
     * stored instances.
     */
    public List<Device> getAllDevices() {
        List<Device> devices = new ArrayList<Device>();
        for (Device dev : this.mDevices.values()) {
            devices.add(dev);
        }
        for (Device dev : mGroups.values()) {
            devices.add(dev);
        }
        return devices;
    }

    /**
     * Updates the stored instance in place through copy rather than replacing the map entry, so
     * references obtained earlier from the list getters see the new values. Throws
     * IllegalArgumentException when the id is in neither map.
     */
    public void updateDevice(Device dev_new) {
        Device dev_del = null;
        if (mDevices.containsKey(dev_new.getDeviceId())) {
            dev_del = mDevices.get(dev_new.getDeviceId());
            Log.d("TAG", "updateDevice:mDevices:" + String.format("0x%x", dev_new.getDeviceId()));
        } else if (mGroups.containsKey(dev_new.getDeviceId())) {
            dev_del = mGroups.get(dev_new.getDeviceId());
            Log.d("TAG", "updateDevice:mGroups:" + String.format("0x%x", dev_new.getDeviceId()));
        }
        if (dev_del == null) {
            throw new IllegalArgumentException("Device id does not exist");
        }
        dev_del.copy(dev_new);
    }

    /**
     * Unknown ids are ignored without error.
     */
    public void updateDeviceName(int deviceId, String str) {
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.setName(str);
            Log.d("DeviceStore", "updateDeviceName:" + deviceId
                    + "updateDeviceName:" + str);
        }

    }

    public void addDeviceScene(int deviceId, String sceneName, String sceneKey) {
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.creatNewScenes(sceneName, sceneKey);
        }
    }

    /**
     * Forwards the name and key to the stored device's two-string updateSceneState; like the scene
     * methods around it, it does nothing for an unknown id.
     */
    public void updateSceneName(int deviceId, String sceneName, String sceneKey) {
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.updateSceneState(sceneName, sceneKey);
        }
    }

    public void updateSceneState(int deviceId, String sceneKey, boolean selected) {
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.updateSceneState(sceneKey, selected);
        }
    }

    public void updateSceneState(int deviceId, byte[] color, String sceneKey, int hueAngle, byte colorWheelInterval) {
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.updateSceneState(color, sceneKey, hueAngle, colorWheelInterval);
        }
    }

    public void updateSceneState(int deviceId, PowerModelApi.PowerState powerState, String sceneKey) {
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.updateSceneState(powerState, sceneKey);
        }
    }

    public void updateSceneState(int deviceId, int kelvin, byte level, String sceneKey, byte colorWheelInterval){
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.updateSceneState(kelvin, level, sceneKey, colorWheelInterval);
        }
    }

    public void removeScene(int deviceId, String sceneKey){
        Device dev_del = null;
        if (mDevices.containsKey(deviceId)) {
            dev_del = mDevices.get(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            dev_del = mGroups.get(deviceId);
        }
        if (dev_del != null) {
            dev_del.removeScene(sceneKey);
        }
    }

    /**
     * Looks only in the single map, so a group id returns null.
     */
    public SingleDevice getSingleDevice(int deviceId) {
        if (mDevices.containsKey(deviceId)) {
            return new SingleDevice((SingleDevice) mDevices.get(deviceId));
        } else {
            return null;
        }
    }

    public GroupDevice getGroupDevice(int deviceId) {
        if (mGroups.containsKey(deviceId)) {
            return new GroupDevice((GroupDevice) mGroups.get(deviceId));
        } else {
            return null;
        }
    }

    public List<Device> getAllSingleDevices() {
        List<Device> devices = new ArrayList<Device>();
        for (Device dev : this.mDevices.values()) {
            devices.add(dev);
        }
        return devices;
    }

    public List<Device> getAllGroups() {
        List<Device> groups = new ArrayList<Device>();
        for (Device dev : this.mGroups.values()) {
            groups.add(dev);
        }
        return groups;
    }

    /**
     * Stores a new SingleDevice built from the argument, not the argument itself; put replaces any
     * entry with the same id, and the group map is not checked.
     */
    public void addSingleDevice(SingleDevice device) {
        mDevices.put(device.getDeviceId(), new SingleDevice(device));
    }

    /**
     * Gives the caller's group a fresh LightState and a fresh PowState, which starts OFF, before
     * storing a new GroupDevice built from it. Any state the argument carried is reset, and the
     * argument itself is changed.
     */
    public void addGroupDevice(GroupDevice device) {
        device.setState(new LightState());
        device.setState(new PowState());
        mGroups.put(device.getDeviceId(), new GroupDevice(device));
    }

    /**
     * Removes from at most one map per call, with the single map taking priority; unknown ids are
     * ignored.
     */
    public void removeDevice(int deviceId) {
        if (mDevices.containsKey(deviceId)) {
            mDevices.remove(deviceId);
        } else if (mGroups.containsKey(deviceId)) {
            mGroups.remove(deviceId);
        }

    }

    /**
     * Any Device that is not a GroupDevice is cast to SingleDevice, so another subtype throws
     * ClassCastException.
     */
    public void addDevice(Device device) {
        if (device instanceof GroupDevice) {
            this.addGroupDevice((GroupDevice) device);
        } else {
            this.addSingleDevice((SingleDevice) device);
        }
    }

}
