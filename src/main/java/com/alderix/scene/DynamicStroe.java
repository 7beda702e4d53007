/*
 * Keeps one DynamicInfo per light group key in a HashMap and converts single entries to and from
 * JSON. savedynamic_toJson writes one entry as a one-element array under "dynamic_scene".
 * restoredynamic_fromJson adds every element of that array through addDynamic, so a saved entry
 * restores under the same key.
 */
package com.alderix.scene;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * DynamicStroe class defines the dynamic transformation storage of the lamp.
 *
 */
public class DynamicStroe {
    /**
     * getAllDynamics returns this map itself, so callers' changes alter the store.
     */
    private HashMap<String, DynamicInfo> mDynamicList;

    public DynamicStroe() {
        mDynamicList = new HashMap<String, DynamicInfo>();
    }

    public HashMap<String, DynamicInfo> getAllDynamics() {
        return mDynamicList;
    }

    public DynamicInfo getDynamicInfo(String lightGroupKey) {
        return mDynamicList.get(lightGroupKey);
    }

    /**
     * put replaces any existing entry for the key; the duration falls back to DynamicInfo's
     * default of 10 seconds.
     */
    public void addDynamic(String lightGroupKey, String scenekey) {
        mDynamicList.put(lightGroupKey, new DynamicInfo(scenekey));
    }

    public void addDynamic(String lightGroupKey, String scenekey, int second) {
        mDynamicList.put(lightGroupKey, new DynamicInfo(scenekey, second));
    }

    /**
     * The group key must already be present: get returns null for an absent key, and the setter
     * call would then throw.
     */
    public void modifyDynamic(String lightGroupKey, String scenekey, int second) {
        mDynamicList.get(lightGroupKey).setDynamickey(scenekey);
        mDynamicList.get(lightGroupKey).setDynamicSecond(second);
    }

    public void removeDynamic(String lightGroupKey) {
        mDynamicList.remove(lightGroupKey);
    }

    /**
     * Example output for key "g1":
     * {"dynamic_scene":[{"dynamic_key":"g1","dynamic_scenekey":"s1","dynamic_sceond":10}]}. The
     * field names must match the ones restoredynamic_fromJson reads.
     */
    public String savedynamic_toJson(String key) {
        JSONObject jsonObj = new JSONObject();
        JSONArray sarray = new JSONArray();
        JSONObject dynamic = new JSONObject();

        try {
            dynamic.put("dynamic_key", key);
            dynamic.put("dynamic_scenekey", mDynamicList.get(key).getDynamickey());
            dynamic.put("dynamic_sceond", mDynamicList.get(key).getDynamicSecond());

            sarray.put(dynamic);
            jsonObj.put("dynamic_scene", sarray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Entries are added or replaced, and other keys are kept. A JSONException stops the loop, but
     * elements read before it stay added.
     */
    public void restoredynamic_fromJson(String JSON) {
        try {
            JSONObject root = new JSONObject(JSON);

            JSONArray array = root.getJSONArray("dynamic_scene");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json_data = array.optJSONObject(i);

                this.addDynamic(json_data.getString("dynamic_key"),
                        json_data.getString("dynamic_scenekey"),
                        json_data.getInt("dynamic_sceond"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
