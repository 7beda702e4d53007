package com.alderix.alarm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Is a data model for an Alarm
 */

public class AlarmModel {
    public static final String ALARMLIST = "alarm_list";
    public int id = -1;
    public int mDeviceID = 0;
    public int timeHour, timeMinute;
    public boolean repeatWeekly = true;
    /**
     * Indexed by the SUNDAY..SATURDAY constants, so a day outside 0..6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean repeatingDays[] = new boolean[7];
    public String sceneKey;
    public String name;
    public boolean isEnabled;
    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;


    public AlarmModel() {
        //The alarm is set for all days of the week by default.
        repeatingDays[SUNDAY] = true;
        repeatingDays[MONDAY] = true;
        repeatingDays[TUESDAY] = true;
        repeatingDays[WEDNESDAY] = true;
        repeatingDays[THURSDAY] = true;
        repeatingDays[FRIDAY] = true;
        repeatingDays[SATURDAY] = true;

    }

    /**
     * Set whether or not the Alarm repeats on the given day of the week
     * @param day
     *          One of the constant integers, SUNDAY, MONDAY,etc.
     * @param repeatThisDay
     *          boolean, if true the alarm will repeat on that day of the week
     */
    public void setRepeatingDay(int day, boolean repeatThisDay) {
        this.repeatingDays[day] = repeatThisDay;
    }

    /**
     * Check whether or not the Alarm repeats on the given day of the week
     * @param day
     *          One of the constan integers, SUNDAY,MONDAY,..
     * @return
     *          true if the alarm repeats on that day of the week
     */
    public boolean getRepeatingDay(int day) {
        return this.repeatingDays[day];
    }

    public void setAlarmScene(String newScene) {
        this.sceneKey = newScene;
    }

    public void updateAlarm(AlarmModel newAlarm) {
        this.id = newAlarm.id;
        this.mDeviceID = newAlarm.mDeviceID;
        this.timeHour = newAlarm.timeHour;
        this.timeMinute = newAlarm.timeMinute;
        this.repeatingDays = newAlarm.repeatingDays.clone();
        this.repeatWeekly = newAlarm.repeatWeekly;
        this.sceneKey = newAlarm.sceneKey;
        this.name = newAlarm.name;
        this.isEnabled = newAlarm.isEnabled;
    }


    /**
     * Output has the shape {"alarm":[{...}]}, a one-element array, which restorealarm_fromJson
     * reads back; days are written Sunday first to match the indexes.
     */
    public String savealarm_toJson () {
        JSONObject data = new JSONObject();
        JSONArray arrayObj_a = new JSONArray();
        JSONObject alarmJson = new JSONObject();
        JSONArray days = new JSONArray();

        try {
            days.put(repeatingDays[SUNDAY]);
            days.put(repeatingDays[MONDAY]);
            days.put(repeatingDays[TUESDAY]);
            days.put(repeatingDays[WEDNESDAY]);
            days.put(repeatingDays[THURSDAY]);
            days.put(repeatingDays[FRIDAY]);
            days.put(repeatingDays[SATURDAY]);

            alarmJson.put("_id", id);
            alarmJson.put("device id", mDeviceID);
            // A null name or scene drops that key from the object, so the reader falls back to its
            // optString defaults.
            alarmJson.put("name", name);
            alarmJson.put("hour", timeHour);
            alarmJson.put("minute", timeMinute);
            alarmJson.put("days", days);
            alarmJson.put("weekly", repeatWeekly);
            alarmJson.put("scene", sceneKey);
            alarmJson.put("enabled", isEnabled);

            arrayObj_a.put(alarmJson);

        }catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("alarm", arrayObj_a);
        }catch (JSONException e) {

        }
        return data.toString();
    }

    /**
     * On malformed input the alarm keeps whatever fields were set before the failure, on top of
     * the constructor defaults (id -1, all days true).
     */
    public static AlarmModel restorealarm_fromJson(String dataval) {
        AlarmModel alarm_item = new AlarmModel();
        try {
            JSONObject jObjectData = new JSONObject(dataval);
            JSONArray jArrayAlarm = jObjectData.getJSONArray("alarm");
            //JSON Array will contain only 1 element
            for (int i=0; i < jArrayAlarm.length(); i++) {
                JSONObject json_data = jArrayAlarm.optJSONObject(i);
                alarm_item.id = json_data.getInt("_id");
                // Device id and name are optional and default to 0 and ""; _id, hour, minute,
                // weekly, enabled and days are required and throw if absent.
                alarm_item.mDeviceID = json_data.optInt("device id", 0);
                alarm_item.name = json_data.optString("name", "");
                alarm_item.sceneKey = json_data.optString("scene");
                alarm_item.timeHour = json_data.getInt("hour");
                alarm_item.timeMinute = json_data.getInt("minute");
                alarm_item.repeatWeekly = json_data.getBoolean("weekly");
                alarm_item.isEnabled = json_data.getBoolean("enabled");
                JSONArray days = json_data.getJSONArray("days");

                // A days array longer than 7 throws ArrayIndexOutOfBoundsException, which is not
                // caught here; a shorter one leaves the remaining days true.
                for (int j = 0; j < days.length(); j++) {
                   alarm_item.repeatingDays[j] = days.getBoolean(j);
                }
            }
            return alarm_item;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return alarm_item;
    }
}
