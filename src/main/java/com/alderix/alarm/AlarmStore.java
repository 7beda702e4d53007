package com.alderix.alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Is an AlarmList Datastore
 */

public class AlarmStore {
    /**
     * A single shared list with no synchronization; callers mutating it from several threads must
     * coordinate.
     */
    private ArrayList<AlarmModel> mAlarmlist = new ArrayList<AlarmModel>();
    private static Object instanceLock = new Object();
    private static AlarmStore instance = null;

    private AlarmStore() {}

    public static AlarmStore getInstance() {
        // The lock makes creation happen once, so every caller gets the same store.
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new AlarmStore();
            }
        }
        return instance;
    }

    /**
     * Returns a list of all the alarms in the store
     * @return
     *          List of all the alarm objects in the datastore
     *
     */

    public ArrayList<AlarmModel> getAllAlarms(){
        if(mAlarmlist == null){
            mAlarmlist = new ArrayList<AlarmModel>();
        }
        // Returns the live list, not a copy; changes by the caller change the store.
        return mAlarmlist;
    }
    /**
     * Returns an alarm in the store at the passed in location
     * @param position
     *              the index into the array of alarm objects in the data store
     * @return
     *              The alarm object at the passed in index
     */
    public AlarmModel getAlarm(int position) {
        return mAlarmlist.get(position);
    }
    /**
     * Adds the passed in alarm to the alarm store
      * @param newAlarm
     *            An alarm object to add to the store
     */
    public void addAlarm(AlarmModel newAlarm) {
        mAlarmlist.add(newAlarm);
    }
    /** Removes the alarm in the store at the location passed in
     *
     * @param index
     *            the index into the array of alarm objects in the data store
     */
    public void removeAlarm(int index) {
        mAlarmlist.remove(index);
    }



    /**
     * Sorts the given list in place by hour, then minute, then name. E.g. 7:05 comes before 7:30,
     * which comes before 8:00. Two alarms at the same time throw NullPointerException if the left
     * one has a null name.
     */
    public  void sortByTimeAlarm(List<AlarmModel> alarmlist) {
        Collections.sort(alarmlist, new Comparator<AlarmModel>() {
            @Override
            public int compare(AlarmModel lhs, AlarmModel rhs) {

                int hour = lhs.timeHour;
                int hour1 = rhs.timeHour;
                int minutes = lhs.timeMinute;
                int minutes1 = rhs.timeMinute;
                if(hour==hour1){
                    return minutes>minutes1 ? 1 : (minutes<minutes1 ? -1 : lhs.name.compareTo(rhs.name));
                }
                // Equal hours are handled above, so only greater or less remain here.
                return hour>hour1 ? 1 : -1;
            }
        });
    }
}
