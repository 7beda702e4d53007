/*
 * Shows the settings tab as a list of labelled rows and opens a dialog or toggles a switch for the
 * row the user taps. The host activity is taken as a DeviceController in onAttach; the switches
 * read their first states from it and send changes back to it. onCreateView fills the shared label
 * list through initSettingParam, hands that same list to SettingListAdapter, and routes taps
 * through itemClickListener, which finds rows by their text. Tapping the version row enough times
 * appends extra rows to that list and refreshes the adapter; the tap count restarts whenever the
 * view is rebuilt or the fragment stops.
 */
package com.alderix.ui.MainLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alderix.device.DeviceController;
import com.alderix.dialogDiscoveryFromNotify.DiscoveryDeviceNotifyDialog;
import com.alderix.dialogDiscoveryFromSetting.DiscoveryDeviceDialog;
import com.alderix.dialogOperation.OperationManualSelector;
import com.alderix.dialogRememberMode.RememberModelDialog;
import com.alderix.dialogResetBulb.ResetBulbDialog;
import com.alderix.dialogSecurity.SecurityPassDialog;
import com.alderix.dialogdataprocess.DataListDialog;
import com.alderix.smartbulb.R;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentSetting extends BaseContainerFragment {
    /**
     * When true, a single tap on the version row reveals the extra rows instead of BUILD_IN_LOCK
     * taps.
     */
    private static final boolean DEBUG_CONFIG = false;
    private static final String TAG = "TabFragmentSetting";
    /**
     * Row labels in display order; the adapter is given this same list object, so rows added here
     * appear after notifyDataSetChanged.
     */
    private ArrayList<String> mList = new ArrayList<>();
    private DeviceController mController;
    private ListView mListView;
    private SettingListAdapter mAdapter;
    /**
     * Set to this in onCreateView; methods that reach the activity through it, such as
     * catchManifestVersion, need that assignment to have happened first.
     */
    private TabFragmentSetting mfragment;

    /**
     * Number of version-row taps needed before the extra rows are appended.
     */
    private final static int BUILD_IN_LOCK = 5;
    /**
     * Version-row taps counted since the view was last created or the fragment last stopped.
     */
    private int mLockCount = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the only check that the host implements DeviceController; a host that
            // does not gets a ClassCastException naming the activity.
            mController = (DeviceController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeviceController callback interface.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_setting_list,
                container, false);
        // Must be assigned before initSettingParam, which builds the version label through
        // mfragment.getActivity().
        mfragment = this;
        mfragment.getActivity().getActionBar().setTitle(getResources().getString(R.string.setting));
        // Together with onCreateOptionsMenu, which clears the menu, this leaves the action bar
        // with no menu items while this tab is shown.
        setHasOptionsMenu(true);
        initSettingParam();

        mAdapter = new SettingListAdapter(mfragment, mList);
        mListView = (ListView) rootView.findViewById(R.id.settinglist);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(itemClickListener);
        // A new view starts with a fresh count, so taps made before the view was rebuilt do not
        // carry over.
        mLockCount = 0;

        Log.d(TAG, "onCreateView");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen resets the count; the user has to tap the version row BUILD_IN_LOCK
        // times again within one visit.
        mLockCount = 0;
        Log.d(TAG, "onStop");
    }

    /**
     * Builds the six base rows only; the hidden rows are appended solely by the click handler
     * after calling this.
     */
    private void initSettingParam() {
        mList.clear();
        mList.add(getString(R.string.security));
        mList.add(getString(R.string.remember_model));
        mList.add(getString(R.string.reset_to_default_label));
        mList.add(getString(R.string.operation_manual));
        mList.add(getString(R.string.contact));
        // The label embeds the current version name, and the click handler rebuilds the same
        // string to recognise this row.
        mList.add(getString(R.string.version) + " " + catchManifestVersion());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        Log.d(TAG, "onCreateOptionsMenu");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();
        Log.d(TAG, "onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads versionName for this app's own package from the package manager; if the lookup fails,
     * the stack trace is printed and the fixed fallback string is returned.
     */
    private String catchManifestVersion() {
        String verName = "0.5";

        try {
            verName = mfragment.getActivity().getPackageManager().getPackageInfo(
                    mfragment.getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            // Rows are matched by their displayed text rather than by position, so a row's label
            // must stay equal to the resource string it is compared against. The data and
            // discovery rows exist only once the version row has been tapped BUILD_IN_LOCK times.
            if (mList.get(index).equals(getString(R.string.security))) {
                showSecurityPassDialog();
            }else if (mList.get(index).equals(getString(R.string.data))) {
                showDataProcessDialog();
            }else if (mList.get(index).equals(getString(R.string.discovery))) {
                showDiscoveryDialog();
            }else if (mList.get(index).equals(getString(R.string.remember_model))) {
                showSpecialModelDialog();
            } else if (mList.get(index).equals(getString(R.string.reset_to_default_label))) {
                showBleListDialog();
            } else if (mList.get(index).equals(getString(R.string.operation_manual))) {
                showOperationManual();
            } else if (mList.get(index).equals(getString(R.string.contact))) {
                showContactInfo();
            } else if (mList.get(index).equals(getString(R.string.version) + " " + catchManifestVersion())) {
                // Taps on the version row are counted; once the count reaches BUILD_IN_LOCK (5),
                // every further tap rebuilds the list with the hidden rows and refreshes the
                // adapter. With DEBUG_CONFIG set, the first tap already does so.
                mLockCount++;
                // For example, taps one to four only raise the count; the fifth makes it 5 and the
                // list grows from 6 rows to 9.
                if (DEBUG_CONFIG || (mLockCount >= BUILD_IN_LOCK)) {
                    // Clearing back to the base rows before appending keeps repeated taps from
                    // adding the extra rows twice, so a sixth tap leaves the list at 9 rows.
                    initSettingParam();
                    mList.add(getString(R.string.data));
                    mList.add(getString(R.string.discovery));
                    mList.add(getString(R.string.adv_scan_model));
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * An inner class, so it reaches the fragment's controller, strings and resources directly; it
     * works on the fragment's row list rather than a copy.
     */
    public class SettingListAdapter extends BaseAdapter {
        private List<String> mList;
        private TabFragmentSetting mSettingFragmet;
        /**
         * One switch of each kind exists for the adapter's lifetime and is moved between row views
         * as they are bound.
         */
        private Switch mAdvScanSwitch;
        private Switch mRemSwitch;

        public SettingListAdapter(TabFragmentSetting fragment, List<String> rows) {
            mSettingFragmet = fragment;
            mList = rows;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            return (mList != null) ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mList != null) ? mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is handed in for reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        mSettingFragmet.getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.setting_list_item, parent, false);
            }

            // Rows can be recycled, so a view built for another label can arrive here. A switch
            // added for another row is taken off it; the switch rows add theirs again below.
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.setting_item_layout);
            rl.removeView(mRemSwitch);
            rl.removeView(mAdvScanSwitch);
            if (mList.get(position).equals(getString(R.string.remember_model)))
                customSwitchByRememberMode(convertView);

            if (mList.get(position).equals(getString(R.string.adv_scan_model)))
                customSwitchByAdvancedScanMode(convertView);

            TextView itemText = (TextView) convertView.findViewById(R.id.setting_item);
            itemText.setText(mList.get(position));
            // Colour and bold style are set on every bind, since a recycled view keeps whatever
            // was applied to it before.
            itemText.setTextColor(getColor(R.color.menu_setting_text));
            itemText.setTypeface(itemText.getTypeface(), Typeface.BOLD);
            return convertView;
        }

        private int getColor(int clrId) {
            // Android M and newer use ContextCompat with the fragment's context; older releases
            // use the resource lookup that takes no theme.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                return ContextCompat.getColor(getContext(), clrId);
            else
                return getResources().getColor(clrId);
        }

        /**
         * Only one remember-mode switch is ever created. Each call moves it to the row view that
         * shows the row now and replaces its listener.
         */
        private void customSwitchByRememberMode(View convertView) {
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.setting_item_layout);
            // Built only once, so its checked state comes from the controller at that moment and
            // is not read again on later binds.
            if (mRemSwitch == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                mRemSwitch = new Switch(TabFragmentSetting.this.getActivity());
                // The checked state is set before any listener is attached, so this first value is
                // not sent back to the controller.
                mRemSwitch.setChecked(mController.getRememberModeState());
                mRemSwitch.setTextOn(TabFragmentSetting.this.getString(R.string.on));
                mRemSwitch.setTextOff(TabFragmentSetting.this.getString(R.string.off));
                mRemSwitch.setLayoutParams(params);
            }
            // A view can have only one parent and addView throws for a child that already has one,
            // so the switch is detached from the row it was last shown in.
            if (mRemSwitch.getParent() != null)
                ((ViewGroup) mRemSwitch.getParent()).removeView(mRemSwitch);
            rl.addView(mRemSwitch);

            mRemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changes are passed on only when the controller has a bridge device; with
                    // none, the switch still flips but nothing is sent.
                    if (mController.getBridgeDevice() != null) {
                        mController.setupDeviceWithRememberMode(0, isChecked);
                    }
                }
            });
        }

        private void customSwitchByAdvancedScanMode(View convertView) {
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.setting_item_layout);
            // Created once, with its first state read from the controller's advanced scan mode.
            if (mAdvScanSwitch == null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                mAdvScanSwitch = new Switch(TabFragmentSetting.this.getActivity());
                mAdvScanSwitch.setChecked(mController.getAdvancedScanMode());
                mAdvScanSwitch.setTextOn(TabFragmentSetting.this.getString(R.string.on));
                mAdvScanSwitch.setTextOff(TabFragmentSetting.this.getString(R.string.off));
                mAdvScanSwitch.setLayoutParams(params);
            }
            if (mAdvScanSwitch.getParent() != null)
                ((ViewGroup) mAdvScanSwitch.getParent()).removeView(mAdvScanSwitch);
            rl.addView(mAdvScanSwitch);

            mAdvScanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unlike the remember-mode switch, every change is sent to the controller
                    // without checking for a bridge device.
                    mController.setupAdvancedScanMode(isChecked);
                }
            });
        }
    }

    private void showSecurityPassDialog() {
        // The security dialog is given the activity, while the other dialogs here are given this
        // fragment.
        SecurityPassDialog Securitydialog = new SecurityPassDialog(mfragment.getActivity());
        Securitydialog.show();
    }

    private void showDataProcessDialog() {
        DataListDialog dataProcessdialog = new DataListDialog(mfragment);
        dataProcessdialog.show();
    }

    private void showDiscoveryDialog() {
        DiscoveryDeviceDialog queryDevicedialog = new DiscoveryDeviceDialog(mfragment);
        queryDevicedialog.show();
    }

    private void showDiscoveryNotifyDialog() {
        DiscoveryDeviceNotifyDialog enableModel = new DiscoveryDeviceNotifyDialog(mfragment);
        enableModel.show();
    }

    private void showBleListDialog() {
        ResetBulbDialog resetdialog = new ResetBulbDialog(mfragment);
        resetdialog.show();
    }

    private void showSpecialModelDialog() {
        RememberModelDialog enableModel = new RememberModelDialog(mfragment);
        enableModel.show();
    }

    private void showOperationManual() {
        OperationManualSelector operationdialog = new OperationManualSelector(mfragment);
        operationdialog.show();
    }

    private void showContactInfo() {
        String newLine = "\n";
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        // Parts are joined with a literal backslash-n pair, and every such pair, including any
        // inside the strings themselves, is then turned into a real newline.
        String msg = getString(R.string.contact_msg1) + "\\n" +
                getString(R.string.contact_msg) + "\\n" +
                getString(R.string.contact_msg_owner) + "\\n" +
                getString(R.string.contact_msg_info1) + "\\n" +
                getString(R.string.contact_msg_info2);
        msg = msg.replace("\\n", newLine);
        final TextView alertDialogText = new TextView(this.getActivity());
        alertDialogText.setText(msg);
        alertDialogText.setPadding(25, 25, 25, 25);
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // text into links, and LinkMovementMethod makes taps on them open.
        alertDialogText.setAutoLinkMask(Linkify.ALL);
        alertDialogText.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.setTitle(R.string.contact_title);
        dialog.setView(alertDialogText);
        // The button's listener does nothing, so a click only dismisses the dialog.
        dialog.setNeutralButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        dialog.show();
    }

}
