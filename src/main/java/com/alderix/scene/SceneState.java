/*
 * Holds one scene: name, key, four bytes of RGB plus level, color temperature, power state, hue
 * angle, color wheel interval, selection, image Uri and a rename flag. TAG records which picker
 * applies. setSceneRGBL sets it to colorPicker and setSceneKelvin sets it to temperaturePicker, so
 * the order of those calls decides the tag. BasicSceneModule therefore calls setTAG last.
 */
package com.alderix.scene;

import android.net.Uri;

import com.alderix.dialogRGBColor.MultiColorPicker;
import com.alderix.pagerView.ITypeArrayList;
import com.calterex.mesh.PowerModelApi;

/**
 *
 * SceneState class defines the state of the scene.
 *
 */
public class SceneState implements ITypeArrayList {
    /**
     * Has no setter; it is fixed by the constructor.
     */
    private String scenekey;

    private String sceneName;
    private String originType = "sceneId" + BasicSceneModule.RELAX_MODE;

    /**
     * Bytes 0 to 2 hold the color and byte 3 holds the level; setLevel and getLevel need an array
     * of at least four bytes.
     */
    private byte[] RGBL = new byte[4];
    private int kelvin = 0x0A8C;

    private PowerModelApi.PowerState mPowerState = PowerModelApi.PowerState.ON;
    private int mHue = 0;
    private byte mInterval = 50;
    private boolean selected = true;
    private Uri viewPath = Uri.parse("");
	/**
	 * Stays false in the two shorter constructors until setSceneName runs.
	 */
	private boolean renameFlag =false;
	

    private MultiColorPicker.pointerValue TAG;
	


    /**
     * Copies the color bytes plus the level, the name, kelvin, power state and TAG. originType,
     * hue, interval, selection and viewPath keep their field defaults. A null otherScene leaves
     * every field at its default and ignores key, so scenekey stays null.
     */
    public SceneState(SceneState otherScene, String key) {
        if (otherScene != null) {
            if (otherScene.getSceneRGBL() != null) {
                this.RGBL = new byte[] {otherScene.getSceneRGBL()[0], otherScene.getSceneRGBL()[1],
                                        otherScene.getSceneRGBL()[2], otherScene.getLevel()
                                       };
            }

            this.sceneName = otherScene.getSceneName();
            this.kelvin = otherScene.getSceneKelvin();
            this.mPowerState = otherScene.getPowerState();
            this.TAG = otherScene.getTAG();
            this.scenekey = key;
        }
    }

    public SceneState(String sceneName, String key) {
        if (this.RGBL == null) {
            this.RGBL = new byte[] {};
        }

        this.sceneName = sceneName;
        // The tag is none until a color or temperature setter changes it.
        this.TAG = MultiColorPicker.pointerValue.none;
        this.scenekey = key;
    }

    public SceneState(String sceneName, String originType, byte[] RGBLevel, int SceneKelvin,
                      MultiColorPicker.pointerValue tag, PowerModelApi.PowerState state, String key, boolean select, int hueangle,
                      byte interval, String uri, boolean nameState) {
        if (this.RGBL == null) {
            this.RGBL = new byte[] {};
        }

        this.sceneName = sceneName;
        this.originType = originType;
        // Keeps the caller's array reference, so later writes through either reference, including
        // setLevel, are shared. An array shorter than four bytes makes getLevel throw.
        this.RGBL = RGBLevel;
        this.kelvin = SceneKelvin;
        this.mPowerState = state;
        this.TAG = tag;
        this.scenekey = key;
        this.selected = select;
        this.mHue = hueangle;
        this.mInterval = interval;
        this.viewPath = Uri.parse(uri);
		this.renameFlag = nameState;
    }

    public String getSceneKey() {
        return scenekey;
    }

    public void setSceneName(String sceneName) {
        // Any call sets the flag, even one with an unchanged name; getNameState reports it.
        this.renameFlag =true;
        this.sceneName = sceneName;
    }

    public String getSceneName() {
        return sceneName;
    }

    public String getSceneType() {
        return originType;
    }

    public void setSceneType(String type) {
        originType = type;
    }

    public void setSceneRGBL(byte[] RGB) {
        // Setting a color also marks the scene as using the color picker.
        this.RGBL = RGB;
        this.setTAG(MultiColorPicker.pointerValue.colorPicker);
    }

    public byte[] getSceneRGBL() {
        return RGBL;
    }

    public void setLevel(byte l) {
        // Writes into the RGBL array itself, so an array passed to setSceneRGBL is modified in
        // place.
        this.RGBL[3] = l;
    }

    public byte getLevel() {
        return RGBL[3];
    }

    public void setSceneKelvin(int Kelvin) {
        this.kelvin = Kelvin;
        // Setting a temperature also marks the scene as using the temperature picker.
        this.setTAG(MultiColorPicker.pointerValue.temperaturePicker);
    }

    public int getSceneKelvin() {
        return kelvin;
    }

    public void setPowerState(PowerModelApi.PowerState state) {
        this.mPowerState = state;
    }

    public PowerModelApi.PowerState getPowerState() {
        return this.mPowerState;
    }

    public Uri getViewPath() {
        return viewPath;
    }

    public void setViewPath(Uri uri) {
        this.viewPath = uri;
    }

    public int getHueAngle() {
        return mHue;
    }

    public void setHueAngle(int hue) {
        this.mHue = hue;
    }

    public byte getColorWheelInterval() {
        return mInterval;
    }

    public void setColorWheelInterval(byte interval) {
        this.mInterval = interval;
    }

    public void setSelected(boolean select) {
        this.selected = select;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setTAG(MultiColorPicker.pointerValue Tag) {
        this.TAG = Tag;
    }

    public MultiColorPicker.pointerValue getTAG() {
        return TAG;
    }
	
	/**
	 * True after setSceneName, or when the twelve-argument constructor was given true.
	 */
	public boolean getNameState(){
	return renameFlag;
	}
	
}
