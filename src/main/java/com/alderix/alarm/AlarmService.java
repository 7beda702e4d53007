/*
 * Responds to a started alarm intent. It takes the intent's "id" extra, finds that alarm through
 * the AlarmController, turns its sceneKey into one queued device-and-scene entry, and hands the
 * queue to the DeviceController's setupSceneQueue. Both controllers are the static context cast to
 * each interface, so sendAlarmContext must supply an object implementing both before the service
 * starts. Nothing is queued unless a running task belongs to the app package and a bridge device
 * exists.
 */
package com.alderix.alarm;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alderix.device.DeviceController;
import com.alderix.pagerView.GridFragmentMain;
import com.alderix.scene.BasicSceneModule;
import com.alderix.scene.SceneState;
import com.calterex.mesh.PowerModelApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Alarm Service that executes an action when an alarm fires
 */

public class AlarmService extends Service {
    private static String TAG = AlarmService.class.getSimpleName();
    /**
     * Static, so a context set through any instance's sendAlarmContext is what every later
     * onStartCommand casts.
     */
    private static Context mContext;

    private AlarmModel mCurrentAlarm;

    /**
     * Cleared before each add, so it holds exactly one entry whenever the same Queue object
     * reaches setupSceneQueue.
     */
    Queue<GridFragmentMain.DeviceWithSceneState> mSceneQueue =
            new LinkedList<GridFragmentMain.DeviceWithSceneState>();;

    public void sendAlarmContext(Context context) {
        this.mContext = context;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A context that does not implement both interfaces makes these casts throw
        // ClassCastException.
        DeviceController mController = (DeviceController) mContext;
        AlarmController mAlarmController = (AlarmController) mContext;

        mCurrentAlarm = null;
        boolean alarmFound = false;
        ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(getBaseContext().ACTIVITY_SERVICE);
        List tasks = activityManager.getRunningTasks(100);
        final String MY_PKG_NAME = "com.alderix.smartbulb";

        Log.d(TAG, "AlarmServiceforOutside");
        for (Iterator iter = tasks.iterator(); iter.hasNext();) {
            ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) iter.next();
            // Only the first task from the app package is handled, because the break below ends
            // the scan whether or not an alarm fired.
            if (info.topActivity.getPackageName().equals(MY_PKG_NAME) ||
                    info.baseActivity.getPackageName().equals(MY_PKG_NAME)) {
                alarmFound = true;
                // An intent without the extra gives 0, which matches only an alarm whose id is 0.
                int id = intent.getIntExtra("id", 0);
                //Check if the alarm should fire
                if (mController.getBridgeDevice() == null) {
                    // Without a bridge device, no alarm is looked up and no scene is queued.
                    return super.onStartCommand(intent, flags, startId);
                } else {

                    ArrayList<AlarmModel> alarms = mAlarmController.getAllAlarm();
                    // The first alarm with a matching id wins; if none matches, mCurrentAlarm
                    // stays null and the scene checks below are skipped.
                    for (AlarmModel item : alarms) {
                        if (item.id == id) {
                            //Some alarm hit
                            alarmFound = true;
                            mCurrentAlarm = item;
                            break;
                        }
                    }
                    // once alarm hit
                    // An alarm without a scene (null, or empty once restored) does nothing.
                    if (alarmFound && mCurrentAlarm != null && !TextUtils.isEmpty(mCurrentAlarm.sceneKey)) {
                        // Each matched branch's break leaves the task loop, not the alarm loop,
                        // ending the scan right after the queue is handed over.
                        if (mCurrentAlarm.sceneKey.equals("sceneId101")) {
                            mSceneQueue.clear();
                            mSceneQueue.add(new GridFragmentMain.DeviceWithSceneState(
                                    mController.getDevice(mCurrentAlarm.mDeviceID), BasicSceneModule.POWEROFF_SCENEKEY, true));
                            // Besides queueing the scene, this records PowerState.OFF on the
                            // system device's "sceneId101" membership entry; a missing entry makes
                            // setPowerState throw NullPointerException.
                            SceneState scene = mController.getSystemDevice().getSceneMembership().get("sceneId101");
                            scene.setPowerState(PowerModelApi.PowerState.OFF);
                            mController.setupSceneQueue(mSceneQueue);
                            break;
                        } else if (mCurrentAlarm.sceneKey.equals("sceneId102")) {
                            mSceneQueue.clear();
                            mSceneQueue.add(new GridFragmentMain.DeviceWithSceneState(
                                    mController.getDevice(mCurrentAlarm.mDeviceID), BasicSceneModule.POWERON_SCENEKEY, true));
                            // Records PowerState.ON on that same "sceneId101" membership entry
                            // before handing over the queue.
                            mController.getSystemDevice().getSceneMembership().get("sceneId101").setPowerState(PowerModelApi.PowerState.ON);
                            mController.setupSceneQueue(mSceneQueue);
                            break;
                        } else if (mCurrentAlarm.sceneKey.equals("sceneId100")) {
                            mSceneQueue.clear();
                            mSceneQueue.add(new GridFragmentMain.DeviceWithSceneState(
                                    mController.getDevice(mCurrentAlarm.mDeviceID), BasicSceneModule.DYNAMIC_SCENEKEY, true));
                            mController.setupSceneQueue(mSceneQueue);
                            break;
                        } else {
                            mSceneQueue.clear();
                            // Strips the "sceneId" prefix and parses the rest, so "sceneId7" gives
                            // 7; a remainder that is not an integer makes parseInt throw
                            // NumberFormatException.
                            String sceneId = mCurrentAlarm.sceneKey.substring("sceneId"
                                    .length(), mCurrentAlarm.sceneKey.length());
                            mSceneQueue.add(new GridFragmentMain.DeviceWithSceneState(
                                    mController.getDevice(mCurrentAlarm.mDeviceID), Integer.
                                    parseInt(sceneId)));
                            mController.setupSceneQueue(mSceneQueue);
                        }
                    }
                }
                break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
