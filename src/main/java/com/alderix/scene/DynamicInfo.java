package com.alderix.scene;

/**
 *
 * DynamicInfo class defines the data of the DynamicInfo class.
 * The DynamicInfo constructor class is usually used for the dynamic transformation.
 *
 */
public class DynamicInfo {
    private String mScenekey;
    private int mSceond = 10;

    public DynamicInfo(String scenekey) {
        mScenekey = scenekey;
    }

    public DynamicInfo(String scenekey, int sceond) {
        mScenekey = scenekey;
        mSceond = sceond;
    }

    public void setDynamicSecond(int sceond) {
        mSceond = sceond;
    }

    public int getDynamicSecond() {
        return mSceond;
    }

    public void setDynamickey(String scenekey) {
        mScenekey = scenekey;
    }

    public String getDynamickey() {
        return mScenekey;
    }
}
