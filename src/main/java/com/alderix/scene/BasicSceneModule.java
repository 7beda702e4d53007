package com.alderix.scene;

import com.alderix.dialogRGBColor.MultiColorPicker;
import com.alderix.sceneProvider.FantasySceneProvider;
import com.alderix.sceneProvider.GardenSceneProvider;
import com.alderix.sceneProvider.HappySceneProvider;
import com.alderix.sceneProvider.IScenesProvider;
import com.alderix.sceneProvider.OceanSceneProvider;
import com.alderix.smartbulb.R;
import com.calterex.mesh.PowerModelApi;

/**
 *
 * BasicSceneModule class defines all the basic scene name and picture herein.
 *
 */
public class BasicSceneModule {
    public final static int DYNAMIC_SCENEKEY = 100;
    public final static int POWEROFF_SCENEKEY = 101;
    public final static int POWERON_SCENEKEY = 102;

    public static String POWEROFF_MODE = "Power Off";
    public static String POWERON_MODE = "Power On";
    public static String DYNAMIC_MODE = "Dynamic";
    public static String RELAX_MODE = "Relax";
    public static String FOCUS_MODE = "Focus";
    public static String FANTASY_MODE = "Fantasy";
    public static String HAPPY_MODE = "Happy";
    public static String OCEAN_MODE = "Ocean";
    public static String GARDEN_MODE = "Garden";

    /**
     * To construct PowerOff scene.
     *
     * @param scenekey        the key of the scene.
     */
    public static SceneState setSceneState_PowerOFF(String scenekey) {
        SceneState mScene = new SceneState(POWEROFF_MODE, scenekey);
        mScene.setSceneType("origin_type" + POWEROFF_MODE);
        mScene.setSceneRGBL(new byte[4]);
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.temperaturePicker);
        return mScene;
    }

    /**
     * To construct PowerON scene.
     *
     * @param scenekey        the key of the scene.
     */
    public static SceneState setSceneState_PowerON(String scenekey) {
        SceneState mScene = new SceneState(POWERON_MODE, scenekey);
        mScene.setSceneType("origin_type" + POWERON_MODE);
        mScene.setSceneRGBL(new byte[4]);
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.temperaturePicker);
        return mScene;
    }

    /**
     * To construct Dynamic scene.
     *
     * @param scenekey        the key of the scene.
     */
    public static SceneState setSceneState_Dynamic(String scenekey) {
        SceneState mScene = new SceneState(DYNAMIC_MODE, scenekey);
        mScene.setSceneType("origin_type" + DYNAMIC_MODE);
        mScene.setSceneRGBL(new byte[4]);
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.temperaturePicker);
        return mScene;
    }

    /**
     * To construct Relax scene.
     *
     * @param logid        the logical device of the scene.
     * @param scenekey     the key of the scene.
     */
    public static SceneState setSceneState_Relax(String scenekey, int logid) {
        SceneState mScene = new SceneState(RELAX_MODE, scenekey);
        mScene.setSceneType("origin_type" + RELAX_MODE);
        mScene.setSceneRGBL(new byte[4]);
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.temperaturePicker);
        return mScene;
    }

    /**
     * To construct Focus scene.
     *
     * @param logid        the logical device of the scene.
     * @param scenekey     the key of the scene.
     */
    public static SceneState setSceneState_Focus(String scenekey, int logid) {
        SceneState mScene = new SceneState(FOCUS_MODE, scenekey);
        mScene.setSceneType("origin_type" + FOCUS_MODE);
        mScene.setSceneRGBL(new byte[4]);
        mScene.setSceneKelvin(0x1964);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.temperaturePicker);
        return mScene;
    }

    /**
     * To construct Fantasy scene.
     *
     * @param logid        the logical device of the scene.
     * @param scenekey     the key of the scene.
     */
    public static SceneState setSceneState_Fantasy(String scenekey, int logid) {
        SceneState mScene = new SceneState(FANTASY_MODE, scenekey);
        mScene.setSceneType("origin_type" + FANTASY_MODE);

        IScenesProvider provider = new FantasySceneProvider();
        byte[] RGBL = provider.deviceColour(logid);

        mScene.setSceneRGBL(new byte[] {RGBL[0], RGBL[1], RGBL[2], (byte) 100});
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.colorPicker);
        return mScene;
    }

    /**
     * To construct Happy scene.
     *
     * @param logid        the logical device of the scene.
     * @param scenekey     the key of the scene.
     */
    public static SceneState setSceneState_Happy(String scenekey, int logid) {
        SceneState mScene = new SceneState(HAPPY_MODE, scenekey);
        mScene.setSceneType("origin_type" + HAPPY_MODE);

        IScenesProvider provider = new HappySceneProvider();
        byte[] RGBL = provider.deviceColour(logid);

        mScene.setSceneRGBL(new byte[] {RGBL[0], RGBL[1], RGBL[2], (byte) 100});
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.colorPicker);
        return mScene;
    }

    /**
     * To construct Ocean scene.
     *
     * @param logid        the logical device of the scene.
     * @param scenekey     the key of the scene.
     */
    public static SceneState setSceneState_Ocean(String scenekey, int logid) {
        SceneState mScene = new SceneState(OCEAN_MODE, scenekey);
        mScene.setSceneType("origin_type" + OCEAN_MODE);

        IScenesProvider provider = new OceanSceneProvider();
        byte[] RGBL = provider.deviceColour(logid);

        mScene.setSceneRGBL(new byte[] {RGBL[0], RGBL[1], RGBL[2], (byte) 100});
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.colorPicker);
        return mScene;
    }

    /**
     * To construct Garden scene.
     *
     * @param logid        the logical device of the scene.
     * @param scenekey     the key of the scene.
     */
    public static SceneState setSceneState_Garden(String scenekey, int logid) {
        SceneState mScene = new SceneState(GARDEN_MODE, scenekey);
        mScene.setSceneType("origin_type" + GARDEN_MODE);

        IScenesProvider provider = new GardenSceneProvider();
        byte[] RGBL = provider.deviceColour(logid);

        mScene.setSceneRGBL(new byte[] {RGBL[0], RGBL[1], RGBL[2], (byte) 100});
        mScene.setSceneKelvin(0x0A8C);
        mScene.setLevel((byte) 100);
        mScene.setPowerState(PowerModelApi.PowerState.ON);
        mScene.setTAG(MultiColorPicker.pointerValue.colorPicker);
        return mScene;
    }

    /**
     * Return the pictrue id of the scene.
     *
     * @param type        the type of the scene.
     */
    public static int getModuleImage(String type) {
        int ImageNumber = 0;

        if (type.equals("origin_type" + POWEROFF_MODE)) {
            ImageNumber = R.drawable.scene_power_off;

        } else if (type.equals("origin_type" + POWERON_MODE)) {
            ImageNumber = R.drawable.scene_power;

        } else if (type.equals("origin_type" + DYNAMIC_MODE)) {
            ImageNumber = R.drawable.scene_dynamic;

        } else if (type.equals("origin_type" + RELAX_MODE)) {
            ImageNumber = R.drawable.scene_relax;

        } else if (type.equals("origin_type" + FOCUS_MODE)) {
            ImageNumber = R.drawable.scene_focus;

        } else if (type.equals("origin_type" + FANTASY_MODE)) {
            ImageNumber = R.drawable.scene_fantasy;

        } else if (type.equals("origin_type" + HAPPY_MODE)) {
            ImageNumber = R.drawable.scene_happy;

        } else if (type.equals("origin_type" + OCEAN_MODE)) {
            ImageNumber = R.drawable.scene_ocean;

        } else if (type.equals("origin_type" + GARDEN_MODE)) {
            ImageNumber = R.drawable.scene_garden;

        } else {
            ImageNumber = R.drawable.scene_no;
        }

        return ImageNumber;
    }
}
