/*
 * Holds one shared queue of device ids to query and passes each device-info reply to the target
 * set last: a DiscoveryListener such as the discovery dialog, or the MainActivity.
 * setDiscoveryMain chooses the target and must run before a getDeviceInfo call that uses this
 * object as its callback. A static flag marks that the MainActivity target was set. When a reply
 * then reaches a listener, the queue is first reset from the copy saved by backupQueryDevice. For
 * the MainActivity target, a reply adds the device to the store and to every scene of the system
 * device.
 */
package com.alderix.dialogDiscoveryFromSetting;

import android.content.Context;
import android.util.Log;

import com.alderix.device.DeviceController;
import com.alderix.listener.DiscoveryListener;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.ui.MainLight.MainActivity;

import java.util.LinkedList;
import java.util.Queue;

public class DiscoverySingleton implements DiscoveryListener {

    private static DiscoverySingleton instance = null;

    private static Object instanceLock = new Object();

    private DeviceController mController;

    /**
     * Shared by every caller: the dialog fills it and polls from it.
     */
    private Queue<Integer> mQueueList = new LinkedList<Integer>();

    private Queue<Integer> mBackupQueueList = new LinkedList<Integer>();

    private DiscoveryListener mDiscoveryClass;

    private MainActivity mMainClass;

    /**
     * Static, so it outlives the target switches. Only setDiscoveryMain with a MainActivity sets
     * it, and every reply clears it.
     */
    private static boolean queryMainStartFlag = false;

    private DiscoverySingleton() { }

    public static DiscoverySingleton getInstance() {
        // Lazy creation under a lock, so concurrent first calls still share one instance.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DiscoverySingleton();
            }
        }
        return instance;
    }

    public void setDiscoveryMain(Context context, DiscoveryListener discover) {
        if (mQueueList == null) {
            mQueueList = new LinkedList<Integer>();
        }
        mController = (DeviceController) context;
        mDiscoveryClass = discover;
        // Only one target is kept at a time; setting one clears the other.
        mMainClass = null;
    }

    public void setDiscoveryMain(Context context, MainActivity main) {
        if (mQueueList == null) {
            mQueueList = new LinkedList<Integer>();
        }
        mController = (DeviceController) context;
        queryMainStartFlag = true;
        mDiscoveryClass = null;
        mMainClass = main;
    }

    public Queue<Integer> getQuery() {
        return mQueueList;
    }

    public boolean detectMainClassChange() {
        // True when the MainActivity target was set but a listener has replaced it since.
        if (mMainClass == null && queryMainStartFlag == true) {
            return true;
        } else {
            return false;
        }
    }

    public void backupQueryDevice() {
        if (mBackupQueueList == null) {
            mBackupQueueList = new LinkedList<Integer>();
        }
        mBackupQueueList.clear();
        for (int item : mQueueList) {
            mBackupQueueList.add(item);
            Log.d("backupQueryDevice:", String.valueOf(item));
        }
    }

    private void restorebackupQueryDevice() {
        if (mQueueList == null) {
            mQueueList = new LinkedList<Integer>();
        }
        mQueueList.clear();
        for (int item : mBackupQueueList) {
            mQueueList.add(item);
            Log.d("restorebackupQueryDevice:", String.valueOf(item));
        }
    }

    @Override
    public void queryDeviceInfo(int deviceId, int uuidHash, long modellow,
                                boolean showToast) {
        if (mDiscoveryClass != null && !queryMainStartFlag) {
            queryMainStartFlag = false;
            mDiscoveryClass.queryDeviceInfo(deviceId, uuidHash, modellow, showToast);
        } else if (mDiscoveryClass != null && queryMainStartFlag) {
            queryMainStartFlag = false;
            // The queue is reset to the whole batch saved by backupQueryDevice.
            restorebackupQueryDevice();
            mDiscoveryClass.queryDeviceInfo(deviceId, uuidHash, modellow, showToast);
        } else if (mMainClass != null) {
            // Replies with this id are not stored, but the store is still requeried.
            if (deviceId != 32768) { //0x8000
                mController.recoveryDeviceFromQuery(deviceId, uuidHash,
                        modellow, true);
                setupSceneToNewDevice(deviceId);
            }
            queryMainStartFlag = false;
            mController.requeryDeviceFromDeviceStore();
        }
    }

    @Override
    public void createNewDevice(int deviceId, int uuidHash, long modellow,
            boolean showToast) {

    }

    private void setupSceneToNewDevice(int deviceId) {
        for (String key : mController.getSystemDevice().getSceneMembership()
                .keySet()) {
            // Each scene key is expected as "sceneId" followed by digits: "sceneId3" gives scene
            // 3. Any other key makes parseInt throw.
            mController
                    .addDeviceWithSceneToQueue(new GridFragmentMain.DeviceWithSceneState(
                            mController.getDevice(deviceId),
                            Integer.parseInt(key.substring("sceneId".length(), key.length())), false), true);
        }
    }
}
