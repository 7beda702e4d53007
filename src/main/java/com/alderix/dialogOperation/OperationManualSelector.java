/*
 * Shows a dialog that lists five operation-manual titles taken from string resources. Tapping a
 * title closes the dialog and asks the hosting activity to open that manual, passing a fixed
 * English tag. In onCreate the dialog first sizes itself from the owning fragment's view, then
 * initViews fills both the adapter and a title-to-tag map from the same resource strings. A click
 * is resolved by looking up the title shown in that row. The fragment must already be attached to
 * an activity that implements DeviceController.
 */
package com.alderix.dialogOperation;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alderix.device.DeviceController;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.HashMap;

public class OperationManualSelector extends Dialog {
    private ListView mManualList = null;
    private ManualListAdapter mManualAdapter;
    private Fragment mfragment;
    private DeviceController mController;

    /**
     * Keeps the titles in the order they were added, so a row's position is also its index in the
     * list.
     */
    public class ManualListAdapter extends BaseAdapter {
        ArrayList<String> mManualList = null;
        private LayoutInflater mInflater = null;

        /**
         * The field starts as null, so this always builds a new empty list and the clear has
         * nothing to remove. The inflater comes from the outer fragment's activity, so the
         * fragment must be attached when the adapter is built.
         */
        public ManualListAdapter() {
            if (mManualList == null) {
                mManualList = new ArrayList<String>();
            }
            mManualList.clear();
            mInflater = (LayoutInflater) mfragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addOperationManual(String title) {
            if (mManualList == null) {
                mManualList = new ArrayList<String>();
            }
            mManualList.add(title);
        }

        @Override
        public int getCount() {
            return mManualList.size();
        }

        @Override
        public Object getItem(int position) {
            return mManualList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and only new rows are inflated; the text, colour and bold
            // style are set again on every bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.setting_list_item,parent,false);
            }

            TextView txtView = (TextView) convertView.findViewById(R.id.setting_item);
            txtView.setText(mManualList.get(position));
            txtView.setTextColor(mfragment.getResources().getColor(R.color.menu_setting_text));
            txtView.setTypeface(txtView.getTypeface(), Typeface.BOLD);
            return convertView;
        }
    }

    /**
     * Maps each displayed, localized title to its tag. If two resources had the same text they
     * would share one key, and the later put would win.
     */
    private HashMap<String, String> mOperationMembership = new HashMap<String, String>();
    private AdapterView.OnItemClickListener manualItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dismiss();
            // The position indexes the adapter's list, which holds the same titles as the map
            // keys.
            String manual = (String)mManualAdapter.getItem(position);
            // If a title had no map entry, get would return null and null would be passed on as
            // the tag.
            startOperatorManual(mOperationMembership.get(manual));
        }
    };


    public OperationManualSelector(Fragment fragment) {
        super(fragment.getActivity());
        super.setTitle(R.string.operation_manual);
        mfragment = fragment;
        // This throws ClassCastException when the activity does not implement DeviceController.
        mController = (DeviceController)fragment.getActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_operation_layout);

        // Sizing reads the fragment view's current size, so the fragment needs a laid-out view at
        // this point.
        definitionDialogSize();
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void definitionDialogSize() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The cast truncates the value: a view 1080 wide by 1920 high gives a 972 by 1152 window.
        lp.width = (int) (mfragment.getView().getWidth() * 0.9); // 宽度
        lp.height = (int) (mfragment.getView().getHeight() * 0.6); // 高度
        lp.alpha = 0.7f; // 透明度
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        mManualList = (ListView) findViewById(R.id.manual_list);

        mManualAdapter = new ManualListAdapter();

        // The order of these adds is the order of the rows in the list.
        mManualAdapter.addOperationManual(mfragment.getString(R.string.operation_manual_light));
        mManualAdapter.addOperationManual(mfragment.getString(R.string.operation_manual_scene));
        mManualAdapter.addOperationManual(mfragment.getString(R.string.operation_manual_schedule));
        mManualAdapter.addOperationManual(mfragment.getString(R.string.operation_manual_security));
        mManualAdapter.addOperationManual(mfragment.getString(R.string.operation_manual_reset));

        // The map is filled from the same resources, so every title added above has a matching
        // key.
        initOperationList();

        mManualList.setAdapter(mManualAdapter);
        mManualList.setOnItemClickListener(manualItemClick);
    }

    private void initOperationList() {
        if(mOperationMembership == null) {
            mOperationMembership = new HashMap<String, String>();
        }
        // put replaces an existing key, so filling the map again never adds duplicates.
        mOperationMembership.put(mfragment.getString(R.string.operation_manual_light), "light Operator Manual");
        mOperationMembership.put(mfragment.getString(R.string.operation_manual_scene), "scene control");
        mOperationMembership.put(mfragment.getString(R.string.operation_manual_schedule), "scheduling");
        mOperationMembership.put(mfragment.getString(R.string.operation_manual_security), "security Operator Manual");
        mOperationMembership.put(mfragment.getString(R.string.operation_manual_reset), "reset device Operator Manual");
    }

    private void startOperatorManual(String manualTag) {
        // Hands the tag to the hosting activity, which the constructor cast to DeviceController.
        mController.openOperationManual(manualTag);
    }

}
