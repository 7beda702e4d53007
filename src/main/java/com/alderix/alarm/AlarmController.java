/*
 * Declares lookup by position, listing, adding, and removal by index of AlarmModel alarms.
 */
package com.alderix.alarm;

import java.util.ArrayList;

public interface AlarmController {
    AlarmModel getAlarm(int position);

    ArrayList<AlarmModel> getAllAlarm();

    void addAlarm(AlarmModel newAlarm);

    void removeAlarm(int index);
}
