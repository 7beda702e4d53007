/*
 * Shows a color wheel and two seek bars for one light, one group or one scene. It reads the stored
 * color into the wheel and sends every change back through the host activity's DeviceController.
 * The mode string and item number from the fragment arguments pick the source: a light or group
 * loads one entry from its LightState, while a scene loads every device and group selected for it
 * from their SceneState. Each entry becomes a DeviceColorPickerInfo in mList, which
 * MultiColorPicker reads through setDeviceColor and getSelectColorItem. Wheel touches and bar
 * moves both run updateSceneParaToDevice and then sendColorParaToDevice, which map the wheel's
 * 0..1 values into device ranges; the restore methods apply the inverse maps. mList must be filled
 * in onStart or reload first, because the color and scene sends do nothing while it is empty.
 */
package com.alderix.ui.MainLight;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.device.DeviceState;
import com.alderix.device.LightState;
import com.alderix.dialogRGBColor.ColorTemperature;
import com.alderix.dialogRGBColor.MultiColorPicker;
import com.alderix.jsonutils.TYPEConstant;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;

/**
 * Listens to its own two mode buttons and both seek bars, and to the wheel through
 * onColorTouchListener, so all user input ends in the same few send methods.
 */
public class ColorFragment extends BaseContainerFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "ColorFragment";

    /* Number of color updates between two redraws of the seek bar progress drawables. */
    private static final int    REDRAWN_MAXIMUM_COUNT       = 5;

    /**
     * Public so other code can share the limit; rename uses it for the LengthFilter on the name
     * field.
     */
    public static final int     MAX_DEVICE_NAME_LENGTH      = 20;
    /**
     * Scratch values shared by restoreColorCircleParameter and restoreSceneColorCircleParameter.
     * Each call overwrites them before copying them into one list entry, and a field a call does
     * not set keeps the previous call's value.
     */
    private int initialColor = Color.WHITE;
    private int initialKelvin = 2700;
    private int initialLevel = 100;
    private int initialHueAngle = 0;
    private byte initialInterval = 0;
    private ImageButton mToneBtn;
    private ImageButton mTemperatureBtn;
    private TextView mToneText;
    private TextView mTemperatureText;
    private TextView mSelectedName;
    private MultiColorPicker colorPickerView;
    private SeekBar mSaturationsBar;
    private SeekBar mLightnessBar;
    private ImageView mSaturationsImage;
    private ImageView mLightnessImage;
    private RelativeLayout mSaturationLayout;
    /**
     * Always this fragment, kept for the fragment transactions and getActivity calls below.
     */
    private ColorFragment mfragment;
    private DeviceController mController;
    private String mType;
    /**
     * For light and group modes this is passed to getDevice as an id; for scene mode it is the
     * scene number, joined into the membership key "sceneId" + mSelectItem.
     */
    private int mSelectItem;
    /**
     * Counts color sends since the bar drawables were last rebuilt, in step with
     * REDRAWN_MAXIMUM_COUNT.
     */
    private int redrawnBar = 0;

    /**
     * Labels of the list dialog that is open now; the click handler compares against it by index.
     */
    private String[] selectMenuItem;
    /**
     * One entry per controlled device or group. It is rebuilt from scratch by every restore, and
     * index 0 is the target for renaming in light and group modes.
     */
    private ArrayList<DeviceColorPickerInfo> mList = new ArrayList<DeviceColorPickerInfo>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mfragment = this;
        // The host activity must implement DeviceController, otherwise this cast throws
        // ClassCastException when the fragment is created.
        mController = (DeviceController) mfragment.getActivity();
        Log.d(TAG, "onCreate");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colorwheel, container, false);
        colorPickerView = (MultiColorPicker) view.findViewById(R.id.colorPicker);

        refreshActionBarTitle(getResources().getString(R.string.color_circle),true);
        mToneBtn = (ImageButton) view.findViewById(R.id.select_tone);
        mTemperatureBtn = (ImageButton) view.findViewById(R.id.select_temperature);
        mToneText = (TextView) view.findViewById(R.id.select_tone_text);
        mTemperatureText = (TextView) view.findViewById(R.id.select_temperature_text);
        mSaturationsBar = (SeekBar) view.findViewById(R.id.SaturationseekBar);
        mLightnessBar = (SeekBar) view.findViewById(R.id.LightnessseekBar);
        mSaturationsImage = (ImageView) view.findViewById(R.id.SaturationseekImage);
        mLightnessImage = (ImageView) view.findViewById(R.id.LightnessseekImage);
        mSaturationLayout = (RelativeLayout) view.findViewById(R.id.SaturationRelativeLayout);
        mSelectedName = (TextView) view.findViewById(R.id.textLightName);
        // Arguments are optional. Without them mType stays null and mSelectItem stays 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getString("select_key");
            mSelectItem = bundle.getInt("select_device_item");
        } 
        Log.d(TAG,"Color{Type:"+mType+",DeviceID:"+mSelectItem+"}");
        Log.d(TAG,"onCreateViewType:"+mType);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts in wheel mode, so the tone button is disabled and the temperature button enabled
        // before the data is loaded.
        menuSelectedCircle();
        // Clears the list before restoring, so returning to the fragment does not add the same
        // devices a second time.
        mList.clear();
        restoreGetSelectItem(mType);
        // On the first start the bar listeners are attached only after restoring, so the progress
        // values set while restoring do not come back as device commands.
        mSaturationsBar.setOnSeekBarChangeListener(this);
        mLightnessBar.setOnSeekBarChangeListener(this);
        mToneBtn.setOnClickListener(this);
        mTemperatureBtn.setOnClickListener(this);
        colorPickerView.setOnTouchListener(onColorTouchListener);
        colorPickerView.setBackgroundResource(R.drawable.wheel_pow);
        colorPickerView.invalidate();
        Log.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Up arrow and the options menu are switched on here and off in onStop, so they show
        // only while this fragment is visible.
        mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        Log.d(TAG, "onResume");
    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        setHasOptionsMenu(false);
        Log.d(TAG, "onStop");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu items inflated by other fragments so that only this fragment's edit item
        // remains.
        menu.clear();
        mfragment.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);
        
        // Without arguments mType is null, which matches no case and adds no item.
        switch (mType == null ? "" : mType) {
        case "picker_group":
            // In group mode an edit item is added for each list entry whose device id is not zero.
            // A list entry whose id is 0 therefore leaves the menu without it.
            for(DeviceColorPickerInfo item:mList){
                if(item.getDevice().getDeviceId()!=0){
                    menu.add(0, R.id.action_edit_Device, 0, R.string.edit)
                            .setIcon(R.drawable.function_edit).setShowAsAction(
                                    MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }
            break;
        case "picker_light":
            menu.add(0, R.id.action_edit_Device, 0, R.string.edit)
                    .setIcon(R.drawable.function_edit).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
            break;
        case "picker_scene":
            menu.add(0, R.id.action_edit_Device, 0, R.string.edit)
                    .setIcon(R.drawable.function_edit).setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_IF_ROOM);
            break;

        default:
            break;
        }
        Log.d(TAG,"onCreateOptionsMenu{Type:"+mType+",DeviceID:"+mSelectItem+"}");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The Up arrow pops the back stack. This undoes the hide and add done by the edit
        // transactions, or whatever transaction showed this fragment.
        case android.R.id.home:
            getFragmentManager().popBackStack();
            break;
        case R.id.action_edit_Device:
            switch (mType) {
            // Groups and scenes offer a chooser between rename and edit, while a single light goes
            // straight to rename on its only list entry.
            case "picker_group":
                createListSelector(R.array.color_picker_group);
                Log.d(TAG,"onOptionsItemSelected");
                return true;
            case "picker_light":
                rename(mList.get(0).getDevice());
                Log.d(TAG,"onOptionsItemSelected");
                return true;
            case "picker_scene":
                createListSelector(R.array.color_picker_scene);
                Log.d(TAG,"onOptionsItemSelected");
                return true;

            default:
                Log.d(TAG,"onOptionsItemSelected");
                return true;
            }
        default:
            break;
        }
        Log.d(TAG,"onOptionsItemSelected");
        // Every path reports the item as handled, so the activity never gets a chance to process
        // these items.
        return true;
    }
    
    /**
     * Takes a string-array resource and shows it as a plain list dialog. The chosen label decides
     * the action: an exact match with the rename string renames, and a label that merely contains
     * the edit string opens the editor.
     */
    private void createListSelector(int arrayId) {
        selectMenuItem = getResources().getStringArray(arrayId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(selectMenuItem,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectMenuItem[which].equals(getResources().getString(R.string.select_item_rename))) {
                    if ("picker_scene".equals(mType)){
                        // A scene rename goes through the scene membership maps inside rename, so
                        // the device passed here is only a placeholder argument there.
                        rename(mController.getDevice(0));
                    }else{
                        rename(mList.get(0).getDevice());
                    }
                } else if (selectMenuItem[which].contains(getResources().getString(R.string.select_item_edit))){
                    enterEditSelector();
                }
            }
        });
        builder.show();
    }
    /**
     * Light mode has no editor, so choosing edit there does nothing.
     */
    private void enterEditSelector() {
        switch (mType) {
        case "picker_group":
            enterEditForGroup();
            break;
        case "picker_light":
            break;
        case "picker_scene":
            enterEditForScene();
            break;
        default:
            break;
        }
    }
    /**
     * Hides this fragment instead of replacing it and pushes the change onto the back stack. When
     * the back stack pops, the same instance comes back with its views and state intact.
     */
    private void enterEditForGroup() {
        BaseContainerFragment mDetailsfragment = new TabFragmentLightEdit();
        Bundle bundle = new Bundle();
        // The id value and the argument keys must match what TabFragmentLightEdit reads.
        bundle.putInt("id", TYPEConstant.TYPE_KEY_GROUPEDIT);
        bundle.putInt("select_device_item", mSelectItem);
        mDetailsfragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack("light color wheel");
        ft.hide(mfragment);
        ft.add(R.id.realtabcontent, mDetailsfragment, "group light edit");
        ft.commit();
    }
    /**
     * Same pattern as the group editor, but the scene number is passed under "sceneId".
     */
    private void enterEditForScene() {
        BaseContainerFragment mDetailsfragment = new TabFragmentSceneEdit();
        Bundle bundle = new Bundle();
        bundle.putInt("id", TYPEConstant.TYPE_KEY_SCENEEDIT);
        bundle.putInt("sceneId", mSelectItem);
        mDetailsfragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.addToBackStack("scene color wheel");
        ft.hide(mfragment);
        ft.add(R.id.realtabcontent, mDetailsfragment, "scene edit");
        ft.commit();
    }
    /**
     * The two mode buttons switch the wheel between hue and color temperature. The lightness bar
     * is reused in both modes, so its progress is reloaded from the level that belongs to the mode
     * just chosen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.select_tone:
            colorPickerView.setView(MultiColorPicker.pointerView.colorCircle);
            // The wheel keeps its color level as 0..1, scaled here to the bar's 0..100; for
            // example 0.75 becomes 75. SeekBar calls onProgressChanged when the value differs, so
            // switching mode can resend the color.
            mLightnessBar.setProgress((int)(colorPickerView.getColorLevel() * 100));
            showSaturationsBar();
            menuSelectedCircle();
            colorPickerView.invalidate();
            break;
        case R.id.select_temperature:
            colorPickerView.setView(MultiColorPicker.pointerView.colorTemperature);
            // The temperature level is already on a 0..100 scale, so it goes to the bar unscaled.
            mLightnessBar.setProgress(colorPickerView.getTemperatureLevel());
            hideSaturationsBar();
            menuSelectedTemperature();
            colorPickerView.invalidate();
            break;
        case R.id.textLightName:
            // Rename runs only if this listener is registered on the name label.
            if ("picker_scene".equals(mType)){
                rename(mController.getDevice(0));
            }else{
                rename(mList.get(0).getDevice());
            }
        default:
            break;
        }
    }

    /**
     * Both bars use a 0..100 scale that is turned into a 0..1 fraction for the wheel. A progress
     * of 30 on the saturation bar sets a saturation of 0.3.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Sets the maximum on every call, so the scale is 0..100 whatever the layout declares.
        seekBar.setMax(100);
        switch (seekBar.getId()) {
        case R.id.SaturationseekBar:
            colorPickerView.setSaturation((float)(progress*0.01));
            // The scene state is stored before the live command is sent, and any bar change turns
            // the wheel's power image on.
            updateSceneParaToDevice();
            sendColorParaToDevice();
            redrawnImageBackgroundIsOn();
            break;
        case R.id.LightnessseekBar:
            // In temperature mode the raw 0..100 value is kept as the temperature level, while in
            // wheel mode it becomes a 0..1 color level.
            if(colorPickerView.getView()==MultiColorPicker.pointerView.colorCircle){
                colorPickerView.setColorLevel((float)(progress*0.01));
                Log.d(TAG,"LightnessseekBar_Circle:"+(float)(progress*0.01));
            }else {
                colorPickerView.setTemperatureLevel(progress);
                Log.d(TAG,"LightnessseekBar:_Kelvin"+progress);
            }
            updateSceneParaToDevice();
            sendColorParaToDevice();
            redrawnImageBackgroundIsOn();
            break;
        default:
            break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Refreshes the wheel from the controller's current data without recreating the views. As in
     * onStart, the bar listeners are off while restoring, so the restored values send nothing.
     */
    @Override
    public void reload() {
        mSaturationsBar.setOnSeekBarChangeListener(null);
        mLightnessBar.setOnSeekBarChangeListener(null);
        downloadDefaultParam();
        mSaturationsBar.setOnSeekBarChangeListener(this);
        mLightnessBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Titles go through LanguageConversion.filterString with the name-state flag before they are
     * shown, matching how names are shown elsewhere in this fragment.
     */
    private void refreshActionBarTitle(String title,boolean nameState){
        Log.d(TAG, "Title:" + title);
        mfragment.getActivity().getActionBar()
                .setTitle(LanguageConversion.getInstance().filterString(title,nameState));
    }

    /**
     * Rebuilds mList from the stored states, then shows the selected entry's name, or an empty
     * label when the wheel has no selection.
     */
    private void downloadDefaultParam() {
        mList.clear();
        restoreGetSelectItem(mType);
        if (colorPickerView.getSelectColorItem() == null) {
            mSelectedName.setText("");
        } else {
            mSelectedName.setText(LanguageConversion.getInstance().filterString(
                    colorPickerView.getSelectColorItem().getDevice().getName(),
                    colorPickerView.getSelectColorItem().getDevice().getNameState()));
        }
        colorPickerView.invalidate();
    }

    /**
     * The disabled button marks the active mode, and updateSelectMenuBackground draws that state.
     */
    private void menuSelectedCircle() {
        mToneBtn.setEnabled(false);
        mTemperatureBtn.setEnabled(true);
        updateSelectMenuBackground();
    }

    private void menuSelectedTemperature() {
        mToneBtn.setEnabled(true);
        mTemperatureBtn.setEnabled(false);
        updateSelectMenuBackground();
    }

    /**
     * A disabled button is the active one: it gets its "_ov" image and the negative text color,
     * while the enabled one shows the normal image and the positive color.
     */
    private void updateSelectMenuBackground() {
        if (mToneBtn.isEnabled()) {
            mToneBtn.setImageResource(R.drawable.menu_color);
            mToneText.setTextColor(getColor(R.color.menu_wheel_positive));
        } else {
            mToneBtn.setImageResource(R.drawable.menu_color_ov);
            mToneText.setTextColor(getColor(R.color.menu_wheel_negative));
        }
        if (mTemperatureBtn.isEnabled()) {
            mTemperatureBtn.setImageResource(R.drawable.menu_warm);
            mTemperatureText.setTextColor(getColor(R.color.menu_wheel_positive));
        } else {
            mTemperatureBtn.setImageResource(R.drawable.menu_warm_ov);
            mTemperatureText.setTextColor(getColor(R.color.menu_wheel_negative));
        }
    }

    /**
     * From Marshmallow on, the color comes from ContextCompat with the context; earlier releases
     * use the deprecated Resources.getColor, which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private int getColor(int id) {
        int color = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //marshmallow
            color = ContextCompat.getColor(getContext(), id);
        }else{
            color =getResources().getColor(id);
        }
        return color;
    }

    /**
     * Any color or level change also marks the wheel as powered on and redraws its background to
     * match.
     */
    private void redrawnImageBackgroundIsOn() {
        colorPickerView.setPowerState(PowerModelApi.PowerState.ON);
        redrawnImageBackground();
    }
    
    /**
     * Picks the background from the wheel's own power state: wheel_pow when on, wheel_pow_ov
     * otherwise.
     */
    private void redrawnImageBackground() {
        if (colorPickerView.getPowerState() == PowerModelApi.PowerState.ON) {
            colorPickerView.setBackgroundResource(R.drawable.wheel_pow);
        } else {
            colorPickerView.setBackgroundResource(R.drawable.wheel_pow_ov);
        }
    }

    /**
     * Sends only the power state. Color, level and scene data are left unchanged.
     */
    private void sendPowParaToDevice() {
        mController.setLightPower(colorPickerView.getPowerState());
    }

    /**
     * Sends the selected entry's color to the device it belongs to. First the controller's target
     * is switched to that entry's id, then the wheel's 0..1 values are mapped into device ranges.
     * Nothing happens while the list is empty.
     */
    private void sendColorParaToDevice() {
        if(mList.size()>0){
        mController.setSelectedDeviceId(colorPickerView.getSelectColorItem().getDevice().getDeviceId());
        if (colorPickerView.getView() == MultiColorPicker.pointerView.colorCircle) {
            float colorHSV[] = new float[3];
            colorHSV[0] = 0;// Hue
            colorHSV[1] = 0;// Saturation
            colorHSV[2] = 1;// Lightness
            // Hue passes through unchanged. The stored saturation goes through a square root and
            // the lightness is raised into 0.4..1. For example, HSV (120, 0.25, 0.5) is sent as
            // (120, 0.5, 0.7).
            colorHSV[0] = colorPickerView.getSelectColorItem().getColorHSV()[0]; // Angle
            colorHSV[1] = setRGBSaturationLevelforSquare(colorPickerView.getSelectColorItem().getColorHSV()[1]); // R = √(x^2 + y^2)
            colorHSV[2] = setRGBMinimumLightLevel(colorPickerView.getSelectColorItem().getColorHSV()[2]);

            mController.setLightColor(Color.HSVToColor(colorHSV));
            // Writing the bar positions back keeps them in step with touches on the wheel. SeekBar
            // calls back only when the value changes, so a value it already shows does not come
            // back here.
            mSaturationsBar.setProgress((int)(colorPickerView.getSaturation()*100));
            mLightnessBar.setProgress((int)(colorPickerView.getColorLevel() * 100));
            // The gradient bitmaps are rebuilt only on every sixth send: the counter climbs 0 to
            // 5, and the call that finds 5 resets it and redraws. Bars dragged in between keep
            // their old gradient.
            if (redrawnBar >= REDRAWN_MAXIMUM_COUNT) {
                redrawnBar = 0;
                mSaturationsBar.setProgressDrawable(refreshSaturationProgressDrawable());
                mLightnessBar.setProgressDrawable(refreshLightnessProgressDrawable());
            } else {
                redrawnBar++;
            }
        } else {
            // The temperature level goes from 0..100 to a fraction, is raised into 0.4..1, and is
            // sent as a 40..100 byte. A level of 0 sends about 40, and a level of 100 sends 100.
            mController.setLightColorTemperature(colorPickerView.getTemperatureKelvin(),
                    (byte) (setTempeMinimumLightLevel((float) (colorPickerView.getTemperatureLevel() * 0.01)) * 100));
            mLightnessBar.setProgress(colorPickerView.getTemperatureLevel());
            if (redrawnBar >= REDRAWN_MAXIMUM_COUNT) {
                redrawnBar = 0;
                mLightnessBar.setProgressDrawable(refreshLightnessProgressDrawable());
            } else {
                redrawnBar++;
            }
        }
        }
    }
    
    /**
     * Maps a 0..1 light level onto 0.4..1 so the light never goes fully dark.
     */
    private float setRGBMinimumLightLevel(float lightLevel){
        return (float)(0.4+lightLevel*0.6);
    }
    
    /**
     * Same linear map as setRGBMinimumLightLevel, applied to the temperature level: 0 gives 0.4
     * and 1 gives 1.0.
     */
    private float setTempeMinimumLightLevel(float lightLevel){
        return (float)(0.4+lightLevel*0.6);
    }
    
    /**
     * This equals the square root of the input, worked through a 0..100 scale: 0.25 gives sqrt(25)
     * * 10 / 100 = 0.5, and 1 stays 1.
     */
    private float setRGBSaturationLevelforSquare(float squareLevel){
        return  (float)(Math.sqrt(squareLevel*100)*10)/100;
    }

    /**
     * Inverse of setRGBMinimumLightLevel: 0.7 gives 0.5, and 0.4 gives 0. An input under 0.4 gives
     * a negative result.
     */
    private float restoreRGBMinimumLightLevel(float lightLevel){
        return (float)((lightLevel-0.4)/0.6);
    }
    
    /**
     * Inverse of the 40..100 level map used when sending: a stored level of 70 gives (0.7 - 0.4) /
     * 0.6 * 100 = 50, and 40 gives 0. Levels under 40 map below zero.
     */
    private int restoreTempeMinimumLightLevel(int level){
        return (int)(((level * 0.01) - 0.4) / 0.6*100);
    }
    /**
     * Update the SaturationseekImage background
     */
    private Drawable refreshSaturationProgressDrawable() {
        // Builds a bitmap with a horizontal white-to-hue line that is used as the saturation bar's
        // progress drawable. The size comes from the bar image's intrinsic size, with the height
        // scaled to 0.8.
        Paint SaturationsBarPaint = new Paint();
        float SaturationsBarWidth = mSaturationsImage.getDrawable().getIntrinsicWidth();
        // set height of drawable(SeekBar) on 0.8;
        float SaturationsBarHeight = (float) (mSaturationsImage.getDrawable().getIntrinsicHeight() * 0.8);
        Bitmap saturationBitmap = null;
        BitmapDrawable SaturationBitmapDrawable = null;
        // A zero width or height skips the drawing and returns null. Otherwise, for a 400 x 50
        // image this gives a 400 x 40 bitmap, a 5 pixel stroke, and a line at y = 20.
        if ((int) SaturationsBarWidth != 0 && (int) SaturationsBarHeight != 0) {
            saturationBitmap = Bitmap.createBitmap((int) SaturationsBarWidth,(int) SaturationsBarHeight,
                    Bitmap.Config.ARGB_8888);
            float colorHSV[] = new float[3];
            // Only the hue is taken from the selection, and saturation and value are forced to 1,
            // so the right end of the gradient is always the purest form of the chosen hue.
            colorHSV[0] = colorPickerView.getSelectColorItem().getColorHSV()[0]; // Hue
            colorHSV[1] = 1; // Saturation
            colorHSV[2] = 1; // Lightness
            LinearGradient linearSGradient = new LinearGradient(0, SaturationsBarHeight / 2, SaturationsBarWidth,
                    SaturationsBarHeight / 2, new int[] { Color.WHITE, Color.HSVToColor(colorHSV)}, null,
                    Shader.TileMode.REPEAT);
            SaturationsBarPaint.setShader(linearSGradient);
            // set paint thickness of drawable(SeekBar) on 0.125 of its height;
            SaturationsBarPaint.setStrokeWidth((float) (SaturationsBarHeight * 0.125));
            Canvas canvas = new Canvas(saturationBitmap);
            // draw the line at half height of drawable(SeekBar);
            canvas.drawLine(0, SaturationsBarHeight / 2, SaturationsBarWidth, SaturationsBarHeight / 2,
                    SaturationsBarPaint);
            SaturationBitmapDrawable = new BitmapDrawable(getResources(), saturationBitmap);
        }
        return SaturationBitmapDrawable;
    }

    /**
     * Update the LightnessseekImage background
     */
    private Drawable refreshLightnessProgressDrawable() {
        // Builds the lightness bar's gradient line, from black to the full-strength hue in wheel
        // mode, or from black to the RGB of the current kelvin value in temperature mode.
        Paint LightnessBarPaint = new Paint();
        float LightnessBarWidth = mLightnessImage.getDrawable().getIntrinsicWidth();
        // set height of drawable(SeekBar) on 0.8;
        float LightnessBarHeight = (float) (mLightnessImage.getDrawable().getIntrinsicHeight() * 0.8);
        Bitmap lightnessBitmap = null;
        BitmapDrawable LightnessBitmapDrawable = null;
        if ((int) LightnessBarWidth != 0 && (int) LightnessBarHeight != 0) {
            lightnessBitmap = Bitmap.createBitmap((int) LightnessBarWidth, (int) LightnessBarHeight,
                    Bitmap.Config.ARGB_8888);
            // The black-and-white gradient is only a starting value, because both branches below
            // always replace it.
            LinearGradient linearLGradient = new LinearGradient(0, LightnessBarHeight / 2, LightnessBarWidth,
                    LightnessBarHeight / 2, new int[] { Color.WHITE, Color.BLACK }, null,
                    Shader.TileMode.REPEAT);
            if (colorPickerView.getView() == MultiColorPicker.pointerView.colorCircle) {
                float colorHSV[] = new float[3];
                colorHSV[0] = colorPickerView.getSelectColorItem().getColorHSV()[0]; // Hue
                colorHSV[1] = 1; // Saturation
                colorHSV[2] = 1; // Lightness
                linearLGradient = new LinearGradient(0, LightnessBarHeight / 2, LightnessBarWidth,
                        LightnessBarHeight / 2, new int[] { Color.BLACK, Color.HSVToColor(colorHSV) }, null,
                        Shader.TileMode.REPEAT);
            } else {
                ColorTemperature Temperature = new ColorTemperature();
                linearLGradient = new LinearGradient(0, LightnessBarHeight / 2, LightnessBarWidth,LightnessBarHeight / 2,
                    new int[] { Color.BLACK,Temperature.colorTemperatureToRGB(colorPickerView.getTemperatureKelvin()) },null,
                        Shader.TileMode.REPEAT);
            }
            LightnessBarPaint.setShader(linearLGradient);
            // set paint thickness of drawable(SeekBar) on 0.125 of its height;
            LightnessBarPaint.setStrokeWidth((float) (LightnessBarHeight * 0.125));
            Canvas canvas = new Canvas(lightnessBitmap);
            // draw the line at half height of drawable(SeekBar);
            canvas.drawLine(0, LightnessBarHeight / 2, LightnessBarWidth, LightnessBarHeight / 2, LightnessBarPaint);
            LightnessBitmapDrawable = new BitmapDrawable(getResources(), lightnessBitmap);
        }
        return LightnessBitmapDrawable;
    }

    /**
     * Only in scene mode, and only with a non-empty list, the selected entry's color is stored
     * into the scene and the device is queued. Other modes return without doing anything.
     */
    private void updateSceneParaToDevice() {
        if (mList.size() > 0) {
            switch (mType) {
            case "picker_scene":
                if (colorPickerView.getView() == MultiColorPicker.pointerView.colorCircle) {
                    float colorHSV[] = new float[3];
                    colorHSV[0] = 0; // Hue
                    colorHSV[1] = 0; // Saturation
                    colorHSV[2] = 1; // Lightness
                    // Uses the same hue, square-root saturation and 0.4..1 lightness as the live
                    // command, so the stored scene matches what the light shows.
                    colorHSV[0] = colorPickerView.getSelectColorItem().getColorHSV()[0]; // Angle
                    colorHSV[1] = setRGBSaturationLevelforSquare(colorPickerView.getSelectColorItem().getColorHSV()[1]); // R = √(x^2 + y^2)
                    colorHSV[2] = setRGBMinimumLightLevel(colorPickerView.getSelectColorItem().getColorHSV()[2]);

                    // The 0..255 channels are cast to signed bytes, keeping their low eight bits;
                    // for example 200 is stored as -56. The lightness is 40..100, so it fits in a
                    // byte unchanged.
                    byte sceneR = (byte) Color.red(Color.HSVToColor(colorHSV));
                    byte sceneG = (byte) Color.green(Color.HSVToColor(colorHSV));
                    byte sceneB = (byte) Color.blue(Color.HSVToColor(colorHSV));
                    int sceneL = (int) (colorHSV[2] * 100);
                    
                    // The payload is R, G, B and level under the key "sceneId" + mSelectItem,
                    // together with the integer hue angle and the interval scaled to 0..100. An
                    // interval of 0.5 is stored as 50.
                    mController.updateSceneState(
                            new byte[] { sceneR, sceneG, sceneB, (byte) sceneL }, "sceneId"
                                    + mSelectItem,(int) colorPickerView.getSelectColorItem().getColorHSV()[0],
                                    (byte) ((int) (colorPickerView.getSelectColorItem().getInterval() * 100)));
                } else {
                    // Temperature scenes store the kelvin value and the 40..100 level, in the same
                    // form as setLightColorTemperature receives them.
                    mController.updateSceneState(colorPickerView.getTemperatureKelvin(),
                            (byte) (setTempeMinimumLightLevel((float) (colorPickerView.getTemperatureLevel() * 0.01)) * 100),
                            "sceneId" + mSelectItem,(byte) ((int) (colorPickerView.getSelectColorItem().getInterval() * 100)));
                }
                // Looks the device up again by the selected entry's id and queues it with this
                // scene number for the controller to process.
                Device device = mController.getDevice(colorPickerView.getSelectColorItem().getDevice().getDeviceId());
                mController.addDeviceWithSceneToQueue(new GridFragmentMain.DeviceWithSceneState(device, mSelectItem, true), true);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Temperature mode has no saturation, so the bar and its layout are made invisible and keep
     * their place in the layout.
     */
    private void hideSaturationsBar() {
        mLightnessBar.setVisibility(View.VISIBLE);
        mSaturationLayout.setVisibility(View.INVISIBLE);
        mSaturationsBar.setVisibility(View.INVISIBLE);
    }
    private void showSaturationsBar() {
        mLightnessBar.setVisibility(View.VISIBLE);
        mSaturationLayout.setVisibility(View.VISIBLE);
        mSaturationsBar.setVisibility(View.VISIBLE);
    }
    private void hideSelectedName(){
        mSelectedName.setVisibility(View.INVISIBLE);
    }
    private void showSelectedName(){
        mSelectedName.setVisibility(View.VISIBLE);
    }
    
    /**
     * Rebuilds mList for the current mode, hands it to the wheel, sets the title and syncs both
     * bars with their gradients. The name label is shown only in scene mode, where the list can
     * hold several entries.
     */
    private void restoreGetSelectItem(String mType) {
        Log.d(TAG,"restoreGetSelectItem:"+mType);
        // Clears the wheel's focus index before new entries are set.
        colorPickerView.resetFocusViewIndex();
        hideSelectedName();
        if ("picker_light".equals(mType)) {
                assignDeviceToList(new DeviceColorPickerInfo(mController.getDevice(mSelectItem)));
                colorPickerView.setDeviceColor(mList);
                refreshActionBarTitle(colorPickerView.getSelectColorItem().getDevice().getName(),
                        colorPickerView.getSelectColorItem().getDevice().getNameState());
                if (mList.size() > 0) {
                    mSaturationsBar.setProgress((int) (colorPickerView.getSaturation() * 100));
                    mLightnessBar.setProgress((int) (colorPickerView.getColorLevel() * 100));
                    mSaturationsBar.setProgressDrawable(refreshSaturationProgressDrawable());
                    mLightnessBar.setProgressDrawable(refreshLightnessProgressDrawable());
                }
        } else if ("picker_group".equals(mType)) {
                assignDeviceToList(new DeviceColorPickerInfo(mController.getDevice(mSelectItem)));
                colorPickerView.setDeviceColor(mList);
                // Unlike light mode, group mode also makes the group the controller's selected
                // target right away.
                mController.setSelectedDeviceId(colorPickerView.getSelectColorItem().getDevice().getDeviceId());
                refreshActionBarTitle(colorPickerView.getSelectColorItem().getDevice().getName(),
                        colorPickerView.getSelectColorItem().getDevice().getNameState());
                if (mList.size() > 0) {
                    mSaturationsBar.setProgress((int) (colorPickerView.getSaturation() * 100));
                    mLightnessBar.setProgress((int) (colorPickerView.getColorLevel() * 100));
                    mSaturationsBar.setProgressDrawable(refreshSaturationProgressDrawable());
                    mLightnessBar.setProgressDrawable(refreshLightnessProgressDrawable());
                }
        } else if ("picker_scene".equals(mType)) {
            showSelectedName();
                // Collects every device whose membership for this scene is selected. A device
                // without a SceneState under the key "sceneId" + mSelectItem is left out.
                for (Device item : mController.getDevices(LightModelApi.MODEL_NUMBER)) {
                    SceneState scene = item.getSceneMembership().get("sceneId" + mSelectItem);
                    Log.d(TAG,"GetSelectItem:{SceneID:"+scene + "}");
                    if (scene != null && scene.getSelected() && item.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                        assignSceneDeviceToList(new DeviceColorPickerInfo(item));
                    }
                }
                // Groups selected for the scene are added after the devices, so a group always
                // comes after the devices in the list.
                for (Device item : mController.getGroups()) {
                    SceneState scene = item.getSceneMembership().get("sceneId" + mSelectItem);
                    if (scene != null && scene.getSelected() && item.getDeviceId() != Device.DEVICE_ID_SYSTEM) {
                        assignSceneDeviceToList(new DeviceColorPickerInfo(item));
                    }
                }

                if (mList.size() > 0) {
                    colorPickerView.setDeviceColor(mList);
                    mSaturationsBar.setProgress((int) (colorPickerView.getSaturation() * 100));
                    mLightnessBar.setProgress((int) (colorPickerView.getColorLevel() * 100));
                    mSaturationsBar.setProgressDrawable(refreshSaturationProgressDrawable());
                    mLightnessBar.setProgressDrawable(refreshLightnessProgressDrawable());
                }
                // The scene title comes from the system device's membership entry.
                SceneState scene = mController.getSystemDevice().getSceneMembership().get("sceneId" + mSelectItem);
                refreshActionBarTitle(scene.getSceneName(),scene.getNameState());
            return;
        }
    }

    /**
     * Loads the scene values into the entry before adding it, so the wheel never sees an entry
     * with default values.
     */
    private void assignSceneDeviceToList(DeviceColorPickerInfo info) {
        restoreSceneColorCircleParameter(info);
        mList.add(info);
    }

    private void assignDeviceToList(DeviceColorPickerInfo info) {
        restoreColorCircleParameter(info);
        mList.add(info);
    }

    /**
     * Reads the device's LightState into HSV. Each channel keeps only its low eight bits, so a
     * signed byte of -1 becomes 255. The value component is mapped back from the sent 0.4..1 range
     * to the wheel's 0..1 range.
     */
    private void restoreColorCircleParameter(DeviceColorPickerInfo info) {
        LightState state = (LightState) mController.getDevice(info.getDevice().getDeviceId()).getState(
                DeviceState.StateType.LIGHT);
        if (null != state) {
            int red = state.getRed()& 0x000000FF;
            int green = state.getGreen()& 0x000000FF;
            int blue = state.getBlue()& 0x000000FF;
            int kelvin = state.getKelvin();
            int level = state.getLevel();
            initialColor = Color.rgb(red,green,blue);
            initialKelvin = kelvin;
            initialLevel = (byte) (restoreTempeMinimumLightLevel(level));
        } else {
            initialColor = Color.WHITE;
        }
        float colorHSV[] = new float[3];
        colorHSV[0] = 0; // Hue
        colorHSV[1] = 0; // Saturation
        colorHSV[2] = 1; // Lightness
        // colorToHSV overwrites all three defaults. For example, a stored color whose value is 0.7
        // reaches the wheel as 0.5 after the inverse map.
        Color.colorToHSV(initialColor, colorHSV);
        colorHSV[2] = restoreRGBMinimumLightLevel(colorHSV[2]);
        info.setColorHSV(colorHSV);
        info.setKelvin(initialKelvin);
        info.setLevel(initialLevel);
    }

    /**
     * Same steps as restoreColorCircleParameter, but the values come from this scene's SceneState.
     * It also restores the hue angle, the interval and the power state.
     */
    private void restoreSceneColorCircleParameter(DeviceColorPickerInfo info) {
        SceneState state = mController.getDevice(info.getDevice().getDeviceId()).getSceneMembership()
                .get("sceneId" + mSelectItem);
        if (null != state) {
            int red = state.getSceneRGBL()[0]& 0x000000FF;
            int green = state.getSceneRGBL()[1]& 0x000000FF;
            int blue = state.getSceneRGBL()[2]& 0x000000FF;
            int kelvin = state.getSceneKelvin();
            byte level = state.getLevel();
            int hue = state.getHueAngle();
            byte interval = state.getColorWheelInterval();
            initialColor = Color.rgb(red, green, blue);
            initialKelvin = kelvin;
            // The stored level goes through the same inverse map as the light level, so a stored
            // 70 becomes 50 on the bar scale.
            initialLevel = (byte) (restoreTempeMinimumLightLevel(level));
            initialHueAngle = hue;
            initialInterval = interval;
        } else {
            initialColor = Color.WHITE;
            initialHueAngle = 0;
            initialInterval = 0;
        }
        float colorHSV[] = new float[3];
        colorHSV[0] = 0; // Hue
        colorHSV[1] = 0; // Saturation
        colorHSV[2] = 1; // Lightness
        Color.colorToHSV(initialColor, colorHSV);
        colorHSV[2] = restoreRGBMinimumLightLevel(colorHSV[2]);
        /*
         * A color without saturation carries no hue, so use the hue angle
         * stored in the scene to keep the wheel in line with the device.
         */
        if(colorHSV[1] == 0){
            colorHSV[0] = initialHueAngle;
        }
        Log.d(TAG,"Hue:"+initialHueAngle+"Interval"+(float)(initialInterval*0.01));
        // The interval is stored as 0..100 and used as 0..1: a stored 50 becomes 0.5.
        info.setInterval((float)(initialInterval*0.01));
        info.setPowerState(state.getPowerState());
        info.setColorHSV(colorHSV);
        info.setKelvin(initialKelvin);
        info.setLevel(initialLevel);
    }

    /**
     * Opens a one-line text dialog that is pre-filled with the current name and limited to
     * MAX_DEVICE_NAME_LENGTH characters. The OK button stays disabled until the text is not empty.
     */
    private void rename(final Device device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.enter_new_name));
        final EditText input = new EditText(getActivity());
        // set input style for device friendly name
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // set filter for friendly name length restriction
        InputFilter[] filters = { new InputFilter.LengthFilter(MAX_DEVICE_NAME_LENGTH) };
        input.setFilters(filters);
        assignNameIntoDialog(input);
        builder.setView(input);

        builder.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newName = input.getText().toString();
                // A scene name is kept in every device's and group's membership entry, so it is
                // written to each of them that has an entry for this scene.
                if ("picker_scene".equals(mType)){
                    for (Device mDevices: mController.getDevices()) {
                        SceneState scene = mController.getDevice(mDevices.getDeviceId()).getSceneMembership()
                                .get("sceneId" + mSelectItem);
                        if (scene != null) {
                            scene.setSceneName(newName);
                        }
                    }
                    for (Device mGroups: mController.getGroups()) {
                        SceneState scene = mController.getDevice(mGroups.getDeviceId()).getSceneMembership()
                                .get("sceneId" + mSelectItem);
                        if (scene != null) {
                            scene.setSceneName(newName);
                        }
                    }
                }else{
                    // For a light or group, the name is sent through the controller and also set
                    // on the selected entry's device, so the label updates without a reload.
                    setControlDeviceName(device, newName);
                    colorPickerView.getSelectColorItem().getDevice().setName(newName);
                }
                refreshActionBarTitle(newName,true);
            }
        });

        builder.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // The dialog must be shown before getButton returns the OK button, so the button is
        // disabled here rather than on the builder.
        final AlertDialog dialog = builder.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so clearing the field disables OK again and typing any
                // character enables it.
                if (s.length() <= 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
    }

    /**
     * Scene mode shows the scene name from the system device, and other modes show the selected
     * entry's device name, both passed through filterString.
     */
    private void assignNameIntoDialog(EditText input) {
        if ("picker_scene".equals(mType)){
            SceneState scene = mController.getSystemDevice().getSceneMembership().get("sceneId" + mSelectItem);
            input.setText(LanguageConversion.getInstance().filterString(scene.getSceneName(),scene.getNameState()));
        }else{
            Device dev = colorPickerView.getSelectColorItem().getDevice(); 
            input.setText(LanguageConversion.getInstance().filterString(dev.getName(),dev.getNameState()));
        }
    }

    private void setControlDeviceName(Device device, String name) {
        mController.setDeviceName(device.getDeviceId(), name);
    }

    /**
     * Holds the wheel state for one device or group: HSV, kelvin, level, interval and power. It is
     * an inner class, so each instance is tied to this fragment.
     */
    public class DeviceColorPickerInfo {
        /**
         * Shadows the fragment's log tag inside this class. It holds a
         * MultiColorPicker.pointerValue, which starts as colorPicker.
         */
        private MultiColorPicker.pointerValue TAG = MultiColorPicker.pointerValue.colorPicker;
        /**
         * The default HSV is hue 0 at full saturation and value, used until a restore replaces it.
         */
        private float[] mColorCircleHSV = new float[] { 0f, 1f, 1f };
        private int mKelvin = 2700;
        private int mLevel = 100;
        private float mInterval = (float) 0.5;
        private PowerModelApi.PowerState mPowerState = PowerModelApi.PowerState.ON;
        private Device mDevice;

        public DeviceColorPickerInfo(Device device){
            mDevice = device;
        }

        public Device getDevice() {
            return mDevice;
        }

        /**
         * Keeps the array object itself, so later writes by the caller to that array also appear
         * here.
         */
        public void setColorHSV(float[] colorHSV) {
            mColorCircleHSV = colorHSV;
        }

        public float[] getColorHSV() {
            return mColorCircleHSV;
        }

        public void setInterval(float mInterval) {
            this.mInterval = mInterval;
        }

        public float getInterval() {
            return mInterval;
        }

        public void setKelvin(int kelvin) {
            mKelvin = kelvin;
        }

        public int getKelvin() {
            return mKelvin;
        }

        public void setLevel(int level) {
            mLevel = level;
        }

        public int getLevel() {
            return mLevel;
        }

        public void setPowerState(PowerModelApi.PowerState powerState) {
            mPowerState = powerState;
        }

        public PowerModelApi.PowerState getPowerState() {
            return mPowerState;
        }
        public void setTAG(MultiColorPicker.pointerValue value){
            TAG = value;
        }
        public MultiColorPicker.pointerValue getTAG(){
            return TAG;
        }
    }

    /**
     * Runs before the picker's own touch handling, and returning false lets the picker still
     * handle the event. The values read here are therefore the ones left by earlier events. On
     * release the power pointer sends power, and other pointers store the scene; after every
     * event, color or temperature pointers send the color.
     */
    private View.OnTouchListener onColorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                /* On release, the power pointer toggles power; any other pointer updates the scene. */
                case MotionEvent.ACTION_UP:
                    // The power pointer only redraws the background and sends the power state. The
                    // color and the scene stay as they are.
                    if(colorPickerView.getColorWheellastside()==MultiColorPicker.pointerValue.powerLevelPicker){
                        redrawnImageBackground();
                        sendPowParaToDevice();
                    }else{
                        updateSceneParaToDevice();
                    }
                default:
                    break;
            }
            // The name label is refreshed on every event, because a touch can move the selection
            // to another entry.
            if (colorPickerView.getSelectColorItem() == null) {
                mSelectedName.setText("");
            } else {
                mSelectedName.setText(LanguageConversion.getInstance().filterString(
                        colorPickerView.getSelectColorItem().getDevice().getName(),
                        colorPickerView.getSelectColorItem().getDevice().getNameState()));
            }
            // Color sends happen on every move event, not just on release, so the light follows
            // the finger while it is dragged.
            if(colorPickerView.getColorWheellastside()==MultiColorPicker.pointerValue.colorPicker||
                    colorPickerView.getColorWheellastside()==MultiColorPicker.pointerValue.temperaturePicker){
                    sendColorParaToDevice();
                    Log.d(TAG, "sendColorParamToDevice");
                    redrawnImageBackgroundIsOn();
            }
            return false;
        }
    };
}
