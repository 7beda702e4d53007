/*
 * Abstract model of a device or group: an id, a name, a rename flag, scenes keyed by scene id
 * strings, and states keyed by StateType. States are stored and handed out as deepCopy results,
 * while scene entries are SceneState objects passed around without copying. toJson writes the
 * scene list, and the static fromJson builds a GroupDevice or SingleDevice from a JSON string,
 * restoring the saved scenes or, when none were saved, the default scene set. Scene edits go
 * through the updateSceneState overloads, each addressing one scene by its key.
 */
package com.alderix.device;

import android.util.Log;

import com.alderix.dialogRGBColor.MultiColorPicker;
import com.alderix.group.GroupDevice;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.SceneState;
import com.alderix.single.SingleDevice;
import com.calterex.mesh.PowerModelApi;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Device implements ITypeArrayList{
    public static final String TAG = "Device";

    public static final int DEVICE_ID_SYSTEM = 0x20000;

    public static final int DEVICE_ID_UNKNOWN = 0x10000;

    public static final int DEVICE_ADDR_BASE = 0x8000;

    public static final int GROUP_ADDR_BASE = 0x0000;

    private boolean renameFlag = false;  //rename:true Maneul:false

    /**
     * Field initializers run before this body, so the scene map already exists when
     * creatBaseScenes fills it with the default scenes; renameFlag stays false.
     */
    public Device(int deviceId, String name) {
        mDeviceId = deviceId;
        mName = name;

        creatBaseScenes(deviceId);

        // The id is logged in hex, e.g. deviceId 32769 prints as 0x8001.
        Log.d(TAG,"mDeviceId" + String.format("0x%x", deviceId) + "creatBaseScenes" + "DeviceName:" + name + "_Rename:" + renameFlag);

    }

    public Device(Device other) {

        mDeviceId = other.mDeviceId;
        mName = other.mName;
        renameFlag = other.renameFlag;


        mSceneMembership.clear();
        // After this assignment both devices hold the same scene map object, so adding, removing
        // or editing a scene on either one shows on the other; the clear above only empties this
        // object's own freshly initialized map.
        mSceneMembership = other.mSceneMembership;


        mState.clear();
        // States are deep-copied one by one, unlike scenes, so state changes on the copy do not
        // reach the source.
        for(Map.Entry<DeviceState.StateType, DeviceState> entry : other.mState.entrySet()) {
            mState.put(entry.getKey(), entry.getValue().deepCopy());
        }
    }
    /**
     * Unlike the copy constructor, this leaves the current states untouched and gives this device
     * its own scene map.
     */
    public void copy(Device other)
    {
        mDeviceId = other.mDeviceId;
        mName = other.mName;
        renameFlag = other.renameFlag;
        copySceneParameter(other);
    }

    public void copySceneParameter(Device other)
    {
        Log.d("TAG","OutSide");
        // The map is new, but its values are the same SceneState instances as in other, so editing
        // a scene through either device changes it for both; adding or removing keys stays
        // separate.
        HashMap<String,SceneState> newSceneMembership = new HashMap<String,SceneState>();

        for(String key : other.mSceneMembership.keySet()) {
            newSceneMembership.put(key, other.mSceneMembership.get(key));
        }

        mSceneMembership = newSceneMembership;


    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int deviceId) {
        mDeviceId = deviceId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Marks the name as user-chosen; setNewDeviceName changes the name without touching the flag.
     */
    public void setName(String name) {
        mName = name;
        renameFlag = true;
    }

    public void setNewDeviceName(String name) {
        mName = name;
    }

    public void setNameState(boolean value)
    {
        renameFlag = value;
    }

    public boolean getNameState()
    {
        return renameFlag;
    }

    /**
     * One state per type: a state whose getType matches an existing entry replaces it.
     */
    public void setState(DeviceState state) {
        mState.put(state.getType(), state.deepCopy());
    }

    public DeviceState getState(DeviceState.StateType type) {
        // Returns null when no state of that type was ever set, otherwise a fresh copy each call.
        return (mState.get(type) == null) ? null : mState.get(type).deepCopy();
    }

    public JSONObject toJson()
    {

        // Only the scene_membership key is written; the device-level keys fromJson requires, such
        // as is_group, name and id, are not produced here.
        JSONObject body = new JSONObject();

        JSONArray sarray = new JSONArray();
        for(String key : mSceneMembership.keySet()) {
            SceneState element = mSceneMembership.get(key);
            JSONObject sceneJson = new JSONObject();

            JSONArray rgbl = new JSONArray();
            // sarray.put comes last, so a scene whose fields throw JSONException is left out of
            // the array while the remaining scenes are still written. The fourth rgbl entry comes
            // from getLevel, not from the RGBL array.
            try
            {
                rgbl.put(element.getSceneRGBL()[0]);
                rgbl.put(element.getSceneRGBL()[1]);
                rgbl.put(element.getSceneRGBL()[2]);
                rgbl.put(element.getLevel());
                sceneJson.put("sceneId", element.getSceneKey());
                sceneJson.put("select_scene", element.getSelected());
                sceneJson.put("scene_name", element.getSceneName());
                sceneJson.put("rename", element.getNameState());
                sceneJson.put("origin_type", element.getSceneType());
                sceneJson.put("rgbl", rgbl);
                sceneJson.put("kelvin", element.getSceneKelvin());

                sceneJson.put("power_state", element.getPowerState().toString());
                sceneJson.put("selected_tag", element.getTAG().getKey());
                sceneJson.put("hue_angle", element.getHueAngle());
                sceneJson.put("wheel_interval", element.getColorWheelInterval());
                sceneJson.put("image_Uri", String.valueOf(element.getViewPath()));
                sarray.put(sceneJson);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        try {
            body.put("scene_membership", sarray);
        } catch (JSONException e) {
            // Returns null instead of a partial object when the top-level put fails.
            body = null;
        }
        return body;

    }
    /**
     * Any required key that is missing or of the wrong type throws JSONException, which turns the
     * whole result into null rather than a partly built device.
     */
    public static Device fromJson(String Json)
    {
        Device dev;
        try {
            JSONObject jsonData = new JSONObject(Json);
            boolean isGroup = jsonData.getBoolean("is_group");
            String name = jsonData.getString("name");
            // optBoolean yields false when the key is absent, so older data without it reads as
            // not renamed.
            boolean renameState = jsonData.optBoolean("device_rename");
            int deviceId = jsonData.getInt("id");
            JSONArray scenes = jsonData.getJSONArray("scene_membership");
            if (isGroup) {
                dev = new GroupDevice(deviceId, name);
                dev.setNameState(renameState);
            } else {
                // Single devices also need group_membership, uuid_hash, model_low and model_high;
                // groups need none of these.
                JSONArray groups = jsonData.getJSONArray("group_membership");
                int uuidHash = jsonData.getInt("uuid_hash");
                long modelLow = jsonData.getLong("model_low");
                long modelHigh = jsonData.getLong("model_high");
                dev = new SingleDevice(deviceId, name, uuidHash, modelLow, modelHigh);

                dev.setNameState(renameState);
                ((SingleDevice) dev).setNumGroupIndices(groups.length());
                // Group ids are stored in array order, after the index count is sized to the array
                // length.
                for (int j = 0; j < groups.length(); j++) {
                    ((SingleDevice) dev).setGroupId(j, groups.getInt(j));
                }
            }

                    // The constructor already installed the default scenes; a non-empty saved list
                    // replaces them entirely, while an empty list rebuilds the defaults.
                    if (scenes.length() > 0) {
                        dev.mSceneMembership.clear();
                        for (int j = 0; j < scenes.length(); j++) {
                            JSONObject json_data = scenes.optJSONObject(j);
                            // Each value is cast to byte, so 200 becomes -56 and 256 becomes 0.
                            byte r = (byte) json_data.getJSONArray("rgbl").getInt(0);
                            byte g = (byte) json_data.getJSONArray("rgbl").getInt(1);
                            byte b = (byte) json_data.getJSONArray("rgbl").getInt(2);
                            byte l = (byte) json_data.getJSONArray("rgbl").getInt(3);

                            byte[] rgbl = new byte[]{r, g, b, l};
                            int kelvin = json_data.getInt("kelvin");

                            String scenename = json_data.getString("scene_name");
                            String type = json_data.getString("origin_type");
                            String key = json_data.getString("sceneId");
                            boolean select = json_data.getBoolean("select_scene");
                            // Any text other than the ON value's string, including a misspelled
                            // one, restores as OFF.
                            PowerModelApi.PowerState state = restoreScenePowerState(json_data.getString("power_state"));
                            MultiColorPicker.pointerValue tag = MultiColorPicker.pointerValue.fromKey(json_data.getInt("selected_tag"));
                            int mHueAngle = json_data.getInt("hue_angle");
                            byte mHueInterval = (byte) json_data.getInt("wheel_interval");

                            String mUri = json_data.getString("image_Uri");
                            boolean mNameState = json_data.optBoolean("rename");

                            // Scenes are keyed by their sceneId, so a later entry with the same id
                            // replaces an earlier one.
                            dev.restoreSceneInfo(dev, scenename, type, rgbl, kelvin, tag, state, key, select, mHueAngle, mHueInterval, mUri, mNameState);

                        }
                    } else {
                        dev.creatBaseScenes(deviceId);
                    }

        } catch (JSONException e) {
            dev = null;
        }
        return dev;
    }


    public void restoreSceneInfo(Device dev, String name,String type,byte[] rgbl, int kelvin, MultiColorPicker.pointerValue tag,
                                 PowerModelApi.PowerState power,String key,boolean select,int hueAngle,
                                 byte wheelInterval, String mUri, boolean nameState)
    {
        dev.mSceneMembership.put(key, new SceneState(name,type,rgbl,kelvin,tag,power,key,select,hueAngle,wheelInterval,mUri,nameState));

    }

    public static PowerModelApi.PowerState restoreScenePowerState(final String powerState)
    {
        // Example: the string produced by PowerState.ON.toString() gives ON, and every other
        // string gives OFF.
        return (powerState.equals(PowerModelApi.PowerState.ON.toString())) ? PowerModelApi.PowerState.ON : PowerModelApi.PowerState.OFF;
    }

    public void creatBaseScenes(int deviceId)
    {
        // Clearing first drops any custom scenes, leaving exactly nine entries: sceneId0 to
        // sceneId5, whose states are built with the device id, plus sceneId100, sceneId101 and
        // sceneId102, whose states are not.
        mSceneMembership.clear();
        mSceneMembership.put("sceneId0", BasicSceneModule.setSceneState_Relax("sceneId0", deviceId));
        mSceneMembership.put("sceneId1", BasicSceneModule.setSceneState_Focus("sceneId1", deviceId));
        mSceneMembership.put("sceneId2", BasicSceneModule.setSceneState_Fantasy("sceneId2", deviceId));
        mSceneMembership.put("sceneId3", BasicSceneModule.setSceneState_Happy("sceneId3", deviceId));
        mSceneMembership.put("sceneId4", BasicSceneModule.setSceneState_Ocean("sceneId4", deviceId));
        mSceneMembership.put("sceneId5", BasicSceneModule.setSceneState_Garden("sceneId5", deviceId));
        mSceneMembership.put("sceneId101", BasicSceneModule.setSceneState_PowerOFF("sceneId101"));
        mSceneMembership.put("sceneId102", BasicSceneModule.setSceneState_PowerON("sceneId102"));
        mSceneMembership.put("sceneId100", BasicSceneModule.setSceneState_Dynamic("sceneId100"));

    }

    public void creatNewScenes(String name,String key)
    {
        // An existing scene with the same key is replaced.
        mSceneMembership.put(key, new SceneState(name, key));

    }

    //Up Date Scene

    public void updateSceneState(String key,boolean select)
    {

        // Each update overload requires the key to be present; otherwise get returns null and the
        // setter call throws NullPointerException.
        SceneState source = mSceneMembership.get(key);
        source.setSelected(select);

    }

    public void updateSceneState(byte[] rgbl, String key, int hueAngle, byte colorWheelInterval)
    {

        SceneState source = mSceneMembership.get(key);
        // Copies the first four bytes, so rgbl needs at least four entries and later changes to
        // the caller's array are not seen; e.g. {10, 20, 30, 50} stores those RGBL bytes and sets
        // the level to 50.
        byte[] rgb = new byte[]{rgbl[0],rgbl[1],rgbl[2],rgbl[3]};
        source.setSceneRGBL(rgb);
        source.setLevel(rgbl[3]);
        source.setHueAngle(hueAngle);
        source.setColorWheelInterval(colorWheelInterval);


    }

    public void updateSceneState(int kelvin, byte level, String key, byte colorWheelInterval)
    {
        SceneState source = mSceneMembership.get(key);
        source.setSceneKelvin(kelvin);
        source.setLevel(level);
        source.setColorWheelInterval(colorWheelInterval);

    }

    public void updateSceneState(PowerModelApi.PowerState state, String key)
    {

        SceneState source = mSceneMembership.get(key);
        source.setPowerState(state);

    }

    public void updateSceneState(String name, String key)
    {

        SceneState source = mSceneMembership.get(key);
        source.setSceneName(name);
    }

    public void removeScene(String key)
    {

        mSceneMembership.remove(key);

    }




    /**
     * Returns a new map, so adding or removing keys there leaves this device unchanged, but the
     * SceneState values are the stored objects themselves; a null key is left out.
     */
    public HashMap<String, SceneState> getSceneMembership() {
        HashMap<String, SceneState> mScenePack = new HashMap<String, SceneState>();
        for(String key : mSceneMembership.keySet()) {
            if(key != null)
                mScenePack.put(key, mSceneMembership.get(key));
        }

        return mScenePack;


    }

    public void setSceneMembership(HashMap<String, SceneState> sceneMember) {
        // Passing null leaves the device with no scenes at all, not with the defaults.
        mSceneMembership.clear();
        if (sceneMember == null)
            return;
        for(String key : sceneMember.keySet()) {
            if (key != null)
                mSceneMembership.put(key, sceneMember.get(key));
        }
    }



    /**
     * Keys are scene id strings such as sceneId0; the values are shared between devices by the
     * copy constructor and by copySceneParameter.
     */
    private HashMap<String, SceneState> mSceneMembership = new HashMap<String,SceneState>();
    private HashMap<DeviceState.StateType, DeviceState> mState = new HashMap<DeviceState.StateType, DeviceState>();
    private int mDeviceId;
    private String mName;

}
