/*
 * The app's start and its one controller. It hosts the four tabs (light, scene, scheduling,
 * setting) in a FragmentTabHost whose sub-screens share the realtabcontent container, and it is
 * the DeviceController, AlarmController, DynamicController and BluetoothListener every screen
 * casts its activity to. It keeps the model (DeviceStore, AlarmStore, DynamicStroe and the network
 * settings) and saves it in SharedPreferences. It finds the bridge (ScanToolSingleton), binds
 * MeshService, connects to the bridge and turns the service's messages into listener callbacks.
 * Light commands and mesh requests are only sent while a bridge is connected, because the mesh
 * library blocks its caller until connectBridge has started its threads.
 */
package com.alderix.ui.MainLight;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.alderix.alarm.AlarmController;
import com.alderix.alarm.AlarmManagerHelper;
import com.alderix.alarm.AlarmModel;
import com.alderix.alarm.AlarmService;
import com.alderix.alarm.AlarmStore;
import com.alderix.device.Device;
import com.alderix.device.DeviceController;
import com.alderix.device.DeviceState;
import com.alderix.device.DeviceStore;
import com.alderix.device.LightState;
import com.alderix.device.PowState;
import com.alderix.dialogRGBColor.MultiColorPicker;
import com.alderix.group.GroupDevice;
import com.alderix.jsonutils.FragmentConstant;
import com.alderix.lightcontrol.ADATACSRMeshLightController;
import com.alderix.lightcontrol.ADATALightCenter;
import com.alderix.lightcontrol.ADATALightController;
import com.alderix.listener.AssociationListener;
import com.alderix.listener.AssociationStartedListener;
import com.alderix.listener.BluetoothListener;
import com.alderix.listener.DataListener;
import com.alderix.listener.DiscoveryListener;
import com.alderix.listener.GroupListener;
import com.alderix.listener.InfoListener;
import com.alderix.listener.LightStateListener;
import com.alderix.listener.RemovedListener;
import com.alderix.multiLanguage.LanguageConversion;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.pagerView.ITypeArrayList;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.DynamicController;
import com.alderix.scene.DynamicInfo;
import com.alderix.scene.DynamicStroe;
import com.alderix.scene.SceneState;
import com.alderix.single.SingleDevice;
import com.alderix.smartbulb.R;
import com.alderix.ui.OperationManual.OperationActivity;
import com.alderix.ui.scanning.ScanToolSingleton;
import com.calterex.mesh.AssociationFailedException;
import com.calterex.mesh.AttentionModelApi;
import com.calterex.mesh.ConfigModelApi;
import com.calterex.mesh.FirmwareModelApi;
import com.calterex.mesh.GroupModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.MeshService;
import com.calterex.mesh.PowerModelApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Each listener field holds only the listener of the latest caller, so a second caller replaces
 * the first. Queued work (light-state ids, group jobs, scene writes) runs one item at a time.
 * Replies are matched to the job they answer by device id and, for device info, by step.
 */
public class MainActivity extends FragmentActivity implements DeviceController, AlarmController,
        DynamicController, BluetoothListener {
    private static final String TAG = "MainActivity";

    /**
     * SharedPreferences file and keys. save() writes every key on each call and restoreModel()
     * reads them back; the alarm list is stored under AlarmModel.ALARMLIST instead.
     */
    private static final String PREFS = "smart_bulb";
    private static final String KEY_DEVICES = "device_list";
    private static final String KEY_DYNAMICS = "dynamic_list";
    private static final String KEY_NET_NAME = "network_name";
    private static final String KEY_NET_PASS = "network_pass";
    private static final String KEY_AUTH = "auth_required";
    private static final String KEY_REMEMBER = "remember_mode";
    private static final String KEY_ADV_SCAN = "advanced_scan_mode";

    /** Id reported to DiscoveryListener when no device answered. */
    private static final int NO_ANSWER = 0x8000;
    /** Lights carry their groups in the light model's group slots, the model every light command uses. */
    private static final int GROUP_MODEL = LightModelApi.MODEL_NUMBER;
    /** Time given to one bridge candidate before the next is tried. */
    private static final long CONNECT_TIMEOUT_MS = 15000;
    /** How long DataListDialog waits for device data. */
    private static final long UI_TIMEOUT_MS = 10000;

    /**
     * Holds every light and group. getDevice hands out copies, so code that must change a stored
     * object finds it through stored().
     */
    private final DeviceStore mStore = new DeviceStore();
    private final DynamicStroe mDynamics = new DynamicStroe();
    /**
     * Every command sent through it is guarded by linked(), so nothing reaches it without a
     * connected bridge.
     */
    private final ADATALightController mLight = ADATALightCenter.getLightController();
    /** Receives MeshService's messages and runs every timer, all on the main looper. */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this::onMeshMessage);

    /**
     * Non-null only between an onServiceConnected that got a LocalBinder and
     * onServiceDisconnected.
     */
    private MeshService mService;
    /**
     * Result of bindService, so onDestroy unbinds only when the bind succeeded.
     */
    private boolean mBound;
    private FragmentTabHost mTabHost;
    /**
     * Last back-stack size seen; a smaller new size means a pop.
     */
    private int mBackStackCount;
    /**
     * Target of most commands and queries; screens set it with setSelectedDeviceId before they
     * call them.
     */
    private int mSelectedId;

    /**
     * Network name, pass phrase and the three flags are all persisted by save() and restored at
     * start.
     */
    private String mNetName;
    private String mNetPass;
    private boolean mAuth;
    private boolean mRemember;
    private boolean mAdvScan;

    /** Bridge connection: the candidates of the last bridge scan, the one being tried, the connected one. */
    private BLEWithCSRConnState mConnState = BLEWithCSRConnState.initBLE;
    /**
     * Copy of the last scan's bridges; mNextCandidate indexes the next one connectNext tries.
     */
    private ArrayList<BluetoothDevice> mCandidates = new ArrayList<BluetoothDevice>();
    private int mNextCandidate;
    /**
     * Candidate whose connectBridge is outstanding; MESSAGE_LE_CONNECTED promotes it to mBridge.
     */
    private BluetoothDevice mConnecting;
    /**
     * Non-null means a bridge is connected; linked() and the mesh scan callback test it.
     */
    private BluetoothDevice mBridge;

    private AssociationListener mAssocListener;
    /**
     * When false, onUuid hides bulbs whose hash is already stored.
     */
    private boolean mAllowAssociated;
    private LightStateListener mStateListener;
    /** Lights still to be asked their state, and the one asked now (-1: none). */
    private final LinkedList<Integer> mStateIds = new LinkedList<Integer>();
    /**
     * -1 means no state query is outstanding; sendNextLightState sends only in that case.
     */
    private int mStateId = -1;
    /** getDeviceInfo job: the device (-1: none) and the next DeviceInfo ordinal awaited. */
    private DiscoveryListener mInfoListener;
    /**
     * Set to -1 by finishDeviceInfo, so late replies and timeouts for the old device are ignored.
     */
    private int mInfoId = -1;
    private int mInfoStep;
    /**
     * UUID halves collected from the UUID_LOW and UUID_HIGH replies; they are combined when the
     * MODEL_LOW reply arrives.
     */
    private long mUuidLow;
    private long mUuidHigh;
    private InfoListener mVersionListener;
    private DataListener mDataListener;
    /**
     * Group job in progress; null means idle, so startGroupJob starts the next queued job at once.
     */
    private GroupJob mGroupJob;
    private final Queue<GroupJob> mGroupJobs = new LinkedList<GroupJob>();
    /**
     * Scene writes wait here while no bridge is linked; each connect and each
     * addDeviceWithSceneToQueue call drains it.
     */
    private final Queue<GridFragmentMain.DeviceWithSceneState> mSceneSetups =
            new LinkedList<GridFragmentMain.DeviceWithSceneState>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageConversion.getInstance().setContext(this);
        // A second init would make CatchHandler its own fallback handler.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CatchHandler)) {
            CatchHandler.getInstance().init(this);
        }
        new AlarmService().sendAlarmContext(this);
        // Loaded before the tabs and the service binding. onServiceConnected reads mNetPass and
        // the stored lights, and setAlarms reads the alarm list.
        restoreModel();

        setContentView(R.layout.activity_main);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Every tab and its sub-screens share the realtabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(FragmentConstant.TYPE_FRAGMENT_LIGHT, R.string.light_control, TabFragmentLight.class);
        addTab(FragmentConstant.TYPE_FRAGMENT_SCENE, R.string.scene_control, TabFragmentScene.class);
        addTab(FragmentConstant.TYPE_FRAGMENT_ALARM, R.string.alarm, TabFragmentAlarmContainer.class);
        addTab(FragmentConstant.TYPE_FRAGMENT_SETTING, R.string.setting, TabFragmentSetting.class);
        // Sub-screens sit in the shared container, so a tab change drops them. The tab host has
        // already queued its own switch when this runs; the pop follows it.
        mTabHost.setOnTabChangedListener(tag -> getSupportFragmentManager()
                .popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE));
        // Lets a pop refresh the screen that becomes visible again.
        getSupportFragmentManager().addOnBackStackChangedListener(this::onBackStackChanged);

        // BIND_AUTO_CREATE starts the service if needed; its binder arrives later in
        // mConnection.onServiceConnected.
        mBound = bindService(new Intent(this, MeshService.class), mConnection, BIND_AUTO_CREATE);

        ScanToolSingleton scan = ScanToolSingleton.getInstance();
        scan.setContext(this);
        // Bluetooth must be on before a bridge scan. The enable request is answered in
        // onActivityResult under REQUEST_ENABLE_BT.
        scan.initScan();
        scan.checkWithEnableBT();
        // The scan starts when Bluetooth is enabled (onActivityResult) whether or not this is
        // granted yet; a grant restarts it.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, ScanToolSingleton.REQUEST_ENABLE_LOCATION_FORAPP);
        }
        // Runs after restoreModel has refilled the alarm list; setAlarms renumbers each alarm's id
        // to its list position.
        AlarmManagerHelper.setAlarms(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted enable request starts the scan; a refusal leaves the activity without a
        // bridge scan.
        if (requestCode == ScanToolSingleton.REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            startBridgeScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Restarts only if a scan is the current step. A grant that arrives while a candidate is
        // being connected, or after linking, changes nothing.
        if (requestCode == ScanToolSingleton.REQUEST_ENABLE_LOCATION_FORAPP && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mConnState == BLEWithCSRConnState.startBTScan) {
            startBridgeScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Screens change scene objects and the alarm list without a controller call.
        save();
    }

    @Override
    protected void onDestroy() {
        // Cancels the connect and UI timeouts and any posted failure callbacks, so none runs
        // against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        ScanToolSingleton.getInstance().StopScanning();
        if (mService != null) {
            mService.setContinuousLeScanEnabled(false);     // its scan reports to this activity
            // Detached so the service sends no more messages to this activity's handler.
            mService.setHandler(null);
        }
        if (mBound) {
            unbindService(mConnection);
        }
        super.onDestroy();
    }

    private void addTab(String tag, int label, Class<? extends Fragment> fragment) {
        // Tabs get no arguments bundle; each fragment is built from its class by the tab host.
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(label)), fragment, null);
    }

    /** After a pop the screen shown again was only re-shown, so it reloads its data. */
    private void onBackStackChanged() {
        // A push only records the new size. A pop, for example 2 to 1, or the tab-change pop to 0,
        // reloads the visible screen and shows the tab bar again.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count < mBackStackCount) {
            reloadShown();
            showTabHost();
        }
        mBackStackCount = count;
    }

    private void reloadShown() {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Only screens that are attached, visible and have a view reload; hidden tabs are left
            // alone.
            if (f instanceof BaseContainerFragment && f.isAdded() && !f.isHidden() && f.getView() != null) {
                ((BaseContainerFragment) f).reload();
            }
        }
    }

    // ---------------------------------------------------------------- bridge and mesh service

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof MeshService.LocalBinder)) {
                return;     // a host that gives no binder (e.g. a bare Robolectric bind)
            }
            // LocalBinder gives the service object directly, since it runs in this process.
            mService = ((MeshService.LocalBinder) binder).getService();
            // From here on, service messages reach onMeshMessage through mHandler.
            mService.setHandler(mHandler);
            mService.setLeScanCallback(mMeshScan);
            // With no stored pass phrase, the service keeps the pass phrase it already has.
            if (mNetPass != null) {
                mService.setNetworkPassPhrase(mNetPass);
            }
            // New lights get ids above every stored light. With lights at base+2 and base+5, the
            // next id is base+6; with no lights it is the base itself.
            int next = ADATACSRMeshLightController.SINGLE_DEVICE_ID_BASE;
            for (Device d : mStore.getAllSingleDevices()) {
                next = Math.max(next, d.getDeviceId() + 1);
            }
            mService.setNextDeviceId(next);
            if (mConnState == BLEWithCSRConnState.doConnectCSRService) {
                connectNext();      // the bridge was found before the service was bound
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the service also drops the bridge, so linked() turns false and commands stop.
            mService = null;
            mBridge = null;
        }
    };

    /** Mesh adverts reach the library only while its threads run, i.e. with a bridge connected. */
    private final BluetoothAdapter.LeScanCallback mMeshScan = (device, rssi, scanRecord) -> {
        // Read once, so the null check and the call use the same reference.
        MeshService service = mService;
        if (service != null && mBridge != null) {
            service.processMeshAdvert(scanRecord, rssi);
        }
    };

    private final Runnable mConnectTimeout = () -> {
        // Moves to the next candidate only if the bridge has not connected yet.
        if (mBridge == null) {
            connectNext();
        }
    };

    private boolean linked() {
        return mService != null && mBridge != null;
    }

    private void startBridgeScan() {
        // Results come back through findBluetoothDevice, since this activity is passed as the
        // BluetoothListener.
        mConnState = BLEWithCSRConnState.startBTScan;
        ScanToolSingleton.getInstance().StartScanning(this);
    }

    /** Tries the next bridge candidate; when none is left, scans again. */
    private void connectNext() {
        // Removing first keeps at most one connect timeout pending.
        mHandler.removeCallbacks(mConnectTimeout);
        // Set even with no service, so onServiceConnected sees this state and resumes the attempt.
        mConnState = BLEWithCSRConnState.doConnectCSRService;
        if (mService == null) {
            return;
        }
        // With two candidates that both time out, the third call finds the index at 2 and scans
        // again.
        if (mNextCandidate >= mCandidates.size()) {
            startBridgeScan();
            return;
        }
        // The index advances before connecting, so a failed candidate is not retried until the
        // next scan.
        mConnecting = mCandidates.get(mNextCandidate++);
        mService.connectBridge(mConnecting);
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT_MS);
    }

    @Override
    public void findBluetoothDevice(ArrayList<BluetoothDevice> deviceList) {
        // Scanning stops before connecting; a new list restarts the candidate index at 0.
        ScanToolSingleton.getInstance().StopScanning();
        mCandidates = new ArrayList<BluetoothDevice>(deviceList);
        mNextCandidate = 0;
        // An empty list tries nothing and leaves the state as it was.
        if (!mCandidates.isEmpty()) {
            connectNext();
        }
    }

    @Override
    public void cancelBluetoothConn() {
        mHandler.removeCallbacks(mConnectTimeout);
        // Pending attempts stop. reScan can still start a new scan, because this state is not
        // doConnectCSRService.
        mConnState = BLEWithCSRConnState.noLinkerCSRService;
    }

    /** Called after a bulb scan switched the mesh scan off. */
    public void reScan() {
        // Without a bridge it scans again unless an attempt is under way; with a bridge it only
        // restores the continuous mesh scan to the advanced-scan setting.
        if (mBridge == null) {
            if (mConnState != BLEWithCSRConnState.doConnectCSRService) {
                startBridgeScan();
            }
        } else if (mService != null) {
            mService.setContinuousLeScanEnabled(mAdvScan);
        }
    }

    private boolean onMeshMessage(Message msg) {
        Bundle d = msg.getData();
        // Messages without a device id read 0 (Bundle's default).
        int id = d.getInt(MeshService.EXTRA_DEVICE_ID);
        switch (msg.what) {
            case MeshService.MESSAGE_LE_CONNECTED:
                // Connected: the timeout is cancelled, the candidate becomes the bridge, and the
                // work held back while unlinked starts.
                mHandler.removeCallbacks(mConnectTimeout);
                mBridge = mConnecting;
                mConnState = BLEWithCSRConnState.islinkerCSRService;
                // Continuous mesh scanning is switched on only in advanced scan mode.
                if (mAdvScan) {
                    mService.setContinuousLeScanEnabled(true);
                }
                sendNextLightState();
                drainSceneSetups();
                break;
            case MeshService.MESSAGE_LE_DISCONNECTED:
                // A drop during an attempt tries the next candidate; a drop of a linked bridge
                // clears it and scans again. In any other state nothing happens.
                if (mConnState == BLEWithCSRConnState.doConnectCSRService) {
                    connectNext();
                } else if (mConnState == BLEWithCSRConnState.islinkerCSRService) {
                    mBridge = null;
                    startBridgeScan();
                }
                break;
            case MeshService.MESSAGE_DEVICE_DISCOVERED:
                onUuid(d);
                break;
            case MeshService.MESSAGE_ASSOCIATING_DEVICE:
                if (mAssocListener != null) {
                    mAssocListener.associationProgress(d.getInt(MeshService.EXTRA_PROGRESS_INFORMATION),
                            d.getString(MeshService.EXTRA_PROGRESS_MESSAGE));
                }
                break;
            case MeshService.MESSAGE_DEVICE_ASSOCIATED:
                onAssociated(d.getInt(MeshService.EXTRA_UUIDHASH_31), id);
                break;
            case MeshService.MESSAGE_LIGHT_STATE:
                onLightState(id, d);
                break;
            case MeshService.MESSAGE_POWER_STATE:
                if (mStateListener != null) {
                    // The device id is set first so the listener knows which light the power value
                    // belongs to.
                    mStateListener.setLightDeviceId(id);
                    mStateListener.setPower(d.getByte(MeshService.EXTRA_POWER_STATE));
                }
                break;
            case MeshService.MESSAGE_CONFIG_DEVICE_INFO:
                onDeviceInfo(id, d);
                break;
            case MeshService.MESSAGE_FIRMWARE_VERSION:
                if (mVersionListener != null) {
                    // Patch is always 0. The last argument is true for ids below
                    // Device.DEVICE_ADDR_BASE.
                    mVersionListener.onFirmwareVersion(d.getInt(MeshService.EXTRA_VERSION_MAJOR),
                            d.getInt(MeshService.EXTRA_VERSION_MINOR), 0, id < Device.DEVICE_ADDR_BASE);
                }
                break;
            case MeshService.MESSAGE_GROUP_NUM_GROUPIDS:
                // Replies for other devices are dropped. The slot count from the reply decides how
                // many slot writes follow.
                if (mGroupJob != null && mGroupJob.id == id) {
                    mGroupJob.slots = d.getInt(MeshService.EXTRA_NUM_GROUP_IDS);
                    sendGroupSlot();
                }
                break;
            case MeshService.MESSAGE_GROUP_MODEL_GROUPID:
                // Each acknowledged slot write triggers the next write, or the end of the job.
                if (mGroupJob != null && mGroupJob.id == id) {
                    sendGroupSlot();
                }
                break;
            case MeshService.MESSAGE_RECEIVE_STREAM_DATA:
            case MeshService.MESSAGE_RECEIVE_BLOCK_DATA:
                // Stream and block data both go to the same listener; nothing is sent if no dialog
                // has asked.
                if (mDataListener != null) {
                    mDataListener.dataReceived(id, d.getByteArray(MeshService.EXTRA_DATA));
                }
                break;
            case MeshService.MESSAGE_TIMEOUT:
                onTimeout(d.getInt(MeshService.EXTRA_EXPECTED_MESSAGE), id);
                break;
            default:
                break;
        }
        // Returning true marks the message handled. Runnables posted to mHandler run directly and
        // never reach this method.
        return true;
    }

    private void onTimeout(int expected, int id) {
        switch (expected) {
            case MeshService.MESSAGE_DEVICE_ASSOCIATED:
                if (mAssocListener != null) {
                    // An association that got no reply is reported as failed.
                    mAssocListener.deviceAssociated(false);
                }
                break;
            case MeshService.MESSAGE_LIGHT_STATE:
                // A null bundle tells onLightState that the bulb did not answer.
                onLightState(id, null);
                break;
            case MeshService.MESSAGE_CONFIG_DEVICE_INFO:
                // Only the device being asked counts; a timeout from an earlier, abandoned query
                // is ignored.
                if (id == mInfoId) {
                    finishDeviceInfo(NO_ANSWER, 0, 0);
                }
                break;
            case MeshService.MESSAGE_GROUP_NUM_GROUPIDS:
            case MeshService.MESSAGE_GROUP_MODEL_GROUPID:
                // A missing reply at either step fails the whole job and moves on to the next one.
                if (mGroupJob != null && mGroupJob.id == id) {
                    finishGroupJob(false);
                }
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- association

    private void onUuid(Bundle d) {
        // Discovered bulbs are reported only while a discovery listener is set.
        if (mAssocListener == null) {
            return;
        }
        int hash = d.getInt(MeshService.EXTRA_UUIDHASH_31);
        // A new bulb keeps DEVICE_ID_UNKNOWN; a stored bulb gets its id (the last match if hashes
        // repeat).
        int id = Device.DEVICE_ID_UNKNOWN;
        for (Device dev : mStore.getAllSingleDevices()) {
            if (((SingleDevice) dev).getUuidHash() == hash) {
                id = dev.getDeviceId();
            }
        }
        if (id != Device.DEVICE_ID_UNKNOWN && !mAllowAssociated) {
            return;
        }
        ParcelUuid uuid = d.getParcelable(MeshService.EXTRA_UUID);
        mAssocListener.newUuid(uuid.getUuid(), hash, d.getInt(MeshService.EXTRA_RSSI), id);
    }

    private void onAssociated(int hash, int id) {
        // The name counts from DEVICE_ADDR_BASE: id DEVICE_ADDR_BASE + 3 becomes BASE_STRING_LIGHT
        // followed by " 3". Model bitmaps 0 mean unknown, so getDevices treats the light as
        // supporting every type.
        String name = LanguageConversion.BASE_STRING_LIGHT + " " + (id - Device.DEVICE_ADDR_BASE);
        addLight(new SingleDevice(id, name, hash, 0, 0));
        // The bulb's scenes are written when the association batch ends (addDeviceWithSceneToQueue(null)).
        Device dev = mStore.getDevice(id);
        for (String key : dev.getSceneMembership().keySet()) {
            // Keys have the form "sceneId" plus a number, so "sceneId12" gives scene 12.
            int scene = Integer.parseInt(key.substring("sceneId".length()));
            mSceneSetups.add(new GridFragmentMain.DeviceWithSceneState(dev, scene, true));
        }
        if (mAssocListener != null) {
            // The listener learns the final id and name before it hears of success.
            mAssocListener.upgradeDeviceId(hash, id, name);
            mAssocListener.deviceAssociated(true);
        }
    }

    private void startAssociation(int hash, long authCode) {
        try {
            if (!linked()) {
                // Unlinked requests go through the same failure path as a library rejection.
                throw new AssociationFailedException("No bridge connected");
            }
            mService.associateDevice(hash, authCode);
        } catch (AssociationFailedException e) {
            Log.w(TAG, e.getMessage());
            final AssociationListener l = mAssocListener;
            if (l != null) {
                // Posted, so the listener hears of failure after associateDevice has returned, as
                // it would of a real result.
                mHandler.post(() -> l.deviceAssociated(false));
            }
        }
    }

    @Override
    public boolean associateDevice(int deviceHash, String shortCode) {
        // A short code that does not belong to this bulb returns false and starts nothing.
        if (MeshService.getDeviceHashFromShortcode(shortCode) != deviceHash) {
            return false;
        }
        startAssociation(deviceHash, MeshService.getAuthorizationCode(shortCode));
        return true;
    }

    @Override
    public void associateDevice(int deviceHash) {
        // Auth code 0 is used when no short code is given.
        startAssociation(deviceHash, 0);
    }

    @Override
    public void discoverDevices(boolean reset, boolean allowAssociated, AssociationListener l) {
        mAssocListener = l;
        mAllowAssociated = allowAssociated;
        if (mService != null) {
            // Without a bound service, only the listener and the flag are kept.
            mService.setDeviceDiscoveryFilterEnabled(reset);
        }
    }

    @Override
    public void associateWithQrCode(AssociationStartedListener l) {
        // No caller and no behaviour shown.
    }

    // ---------------------------------------------------------------- light state and info queries

    @Override
    public void getLightState(LightStateListener l, Queue<ITypeArrayList> mQueue) {
        mStateListener = l;
        // A new request replaces the queued ids; a query already sent still completes.
        mStateIds.clear();
        for (ITypeArrayList item; (item = mQueue.poll()) != null; ) {
            if (item instanceof TabFragmentLight.DeviceBasicData) {
                int id = ((TabFragmentLight.DeviceBasicData) item).getDeviceId();
                // Only lights are kept: ids strictly between DEVICE_ADDR_BASE and
                // DEVICE_ID_UNKNOWN. Groups and other item types are dropped.
                if (id > Device.DEVICE_ADDR_BASE && id < Device.DEVICE_ID_UNKNOWN) {
                    mStateIds.add(id);
                }
            }
        }
        sendNextLightState();
    }

    /** One light at a time; the rest wait for its 208 or 201, or for the bridge. */
    private void sendNextLightState() {
        // Holds off while a query is in flight, while no bridge is linked (connect calls this
        // again) and when nothing is queued.
        if (mStateId != -1 || !linked() || mStateIds.isEmpty()) {
            return;
        }
        mStateId = mStateIds.poll();
        LightModelApi.getState(mStateId, (byte) 0);
    }

    /** A 208 reply, or its timeout when d is null (the bulb did not answer: grey icon). */
    private void onLightState(int id, Bundle d) {
        if (mStateListener != null) {
            // The id goes first, then the values. comm is true only when a reply arrived.
            mStateListener.setLightDeviceId(id);
            if (d != null) {
                mStateListener.setRGBState(d.getByte(MeshService.EXTRA_R), d.getByte(MeshService.EXTRA_G),
                        d.getByte(MeshService.EXTRA_B));
                mStateListener.setLevel(d.getByte(MeshService.EXTRA_LEVEL));
                mStateListener.setColorTemp(d.getInt(MeshService.EXTRA_COLOR_TEMP));
                mStateListener.setPower(d.getByte(MeshService.EXTRA_POWER_STATE));
            }
            // The reply carries no remember flag: the light keeps the one it has.
            Device dev = mStore.getDevice(id);
            LightState state = dev == null ? null : (LightState) dev.getState(DeviceState.StateType.LIGHT);
            mStateListener.setCommWithRem(d != null, state != null && state.getRememberState());
        }
        // Only the awaited light advances the queue. Replies from other lights are passed on but
        // do not unblock it.
        if (id == mStateId) {
            mStateId = -1;
            sendNextLightState();
        }
    }

    @Override
    public void getDeviceInfo(DiscoveryListener l) {
        mInfoListener = l;
        // The query targets the selected device and starts at the UUID_LOW step.
        mInfoId = mSelectedId;
        mInfoStep = ConfigModelApi.DeviceInfo.UUID_LOW.ordinal();
        if (linked()) {
            ConfigModelApi.getInfo(mInfoId, ConfigModelApi.DeviceInfo.UUID_LOW);
        } else {
            // Unlinked: the listener is told NO_ANSWER on a later pass of the main loop.
            mHandler.post(() -> finishDeviceInfo(NO_ANSWER, 0, 0));
        }
    }

    /** UUID_LOW, UUID_HIGH and MODEL_LOW are asked in turn; VID_PID_VERSION goes to the InfoListener. */
    private void onDeviceInfo(int id, Bundle d) {
        byte type = d.getByte(MeshService.EXTRA_DEVICE_INFO_TYPE);
        // Version info is handled whatever job is running and goes to the InfoListener.
        if (type == ConfigModelApi.DeviceInfo.VID_PID_VERSION.ordinal()) {
            if (mVersionListener != null) {
                mVersionListener.onVID_PID_VERSION_Received(d.getByteArray(MeshService.EXTRA_VID_INFORMATION),
                        d.getByteArray(MeshService.EXTRA_PID_INFORMATION),
                        d.getByteArray(MeshService.EXTRA_VERSION_INFORMATION), 0, false);
            }
            return;
        }
        // Replies from other devices, or for a step other than the one awaited, are ignored.
        if (id != mInfoId || type != mInfoStep) {
            return;
        }
        long value = d.getLong(MeshService.EXTRA_DEVICE_INFORMATION);
        if (type == ConfigModelApi.DeviceInfo.UUID_LOW.ordinal()) {
            mUuidLow = value;
        } else if (type == ConfigModelApi.DeviceInfo.UUID_HIGH.ordinal()) {
            mUuidHigh = value;
        }
        // Steps walk the DeviceInfo ordinals from UUID_LOW up to MODEL_LOW, asking each in turn.
        if (++mInfoStep <= ConfigModelApi.DeviceInfo.MODEL_LOW.ordinal()) {
            ConfigModelApi.getInfo(id, ConfigModelApi.DeviceInfo.values()[mInfoStep]);
        } else {
            // After the MODEL_LOW reply, value holds the model bitmap, and the hash comes from the
            // UUID built from the two halves.
            finishDeviceInfo(id, MeshService.getDeviceHashFromUuid(new UUID(mUuidHigh, mUuidLow)), value);
        }
    }

    private void finishDeviceInfo(int id, int uuidHash, long modelLow) {
        DiscoveryListener l = mInfoListener;
        // The job is cleared before the callback, so the listener may start a new query from
        // inside it.
        mInfoId = -1;
        mInfoListener = null;
        if (l != null) {
            l.queryDeviceInfo(id, uuidHash, modelLow, false);
        }
    }

    @Override
    public void getFwVersion(InfoListener l) {
        mVersionListener = l;
        // The listener is kept even when unlinked; it then hears nothing.
        if (linked()) {
            FirmwareModelApi.getVersionInfo(mSelectedId);
        }
    }

    @Override
    public void getVID_PID_VERSION(InfoListener l) {
        mVersionListener = l;
        if (linked()) {
            ConfigModelApi.getInfo(mSelectedId, ConfigModelApi.DeviceInfo.VID_PID_VERSION);
        }
    }

    @Override
    public void getDeviceData(DataListener l) {
        // Only registers the listener; data arrives through the stream and block messages.
        mDataListener = l;
    }

    private final Runnable mUiTimeout = () -> {
        if (mDataListener != null) {
            mDataListener.UITimeout();
        }
    };

    @Override
    public void startUITimeOut() {
        // Removing first means a repeated start pushes the deadline back instead of adding a
        // second timeout.
        mHandler.removeCallbacks(mUiTimeout);
        mHandler.postDelayed(mUiTimeout, UI_TIMEOUT_MS);
    }

    @Override
    public void stopUITimeOut() {
        mHandler.removeCallbacks(mUiTimeout);
    }

    // ---------------------------------------------------------------- groups and removal

    /** One light's group slots to write: the slot count (204), then each slot in turn (205). */
    private static class GroupJob {
        final int id;
        final List<Integer> groups;
        final GroupListener listener;
        /**
         * Slot count from the 204 reply; next is the next slot to write.
         */
        int slots;
        int next;

        GroupJob(int id, List<Integer> groups, GroupListener listener) {
            this.id = id;
            this.groups = groups;
            this.listener = listener;
        }
    }

    private void startGroupJob(GroupJob job) {
        mGroupJobs.add(job);
        // A job queued while another runs waits until finishGroupJob calls nextGroupJob.
        if (mGroupJob == null) {
            nextGroupJob();
        }
    }

    private void nextGroupJob() {
        mGroupJob = mGroupJobs.poll();
        if (mGroupJob == null) {
            return;
        }
        if (linked()) {
            GroupModelApi.getNumModelGroupIds(mGroupJob.id, GROUP_MODEL);
        } else {
            // Unlinked jobs fail on a later loop pass, and each failure pulls the next job, so the
            // queue empties.
            mHandler.post(() -> finishGroupJob(false));
        }
    }

    private void sendGroupSlot() {
        GroupJob job = mGroupJob;
        // More groups than slots fails without writing. With groups [5, 9] and 4 slots, the writes
        // are 5, 9, 0, 0, and the fifth call reports success.
        if (job.groups.size() > job.slots) {
            finishGroupJob(false);
        } else if (job.next >= job.slots) {
            finishGroupJob(true);
        } else {
            int slot = job.next++;
            // Slots past the list are written 0, which clears them.
            GroupModelApi.setModelGroupId(job.id, GROUP_MODEL, slot, 0,
                    slot < job.groups.size() ? job.groups.get(slot) : 0);
        }
    }

    private void finishGroupJob(boolean ok) {
        GroupJob job = mGroupJob;
        if (ok) {
            // Only the stored light is updated, and only on success: the slot table is resized,
            // then filled with the ids.
            Device dev = stored(job.id);
            if (dev instanceof SingleDevice) {
                ((SingleDevice) dev).setNumGroupIndices(job.slots);
                ((SingleDevice) dev).setGroupIds(new ArrayList<Integer>(job.groups));
            }
            save();
        }
        if (job.listener != null) {
            // No string resource exists for these messages.
            job.listener.groupsUpdated(job.id, ok, ok ? "Groups updated" : "Group update failed");
        }
        // Every finish, success or failure, starts the next queued job.
        nextGroupJob();
    }

    @Override
    public void setDeviceGroups(List<Integer> groupId, GroupListener l) {
        // The list is copied, so later changes by the caller do not alter the job.
        startGroupJob(new GroupJob(mSelectedId, new ArrayList<Integer>(groupId), l));
    }

    @Override
    public void removeDevice(final RemovedListener l) {
        // Both values are captured before the post, so the callback reports what was decided now.
        final int id = mSelectedId;
        final boolean ok = linked();
        if (ok) {
            if (id >= Device.DEVICE_ADDR_BASE) {
                // Lights are reset on the mesh; groups are removed from each member's slots
                // instead.
                ConfigModelApi.resetDevice(id);
            } else {
                // A removed group leaves the slots of its members.
                for (Device dev : mStore.getAllSingleDevices()) {
                    List<Integer> groups = new ArrayList<Integer>(((SingleDevice) dev).getGroupMembership());
                    // remove(Integer) removes by value, not by index, and returns true only for
                    // members of the group.
                    if (groups.remove(Integer.valueOf(id))) {
                        startGroupJob(new GroupJob(dev.getDeviceId(), groups, null));
                    }
                }
            }
            // The device is removed from the store only when a bridge was linked; otherwise the
            // callback reports false.
            mStore.removeDevice(id);
            save();
        }
        mHandler.post(() -> l.onDeviceRemoved(id, ok));
    }

    @Override
    public void removeDeviceLocally(RemovedListener l) {
        // No callback: the caller leaves its screen right away.
        mStore.removeDevice(mSelectedId);
        // Removed even without a bridge, and nothing is sent to the mesh.
        save();
    }

    // ---------------------------------------------------------------- model

    /** The stored object itself (getDevice returns a copy). */
    private Device stored(int id) {
        // Linear search over the live objects, with no copying; null if the id is absent.
        for (Device d : mStore.getAllDevices()) {
            if (d.getDeviceId() == id) {
                return d;
            }
        }
        return null;
    }

    private static void giveStates(Device d) {
        // Missing states get defaults (white, level 100, power default), so code that reads states
        // can rely on both being present.
        if (d.getState(DeviceState.StateType.LIGHT) == null) {
            d.setState(new LightState());
        }
        if (d.getState(DeviceState.StateType.POWER) == null) {
            d.setState(new PowState());
        }
    }

    private void addLight(SingleDevice light) {
        // States come first, then the store, then the scenes. copySystemSceneToDevice finds the
        // light through stored(), so it must already be in the store.
        giveStates(light);
        mStore.addSingleDevice(light);
        copySystemSceneToDevice(light.getDeviceId());
        save();
    }

    @Override
    public void setSelectedDeviceId(int deviceId) {
        mSelectedId = deviceId;
    }

    @Override
    public int getSelectedDeviceId() {
        return mSelectedId;
    }

    @Override
    public void setSecurity(String name, String pass, boolean auth) {
        mNetName = name;
        mNetPass = pass;
        mAuth = auth;
        save();
        // The new pass phrase reaches the service at once if it is bound, else at the next
        // onServiceConnected.
        if (mService != null) {
            mService.setNetworkPassPhrase(pass);
        }
    }

    @Override
    public String getNetworkKeyPhrase() {
        return mNetPass;
    }

    @Override
    public String getNetworkPassPhrase() {
        return mNetPass;
    }

    @Override
    public String getNetworkNamePhrase() {
        return mNetName;
    }

    @Override
    public boolean isAuthRequired() {
        return mAuth;
    }

    @Override
    public BluetoothDevice getBridgeDevice() {
        return mBridge;
    }

    @Override
    public void disconnectBridge() {
        if (mService != null) {
            mService.disconnectBridge();
        }
        mBridge = null;
    }

    @Override
    public List<Device> getDevices(int... types) {
        List<Device> lights = new ArrayList<Device>();
        for (Device d : mStore.getAllSingleDevices()) {
            // Model n is bit n of the supported-model bitmap; 0 means not yet known.
            long models = ((SingleDevice) d).getModelSupportBitmapLow();
            boolean match = true;
            for (int type : types) {
                match &= models == 0 || (models & (1L << type)) != 0;
            }
            if (match) {
                lights.add(d);
            }
        }
        return lights;
    }

    @Override
    public List<Device> getGroups() {
        return mStore.getAllGroups();
    }

    @Override
    public Device getDevice(int deviceId) {
        return mStore.getDevice(deviceId);
    }

    @Override
    public Device getSystemDevice() {
        return mStore.getDevice(Device.DEVICE_ID_SYSTEM);
    }

    @Override
    public void hideTabHost() {
        mTabHost.getTabWidget().setVisibility(View.GONE);
    }

    @Override
    public void showTabHost() {
        mTabHost.getTabWidget().setVisibility(View.VISIBLE);
    }

    @Override
    public void setDeviceName(int deviceId, String deviceName) {
        mStore.updateDeviceName(deviceId, deviceName);
        save();
    }

    @Override
    public void recoveryDeviceFromQuery(int deviceId, int uuidHash, long modelLow, boolean getState) {
        // A light already stored keeps its name and scenes.
        if (mStore.getDevice(deviceId) == null) {
            addLight(new SingleDevice(deviceId, LanguageConversion.BASE_STRING_LIGHT + " " + (deviceId - Device.DEVICE_ADDR_BASE),
                    uuidHash, modelLow, 0));
        }
        if (getState) {
            // Queued behind any light-state query already waiting.
            mStateIds.add(deviceId);
            sendNextLightState();
        }
    }

    @Override
    public void requeryDeviceFromDeviceStore() {
        // Reloads the visible screens from the store instead of asking the mesh.
        reloadShown();
    }

    @Override
    public Device addLightGroup(String groupName) {
        // Picks the lowest free id from 1: with 1 and 2 taken, the new group gets 3.
        int id = 1;
        while (id < ADATACSRMeshLightController.GROUP_DEVICE_ID_LIMIT && mStore.getDevice(id) != null) {
            id++;
        }
        mStore.addGroupDevice(new GroupDevice(id, groupName));
        copySystemSceneToDevice(id);
        save();
        // Returns the store's copy, not the object just added.
        return mStore.getDevice(id);
    }

    @Override
    public void startSceneKey() {
        // No caller and no behaviour shown.
    }

    @Override
    public ArrayList<String> getModelsLabelSupported(int filter) {
        // Always an empty list, whatever the filter.
        return new ArrayList<String>();
    }

    @Override
    public void setupDeviceWithRememberMode(int deviceId, boolean mode) {
        if (linked()) {
            // Sent only when linked; the global flag below is stored either way.
            mLight.enableLightRememberMode(deviceId, mode);
        }
        // Id 0 is the all-lights group that restoreModel creates, so its mode is kept as the
        // global remember setting.
        if (deviceId == 0) {
            mRemember = mode;
            save();
        }
    }

    @Override
    public void setupAdvancedScanMode(boolean mode) {
        mAdvScan = mode;
        save();
        if (mService != null) {
            // Takes effect at once if the service is bound; otherwise MESSAGE_LE_CONNECTED applies
            // it later.
            mService.setContinuousLeScanEnabled(mode);
        }
    }

    @Override
    public boolean getAdvancedScanMode() {
        return mAdvScan;
    }

    @Override
    public boolean getRememberModeState() {
        return mRemember;
    }

    @Override
    public void openOperationManual(String tag) {
        // Tags without a manual are ignored; the chosen type goes to OperationActivity in the
        // "ProviderBundle" extra.
        if (tag == null) {
            return;
        }
        int type;
        switch (tag) {
            case FragmentConstant.TYPE_LIGHT_MANUAL:
                type = FragmentConstant.OPERATION_MANUAL_LIGHT;
                break;
            case FragmentConstant.TYPE_FRAGMENT_SCENE:
                type = FragmentConstant.OPERATION_MANUAL_SCENE;
                break;
            case FragmentConstant.TYPE_FRAGMENT_ALARM:
                type = FragmentConstant.OPERATION_MANUAL_SCHEDULE;
                break;
            case FragmentConstant.TYPE_SECURITY_MANUAL:
                type = FragmentConstant.OPERATION_MANUAL_SECURITY;
                break;
            case FragmentConstant.TYPE_RESET_MANUAL:
                type = FragmentConstant.OPERATION_MANUAL_RESET;
                break;
            default:
                return;
        }
        Bundle b = new Bundle();
        b.putInt(FragmentConstant.OPERATION_TYPE, type);
        startActivity(new Intent(this, OperationActivity.class).putExtra("ProviderBundle", b));
    }

    // ---------------------------------------------------------------- light commands

    @Override
    public void setAttentionEnabled(boolean requestAttention) {
        if (linked()) {
            AttentionModelApi.setState(mSelectedId, requestAttention, 0);   // duration 0: no limit
        }
    }

    private void keepPower(PowerModelApi.PowerState state) {
        // The stored power state is replaced by a new PowState with only this value set. It
        // reaches SharedPreferences at the next save().
        Device d = stored(mSelectedId);
        if (d != null) {
            PowState power = new PowState();
            power.setPowerState(state);
            d.setState(power);
        }
    }

    @Override
    public void setLightPower(PowerModelApi.PowerState state) {
        if (linked()) {
            // Any state other than ON turns the light off.
            mLight.setPower(mSelectedId, state == PowerModelApi.PowerState.ON);
        }
        keepPower(state);
    }

    @Override
    public void setLocalLightPower(PowerModelApi.PowerState state) {
        // Changes only the stored power, with no mesh command.
        keepPower(state);
    }

    @Override
    public void setLightColor(int argb) {
        if (linked()) {
            // Alpha is dropped; each channel is cast to a byte, so 255 is sent as (byte) -1.
            mLight.setRGB(mSelectedId, (byte) Color.red(argb), (byte) Color.green(argb), (byte) Color.blue(argb));
        }
    }

    @Override
    public void setLightColorTemperature(int kelvin, byte level) {
        if (linked()) {
            mLight.setColorTemperature(mSelectedId, kelvin, level);
        }
    }

    @Override
    public void setLocalLightState(Device device) {
        // Only states the caller's device has are copied, and only onto a light or group already
        // stored.
        Device d = stored(device.getDeviceId());
        if (d == null) {
            return;
        }
        DeviceState light = device.getState(DeviceState.StateType.LIGHT);
        DeviceState power = device.getState(DeviceState.StateType.POWER);
        if (light != null) {
            d.setState(light);
        }
        if (power != null) {
            d.setState(power);
        }
    }

    @Override
    public void setupDynamicSceneQueue(Queue<DynamicFragment.DynamicDetailsInfo> queue) {
        // The queue is always emptied; entries seen while unlinked are dropped, not kept.
        for (DynamicFragment.DynamicDetailsInfo slot; (slot = queue.poll()) != null; ) {
            if (linked()) {
                mLight.setupDynamicScene(slot.getDeviceID(), slot.getDynamicID(), slot.getSceneID(), slot.getSecond());
            }
        }
    }

    @Override
    public void setupDynamicScene(int dynamicDelayTime, int dynamicKelvinMax, int dynamicLevelMax, int dynamicLevelMin) {
        // No caller, and nothing shows what it sends.
    }

    @Override
    public void startDynamicScene(int deviceId, boolean isGroup) {
        if (linked()) {
            mLight.startDynamicScene(deviceId, true);
        }
    }

    @Override
    public void setupDebugMode(int deviceId, int mode) {
        if (linked()) {
            mLight.setupDebugMode(deviceId, mode);
        }
    }

    @Override
    public void setupDebugModeTimer(int deviceId, int mode, int timer) {
        if (linked()) {
            mLight.setupDebugModeTimer(deviceId, mode, timer);
        }
    }

    @Override
    public void setupSceneWithColorTemperature(int deviceId, int sceneIndex, int kelvin, byte level) {
        if (linked()) {
            mLight.setupSceneWithColorTemperature(deviceId, sceneIndex, kelvin, level);
        }
    }

    @Override
    public void setupSceneWithRGB(int deviceId, int sceneIndex, byte r, byte g, byte b) {
        if (linked()) {
            mLight.setupSceneWithRGB(deviceId, sceneIndex, r, g, b);
        }
    }

    /** Keys 100-102 are the dynamic, power-off and power-on commands; others go to that scene. */
    @Override
    public void setupSceneQueue(Queue<GridFragmentMain.DeviceWithSceneState> queue) {
        // Unlinked items are dropped here, whereas addDeviceWithSceneToQueue keeps them until a
        // bridge connects.
        for (GridFragmentMain.DeviceWithSceneState item; (item = queue.poll()) != null; ) {
            if (!linked() || item.getDevice() == null) {
                continue;
            }
            int id = item.getDevice().getDeviceId();
            switch (item.getScenekey()) {
                case BasicSceneModule.DYNAMIC_SCENEKEY:
                    mLight.startDynamicScene(id, true);
                    break;
                case BasicSceneModule.POWEROFF_SCENEKEY:
                    mLight.setPower(id, false);
                    break;
                case BasicSceneModule.POWERON_SCENEKEY:
                    mLight.setPower(id, true);
                    break;
                default:
                    mLight.gotoScene(id, item.getScenekey());
                    break;
            }
        }
    }

    /** Scene writes wait for the bridge; null only flushes what is queued (end of an association batch). */
    @Override
    public void addDeviceWithSceneToQueue(GridFragmentMain.DeviceWithSceneState m, boolean isGrouped) {
        if (m != null) {
            // Non-null items are queued; then the queue is drained at once if linked.
            mSceneSetups.add(m);
        }
        drainSceneSetups();
    }

    private void drainSceneSetups() {
        // Stops when the bridge is lost and leaves the rest queued for the next connect.
        while (linked() && !mSceneSetups.isEmpty()) {
            GridFragmentMain.DeviceWithSceneState item = mSceneSetups.poll();
            int key = item.getScenekey();
            SceneState scene = item.getDevice() == null ? null
                    : item.getDevice().getSceneMembership().get("sceneId" + key);
            // Scenes the device no longer has are skipped, as are keys from DYNAMIC_SCENEKEY up
            // (100 and above), which are commands rather than stored scenes.
            if (scene == null || key >= BasicSceneModule.DYNAMIC_SCENEKEY) {
                continue;
            }
            int id = item.getDevice().getDeviceId();
            // The picker tag chooses the command; scenes with any other tag send nothing.
            if (scene.getTAG() == MultiColorPicker.pointerValue.temperaturePicker) {
                mLight.setupSceneWithColorTemperature(id, key, scene.getSceneKelvin(), scene.getLevel());
            } else if (scene.getTAG() == MultiColorPicker.pointerValue.colorPicker) {
                byte[] rgb = scene.getSceneRGBL();
                mLight.setupSceneWithRGB(id, key, rgb[0], rgb[1], rgb[2]);
            }
        }
    }

    // ---------------------------------------------------------------- scenes

    @Override
    public void addSceneTodevice(int deviceId, String name, String key) {
        // Each scene change is saved at once.
        mStore.addDeviceScene(deviceId, name, key);
        save();
    }

    @Override
    public void removeScene(int deviceId, String key) {
        mStore.removeScene(deviceId, key);
        save();
    }

    @Override
    public void modifySceneName(int deviceId, String key, String name) {
        mStore.updateSceneName(deviceId, name, key);
        save();
    }

    @Override
    public void updateSceneState(PowerModelApi.PowerState powerState, String sceneKey) {
        mStore.updateSceneState(mSelectedId, powerState, sceneKey);
        save();
    }

    @Override
    public void updateSceneState(byte[] rgbl, String sceneKey, int hueAngle, byte colorWheelInterval) {
        mStore.updateSceneState(mSelectedId, rgbl, sceneKey, hueAngle, colorWheelInterval);
        save();
    }

    /** Callers pass the kelvin first and the 40..100 level second. */
    @Override
    public void updateSceneState(int kelvin, byte level, String key, byte interval) {
        mStore.updateSceneState(mSelectedId, kelvin, level, key, interval);
        save();
    }

    @Override
    public void updateSceneState(int deviceId, String key, boolean selected) {
        mStore.updateSceneState(deviceId, key, selected);
        save();
    }

    /** Adds the system device's scenes that the device lacks, as copies. */
    @Override
    public void copySystemSceneToDevice(int deviceId) {
        Device dev = stored(deviceId);
        Device system = stored(Device.DEVICE_ID_SYSTEM);
        // Does nothing if either device is missing, or if the device is the system device itself.
        if (dev == null || system == null || dev == system) {
            return;
        }
        HashMap<String, SceneState> own = dev.getSceneMembership();
        for (Map.Entry<String, SceneState> e : system.getSceneMembership().entrySet()) {
            SceneState s = e.getValue();
            // Scenes the device already has keep their own settings.
            if (!own.containsKey(e.getKey())) {
                // The RGBL array is copied with length 4, so the device does not share the system
                // scene's array.
                dev.restoreSceneInfo(dev, s.getSceneName(), s.getSceneType(), Arrays.copyOf(s.getSceneRGBL(), 4),
                        s.getSceneKelvin(), s.getTAG(), s.getPowerState(), e.getKey(), s.getSelected(),
                        s.getHueAngle(), s.getColorWheelInterval(), String.valueOf(s.getViewPath()), s.getNameState());
            }
        }
    }

    // ---------------------------------------------------------------- alarms and dynamic slots

    @Override
    public AlarmModel getAlarm(int position) {
        return AlarmStore.getInstance().getAlarm(position);
    }

    @Override
    public ArrayList<AlarmModel> getAllAlarm() {
        // The alarm list is shared by AlarmStore; restoreModel clears and refills it in place.
        return AlarmStore.getInstance().getAllAlarms();
    }

    @Override
    public void addAlarm(AlarmModel newAlarm) {
        AlarmStore.getInstance().addAlarm(newAlarm);
        save();
    }

    @Override
    public void removeAlarm(int index) {
        AlarmStore.getInstance().removeAlarm(index);
        save();
    }

    @Override
    public HashMap<String, String> getDynamics() {
        // A new map from slot to dynamic key, so callers may change it freely.
        HashMap<String, String> slots = new HashMap<String, String>();
        for (Map.Entry<String, DynamicInfo> e : mDynamics.getAllDynamics().entrySet()) {
            slots.put(e.getKey(), e.getValue().getDynamickey());
        }
        return slots;
    }

    @Override
    public HashMap<String, DynamicInfo> getAllDynamics() {
        return mDynamics.getAllDynamics();
    }

    @Override
    public void addDynamic(String slot, String sceneKey) {
        mDynamics.addDynamic(slot, sceneKey);
        save();
    }

    @Override
    public void addDynamic(String slot, String sceneKey, int second) {
        mDynamics.addDynamic(slot, sceneKey, second);
        save();
    }

    @Override
    public void modifyDynamic(String slot, String sceneKey, int second) {
        mDynamics.modifyDynamic(slot, sceneKey, second);
        save();
    }

    @Override
    public void removeDynamic(String slot) {
        mDynamics.removeDynamic(slot);
        save();
    }

    @Override
    public String saveDynamicToJson(String slot) {
        return mDynamics.savedynamic_toJson(slot);
    }

    @Override
    public void restoreDynamicFromJson(String json) {
        mDynamics.restoredynamic_fromJson(json);
        save();
    }

    // ---------------------------------------------------------------- persistence

    private void save() {
        // The whole model is rewritten on every save. Devices whose toJson returns null are left
        // out.
        JSONArray devices = new JSONArray();
        JSONArray alarms = new JSONArray();
        JSONArray dynamics = new JSONArray();
        for (Device d : mStore.getAllDevices()) {
            JSONObject json = d.toJson();
            if (json != null) {
                devices.put(json);
            }
        }
        for (AlarmModel alarm : getAllAlarm()) {
            alarms.put(alarm.savealarm_toJson());
        }
        for (String slot : mDynamics.getAllDynamics().keySet()) {
            dynamics.put(mDynamics.savedynamic_toJson(slot));
        }
        // apply() writes in the background, so save() returns without waiting for the disk.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_DEVICES, devices.toString())
                .putString(AlarmModel.ALARMLIST, alarms.toString())
                .putString(KEY_DYNAMICS, dynamics.toString())
                .putString(KEY_NET_NAME, mNetName)
                .putString(KEY_NET_PASS, mNetPass)
                .putBoolean(KEY_AUTH, mAuth)
                .putBoolean(KEY_REMEMBER, mRemember)
                .putBoolean(KEY_ADV_SCAN, mAdvScan)
                .apply();
    }

    private void restoreModel() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Without saved data, the name and pass phrase are null and every flag is false.
        mNetName = prefs.getString(KEY_NET_NAME, null);
        mNetPass = prefs.getString(KEY_NET_PASS, null);
        mAuth = prefs.getBoolean(KEY_AUTH, false);
        mRemember = prefs.getBoolean(KEY_REMEMBER, false);
        mAdvScan = prefs.getBoolean(KEY_ADV_SCAN, false);
        // AlarmStore outlives the activity; it is refilled, not added to.
        ArrayList<AlarmModel> alarmList = getAllAlarm();
        // Cleared before reading, so a second activity does not double the alarms.
        alarmList.clear();
        try {
            // A missing key reads as "[]", an empty list.
            JSONArray devices = new JSONArray(prefs.getString(KEY_DEVICES, "[]"));
            for (int i = 0; i < devices.length(); i++) {
                Device d = Device.fromJson(devices.getJSONObject(i).toString());
                // Entries that Device.fromJson cannot rebuild (null) are skipped; the rest get
                // default states.
                if (d != null) {
                    giveStates(d);
                    mStore.addDevice(d);
                }
            }
            JSONArray alarms = new JSONArray(prefs.getString(AlarmModel.ALARMLIST, "[]"));
            for (int i = 0; i < alarms.length(); i++) {
                alarmList.add(AlarmModel.restorealarm_fromJson(alarms.getString(i)));
            }
            JSONArray dynamics = new JSONArray(prefs.getString(KEY_DYNAMICS, "[]"));
            for (int i = 0; i < dynamics.length(); i++) {
                mDynamics.restoredynamic_fromJson(dynamics.getString(i));
            }
        } catch (JSONException e) {
            Log.w(TAG, "Saved data unreadable", e);
        }
        // Group 0 (all lights) and the system device always exist after restore.
        // copySystemSceneToDevice and setupDeviceWithRememberMode rely on them.
        if (mStore.getDevice(0) == null) {
            mStore.addGroupDevice(new GroupDevice(0, LanguageConversion.BASE_STRING_ALL));
        }
        if (mStore.getDevice(Device.DEVICE_ID_SYSTEM) == null) {
            mStore.addGroupDevice(new GroupDevice(Device.DEVICE_ID_SYSTEM, "System"));
        }
    }
}
