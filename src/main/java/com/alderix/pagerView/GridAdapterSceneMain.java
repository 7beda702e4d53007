/*
 * Backs a grid of scene tiles. Each list entry is a TabFragmentScene.dataInfo whose scene key is
 * looked up in the DeviceController's scene membership map. The resulting SceneState supplies the
 * tile's localized name and module image. A mask overlay marks whether the grid is in edit mode.
 * Power scenes are drawn from their current power state, so one tile alternates between the
 * power-off and power-on label and image.
 */
package com.alderix.pagerView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderix.device.DeviceController;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.SceneState;
import com.alderix.smartbulb.R;
import com.alderix.ui.MainLight.TabFragmentScene;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;

public class GridAdapterSceneMain extends BaseAdapter {

    private static final String TAG = "GridAdapterSceneMain";
    /**
     * Must be a DeviceController, because getView casts it to one to reach the scene membership
     * map.
     */
    Context mContext;

    /**
     * The caller's list is held by reference, not copied, so edits the caller makes to it appear
     * after notifyDataSetChanged.
     */
    private ArrayList<ITypeArrayList> mList;
    private LayoutInflater mInflater;

    /**
     * Per-row view holder kept in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class FieldReferences {
        ImageView imageView;
        ImageView imageViewMask;
        TextView sceneName;
    }

    public GridAdapterSceneMain(Context context,
                                ArrayList<ITypeArrayList> imageArrayList) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = imageArrayList;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid instead of a crash.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0..getCount()-1 return null instead of throwing.
        return (mList != null && position >= 0 && position < getCount()) ? mList
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FieldReferences field;
        if (convertView == null) {
            field = new FieldReferences();
            // Inflated with no parent; the grid supplies layout parameters when it adds the row.
            convertView = mInflater.inflate(R.layout.scene_list_itam, null /* root */);
            field.imageView = (ImageView) convertView.findViewById(R.id.sceneType);
            field.imageViewMask = (ImageView) convertView.findViewById(R.id.sceneType_Mask);
            field.sceneName = (TextView) convertView.findViewById(R.id.sceneName);
            convertView.setTag(field);
        } else {
            field = (FieldReferences) convertView.getTag();
        }
        // Every entry must be a dataInfo; any other ITypeArrayList type here throws
        // ClassCastException.
        TabFragmentScene.dataInfo data = (TabFragmentScene.dataInfo) mList.get(position);
        SceneState item = ((DeviceController) mContext)
                .getSystemDevice().getSceneMembership().get(data.getSceneKey());
        // When the key is absent from the membership map, none of the row's views are set in this
        // call.
        if (item != null) {
            // Both modes show the same name and image; only the mask changes, scene_through
            // normally and scene_edit in edit mode.
            if (!data.getEditItem()) {
                field.sceneName.setText(getSceneName(item));
                field.imageViewMask.setImageResource(R.drawable.scene_through);
                field.imageView.setImageResource(getSceneModuleImage(item));
            } else {
                field.sceneName.setText( getSceneName(item));
                field.imageViewMask.setImageResource(R.drawable.scene_edit);
                field.imageView.setImageResource(getSceneModuleImage(item));
            }
        }

        return convertView;
    }

    private String  getSceneName(SceneState item)
    {
        // Power scenes are recognized by their type string, "origin_type" followed by the mode
        // constant. A power state that is neither ON nor OFF falls through to the scene's own
        // name.
        if(item.getSceneType().equals("origin_type" + BasicSceneModule.POWEROFF_MODE)
                || item.getSceneType().equals("origin_type" + BasicSceneModule.POWERON_MODE))
        {
            // the power scene shows the action it will perform next
            if (item.getPowerState() == PowerModelApi.PowerState.ON) {
                return LanguageConversion.getInstance().filterString(BasicSceneModule.POWEROFF_MODE,item.getNameState());
            }
            else if(item.getPowerState() == PowerModelApi.PowerState.OFF)
            {
                return LanguageConversion.getInstance().filterString(BasicSceneModule.POWERON_MODE,item.getNameState());
            }
        }
        // The stored name and its name state go to LanguageConversion, which returns the text to
        // display.
        return LanguageConversion.getInstance().filterString(item.getSceneName(),item.getNameState());
    }

    private int  getSceneModuleImage(SceneState item)
    {
        // This default survives only for a power scene whose state is neither ON nor OFF; every
        // other path reassigns image.
        int image = BasicSceneModule.getModuleImage(item.getSceneType());
        if(item.getSceneType().equals("origin_type" + BasicSceneModule.POWEROFF_MODE)
                || item.getSceneType().equals("origin_type" + BasicSceneModule.POWERON_MODE))
        {
            if(item.getPowerState() == PowerModelApi.PowerState.ON)
            {
                // Mirrors getSceneName: a scene that is ON shows the power-off image, and one that
                // is OFF shows the power-on image, so label and picture agree.
                image = BasicSceneModule.getModuleImage("origin_type" + BasicSceneModule.POWEROFF_MODE);
            }
            else if(item.getPowerState() ==PowerModelApi.PowerState.OFF)
            {
                image = BasicSceneModule.getModuleImage("origin_type" + BasicSceneModule.POWERON_MODE);
            }

        }
        else {
           image  = BasicSceneModule.getModuleImage(item.getSceneType());
        }
        return image;
    }
}
