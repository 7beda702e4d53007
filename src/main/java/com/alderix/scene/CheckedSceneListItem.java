package com.alderix.scene;

import com.alderix.device.Device;
import com.alderix.pagerView.ITypeArrayList;

/**
 *
 * CheckedSceneListItem class defines the basic data of the CheckedSceneListItem class.
 * The CheckedSceneListItem class is usually used for the scene reference.
 */
public final class CheckedSceneListItem implements ITypeArrayList {
    private final String TAG = "SceneListItem";
    private boolean checked;
    private Device device;
    private String sceneKey;

    public CheckedSceneListItem(boolean checked, Device device) {
        this.checked = checked;
        this.device = device;
    }

    public CheckedSceneListItem(boolean checked, Device device, String key) {
        this.checked = checked;
        this.device = device;
        this.sceneKey = key;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Device getDevice() {
        return device;
    }

    public String getSceneKey() {
        return sceneKey;
    }

    /**
     * return the tag type of the class.
     */
    public String getTAG() {
        return TAG;
    }
}
