package com.alderix.scene;

/**
 *
 * DynamicInfo class defines the data of the DynamicInfo class.
 * The DynamicInfo constructor class is usually used for the dynamic transformation.
 *
 */
public class DynamicInfo {
    private String mScenekey;
    private int mSecond = 10;

    public DynamicInfo(String scenekey) {
        mScenekey = scenekey;
    }

    public DynamicInfo(String scenekey, int second) {
        mScenekey = scenekey;
        mSecond = second;
    }

    public void setDynamicSecond(int second) {
        mSecond = second;
    }

    public int getDynamicSecond() {
        return mSecond;
    }

    public void setDynamickey(String scenekey) {
        mScenekey = scenekey;
    }

    public String getDynamickey() {
        return mScenekey;
    }
}
