package com.alderix.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Schedules the alarms of the list on the system AlarmManager: one AlarmService PendingIntent per
 * enabled alarm and chosen weekday. Every caller passes the hosting activity, which is the
 * AlarmController.
 */
public class AlarmManagerHelper {

    private static final long WEEK = 7 * AlarmManager.INTERVAL_DAY;

    /**
     * Numbers the alarms by list position, then schedules each enabled alarm on each chosen day,
     * weekly or once.
     */
    public static void setAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ArrayList<AlarmModel> alarms = ((AlarmController) context).getAllAlarm();
        for (int i = 0; i < alarms.size(); i++) {
            AlarmModel alarm = alarms.get(i);
            // The screens treat the id as the list position, and AlarmService finds the alarm by it.
            alarm.id = i;
            if (!alarm.isEnabled) {
                continue;
            }
            for (int day = AlarmModel.SUNDAY; day <= AlarmModel.SATURDAY; day++) {
                if (!alarm.getRepeatingDay(day)) {
                    continue;
                }
                PendingIntent pendingIntent = createPendingIntent(context, alarm, day);
                long time = nextTime(alarm, day);
                if (alarm.repeatWeekly) {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, WEEK, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                }
            }
        }
    }

    /**
     * Cancels what setAlarms scheduled for the current list; call it before the list changes.
     */
    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (AlarmModel alarm : ((AlarmController) context).getAllAlarm()) {
            for (int day = AlarmModel.SUNDAY; day <= AlarmModel.SATURDAY; day++) {
                alarmManager.cancel(createPendingIntent(context, alarm, day));
            }
        }
    }

    /**
     * The request code id * 7 + day keeps one PendingIntent per alarm and weekday.
     */
    private static PendingIntent createPendingIntent(Context context, AlarmModel alarm, int day) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("id", alarm.id);
        return PendingIntent.getService(context, alarm.id * 7 + day, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The next moment, after now, that falls on the weekday (0 = Sunday) at the alarm's time.
     */
    private static long nextTime(AlarmModel alarm, int day) {
        Calendar now = Calendar.getInstance();
        Calendar calendar = (Calendar) now.clone();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.timeHour);
        calendar.set(Calendar.MINUTE, alarm.timeMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, so day + 1 is the alarm's weekday.
        calendar.add(Calendar.DAY_OF_MONTH, (day + 1 - now.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        if (!calendar.after(now)) {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
        }
        return calendar.getTimeInMillis();
    }
}
