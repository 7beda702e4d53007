/*
 * Covers the scene tab, scene editing on the colour wheel, the dynamic scene editor and the alarm
 * tab, against StandInBulb devices and Robolectric's shadow AlarmManager. Tests run scenes by
 * tapping grid cells, add, remove and rename scenes through dialogs, drag each light's wheel
 * pointer, drag scenes into dynamic slots, and create, edit, disable and remove alarms. Each test
 * then checks the app's per-device SceneState records, the bulbs' scene, slot and power fields,
 * and the alarms the shadow holds, with restarts proving that changes were saved. fire() is the
 * path from a scheduled alarm to AlarmService: it marks the app's task as running, fires the
 * alarm, starts the service by hand and then gives the host time to send the scene.
 */
package com.alderix.smartbulb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.alderix.alarm.AlarmModel;
import com.alderix.alarm.AlarmService;
import com.alderix.device.Device;
import com.alderix.jsonutils.FragmentConstant;
import com.alderix.scene.SceneState;
import com.alderix.ui.MainLight.AlarmDetailsFragment;
import com.alderix.ui.MainLight.AlarmRemoveFragment;
import com.alderix.ui.MainLight.ColorFragment;
import com.alderix.ui.MainLight.DynamicFragment;
import com.alderix.ui.MainLight.TabFragmentAlarmContainer;
import com.alderix.ui.MainLight.TabFragmentScene;
import com.alderix.ui.MainLight.TabFragmentSceneEdit;
import com.calterex.mesh.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Scenes, scene editing, the dynamic scene and the alarms. */
@RunWith(RobolectricTestRunner.class)
public class SceneAndAlarmTest {

    @Test
    public void tappingScenesRunsThemOnAllLightsAndThePowerCellToggles() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0), b = app.mesh.bulbs.get(1);
        app.associated(a, b);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        View tab = app.shown(TabFragmentScene.class).getView();

        // Fantasy is the bulbs' scene 2, so each bulb must show exactly the mode and RGB it holds
        // in that slot.
        app.tapCell(tab, "Fantasy");
        assertShows(a, a.scenes.get(2));
        assertShows(b, b.scenes.get(2));

        // The Power Off cell turns both bulbs off, after which the toggle cell reads Power On with
        // the scene_power image; tapping it reverses both the bulbs and the cell.
        app.tapCell(tab, "Power Off");
        assertFalse(a.power || b.power);
        assertEquals(R.drawable.scene_power, image(tab, "Power On", R.id.sceneType));
        app.tapCell(tab, "Power On");
        assertTrue(a.power && b.power);
        assertEquals(R.drawable.scene_power_off, image(tab, "Power Off", R.id.sceneType));

        // The Dynamic cell starts the dynamic run on each bulb.
        app.tapCell(tab, "Dynamic");
        assertTrue(a.dynamicRunning && b.dynamicRunning);
    }

    @Test
    public void scenesAreAddedRemovedAndRenamedOnEveryDeviceAndSaved() {
        App app = new App(2);
        app.associated(app.mesh.bulbs.get(0), app.mesh.bulbs.get(1));
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        View tab = app.shown(TabFragmentScene.class).getView();

        // The add dialog's OK button starts out disabled while the name is empty.
        app.menu(R.id.action_add_scene);
        AlertDialog name = (AlertDialog) app.dialog();
        assertFalse(name.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Movie and Dinner take sceneId6 and sceneId7, the first ids after system scenes 0 to 5,
        // and sceneOnAll finds Dinner under sceneId7 on every light and group.
        addScene(app, "Movie");
        addScene(app, "Dinner");
        assertTrue(App.cells(tab).containsAll(Arrays.asList("Movie", "Dinner")));
        assertEquals("Dinner", sceneOnAll(app, "sceneId7"));

        app.menu(R.id.action_remove_scene);
        View remove = app.shown(TabFragmentSceneEdit.class).getView();
        // Select all marks every cell with scene_select; after unselect all, only Movie and Focus
        // are ticked, and the untouched Relax shows scene_reselect.
        app.click(remove.findViewById(R.id.scene_select_All));
        assertEquals(R.drawable.scene_select, image(remove, "Relax", R.id.grid_item_image_Mask));
        app.click(remove.findViewById(R.id.scene_unselect_All));
        app.tapCell(remove, "Movie");
        app.tapCell(remove, "Focus");
        assertEquals(R.drawable.scene_reselect, image(remove, "Relax", R.id.grid_item_image_Mask));
        // Confirming removes both scenes, and sceneId6, Movie's id, is then missing on at least
        // one device, which makes sceneOnAll give null.
        app.menu(R.id.action_remove_scene);
        app.click(((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(App.cells(tab).contains("Movie") || App.cells(tab).contains("Focus"));
        assertNull(sceneOnAll(app, "sceneId6"));

        // In edit mode a tap opens the scene's wheel; item 0 of its edit menu is rename, prefilled
        // with the current name.
        app.menu(R.id.action_edit_scene);
        app.tapCell(tab, "Relax");
        app.menu(R.id.action_edit_Device);
        shadowOf((AlertDialog) app.dialog()).clickOnItem(0);
        AlertDialog rename = (AlertDialog) app.dialog();
        EditText input = App.views(rename.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Relax", input.getText().toString());
        input.setText("Calm");
        app.click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Calm", app.activity.getActionBar().getTitle());
        // Relax is sceneId0, and the new name reaches every device's record as well as the action
        // bar.
        assertEquals("Calm", sceneOnAll(app, "sceneId0"));
        app.menu(android.R.id.home);
        assertTrue(App.cells(tab).contains("Calm"));

        // After the restart the scene grid must hold the surviving names and none of the removed
        // or old ones.
        app.restart();
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        List<String> saved = App.cells(app.shown(TabFragmentScene.class).getView());
        assertTrue(saved.containsAll(Arrays.asList("Calm", "Dinner")));
        assertFalse(saved.contains("Movie") || saved.contains("Focus") || saved.contains("Relax"));
    }

    @Test
    public void sceneRemovalScreenDrawsASceneGoneMeanwhileAndSurvivesARecreation() {
        App app = new App(0);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        app.menu(R.id.action_remove_scene);
        View remove = app.shown(TabFragmentSceneEdit.class).getView();
        app.activity.removeScene(Device.DEVICE_ID_SYSTEM, "sceneId2");   // Fantasy goes while the screen lists it
        // The removal screen, still open, draws the removed scene's cell with an empty label
        // rather than the old name.
        List<String> cells = App.cells(remove);
        assertTrue(cells.contains("Relax") && cells.contains("") && !cells.contains("Fantasy"));

        app.controller.recreate();                      // as after a process restore, the pages included
        app.activity = app.controller.get();
        app.shown(TabFragmentScene.class);              // the tab comes back; the remove screen is dropped
    }

    @Test
    public void editingASceneStoresItPerDeviceAndWritesItIntoTheBulbs() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0), b = app.mesh.bulbs.get(1);
        app.associated(a, b);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        View tab = app.shown(TabFragmentScene.class).getView();
        app.menu(R.id.action_edit_scene);
        assertEquals(1, shadowOf(app.activity).getOptionsMenu().size());   // the edit-mode OK only
        // Bulb b's scene 2 is kept in order to show that moving Light 1's pointer leaves the other
        // bulb alone.
        StandInBulb.Scene before = b.scenes.get(2);

        app.tapCell(tab, "Fantasy");
        ColorFragment wheel = app.shown(ColorFragment.class);
        View picker = wheel.getView().findViewById(R.id.colorPicker);
        assertEquals(3, pointers(picker));    // Light 1, Light 2, All lights
        // The drag starts at Light 1's pointer, located from the hue the app stores for it at half
        // the ring radius, and ends at 90° on the rim, which is the top in at()'s angles.
        drag(picker, at(picker, hue(scene(app, a, "sceneId2")), 0.5f), at(picker, 90, 1));   // Light 1's pointer to the top
        byte[] rgbl = scene(app, a, "sceneId2").getSceneRGBL();
        // The stored hue must be within 2° of 90, and bulb a's scene 2 must carry the RGB the app
        // stored, with the bytes read as unsigned.
        assertEquals(90, hue(scene(app, a, "sceneId2")), 2);
        StandInBulb.Scene colour = a.scenes.get(2);
        assertFalse(colour.temperature);
        assertArrayEquals(new int[] {rgbl[0] & 0xFF, rgbl[1] & 0xFF, rgbl[2] & 0xFF},
                new int[] {colour.red, colour.green, colour.blue});
        assertEquals(before, b.scenes.get(2));

        // In temperature mode the angle sets the kelvin. The expected values fit 2700 + 3800 ×
        // angle / 360: 180° gives 4600, 270° gives 5550, and 20° gives 2911.1, hence the tolerance
        // of 5.
        app.click(wheel.getView().findViewById(R.id.select_temperature));
        drag(picker, at(picker, 90, 1), at(picker, 180, 1));       // to 4600 K
        assertEquals(4600, scene(app, a, "sceneId2").getSceneKelvin());
        assertTrue(a.scenes.get(2).temperature);
        assertEquals(4600, a.scenes.get(2).kelvin);
        // Light 2's pointer is found from its own stored hue, in the same way as Light 1's above.
        drag(picker, at(picker, hue(scene(app, b, "sceneId2")), 0.5f), at(picker, 270, 1));   // Light 2's pointer to 5550 K
        assertEquals(5550, b.scenes.get(2).kelvin);
        drag(picker, at(picker, 180, 1), at(picker, 20, 1));       // Light 1's, to near the start of the scale
        assertEquals(2911, scene(app, a, "sceneId2").getSceneKelvin(), 5);
        drag(picker, at(picker, 20, 1), at(picker, 180, 1));       // and back to 4600 K
        // Snapshots of what the app stored and what the bulbs hold, compared again after the round
        // trip through the members screen.
        List<String> stored = Arrays.asList(stored(scene(app, a, "sceneId2")), stored(scene(app, b, "sceneId2")));
        List<StandInBulb.Scene> written = Arrays.asList(a.scenes.get(2), b.scenes.get(2));

        app.menu(R.id.action_edit_Device);
        // Item 1 of the edit menu opens the members screen, which lists All lights first and then
        // both lights.
        shadowOf((AlertDialog) app.dialog()).clickOnItem(1);
        StandInHost.settle();
        View members = app.shown(TabFragmentSceneEdit.class).getView();
        assertEquals(Arrays.asList("All lights", "Light 1", "Light 2"), App.cells(members));
        // Tapping All lights unticks it, shown by control_bulb_reselect, so the wheel it returns
        // to draws two pointers instead of three.
        app.tapCell(members, "All lights");
        assertEquals(R.drawable.control_bulb_reselect, image(members, "All lights", R.id.grid_item_image_Mask));
        app.menu(R.id.action_edit_scene);
        assertEquals(2, pointers(app.shown(ColorFragment.class).getView().findViewById(R.id.colorPicker)));
        StandInHost.pass(300);    // coming back only refreshes the wheel: nothing stored or written
        assertEquals(stored, Arrays.asList(stored(scene(app, a, "sceneId2")), stored(scene(app, b, "sceneId2"))));
        assertEquals(written, Arrays.asList(a.scenes.get(2), b.scenes.get(2)));

        app.restart();
        assertEquals(4600, scene(app, a, "sceneId2").getSceneKelvin());
        assertEquals(5550, scene(app, b, "sceneId2").getSceneKelvin());
        for (Device group : app.activity.getGroups()) {      // All lights; the system device stays out
            assertTrue(group.getDeviceId() == Device.DEVICE_ID_SYSTEM
                    || !group.getSceneMembership().get("sceneId2").getSelected());
        }
    }

    @Test
    public void dynamicEditorSavesTheSlotsAndSendsEachSlotOnce() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0), b = app.mesh.bulbs.get(1);
        app.associated(a, b);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        app.menu(R.id.action_edit_scene);
        app.tapCell(app.shown(TabFragmentScene.class).getView(), "Dynamic");
        View editor = app.shown(DynamicFragment.class).getView();
        ImageView slot1 = (ImageView) editor.findViewById(R.id.dynamicScene1);
        ImageView slot2 = (ImageView) editor.findViewById(R.id.dynamicScene2);

        // Ocean goes into slot 1 and Focus into slot 2, and slot 1 must then show the Ocean image.
        dragCell(editor, "Ocean", slot1);
        dragCell(editor, "Focus", slot2);
        assertEquals(R.drawable.scene_ocean, shadowOf(slot1.getDrawable()).getCreatedFromResId());
        touch(slot2, MotionEvent.ACTION_DOWN, 1, 1);     // pick slot 2 up and put it back
        drop(slot2);
        // The seconds bar is visible once a slot is picked, and a value of 45 shows as 00:45.
        SeekBar seconds = (SeekBar) editor.findViewById(R.id.secondSeekbar);
        assertEquals(View.VISIBLE, seconds.getVisibility());
        seconds.setProgress(45);
        assertEquals("00:45", App.text(editor.findViewById(R.id.secondtextView)).trim());
        // Writes are counted from this point, so only the save is measured.
        int writes = a.dynamicSlotWrites;
        app.menu(R.id.action_save_scene);
        StandInHost.pass(500);

        // Slot 1 holds Ocean's sceneId4 with the 10 seconds it was given without a bar change;
        // slot 2 holds Focus with 45.
        assertEquals("sceneId4", app.activity.getAllDynamics().get("DynamicFragment1").getDynamickey());
        assertEquals(10, app.activity.getAllDynamics().get("DynamicFragment1").getDynamicSecond());
        assertEquals(45, app.activity.getAllDynamics().get("DynamicFragment2").getDynamicSecond());
        for (StandInBulb bulb : Arrays.asList(a, b)) {
            // Each bulb slot holds a scene number and seconds, and the unused fifth slot is
            // written as 0, 0.
            assertArrayEquals(new int[] {4, 10}, bulb.dynamicSlots.get(0));
            assertArrayEquals(new int[] {1, 45}, bulb.dynamicSlots.get(1));
            assertArrayEquals(new int[] {0, 0}, bulb.dynamicSlots.get(4));
        }
        // The save writes bulb a's five slots once each, for exactly 5 writes.
        assertEquals(writes + 5, a.dynamicSlotWrites);
        app.shown(TabFragmentScene.class);              // back on the scene tab
        app.restart();
        // Slot 2's key, sceneId1 for Focus, comes back after the restart.
        assertEquals("sceneId1", app.activity.getAllDynamics().get("DynamicFragment2").getDynamickey());
    }

    @Test
    public void alarmListEnablesDeletesAndRemovesAlarmsAndTheirSchedules() {
        App app = new App(2);
        app.associated(app.mesh.bulbs.get(0), app.mesh.bulbs.get(1));
        // Wake is given no days, so its repeat days keep the AlarmModel defaults. The 9 schedules
        // expected below fit seven for Wake plus one each for Sleep and Nap.
        app.activity.addAlarm(alarm("Wake", 7, 0, "sceneId4"));
        app.activity.addAlarm(alarm("Sleep", 22, 30, "sceneId0", Calendar.SATURDAY));
        app.activity.addAlarm(alarm("Nap", 13, 0, "sceneId1", Calendar.SUNDAY));
        app.restart();                                   // the start schedules the saved alarms
        app.tab(FragmentConstant.TYPE_FRAGMENT_ALARM);
        ListView list = (ListView) app.shown(TabFragmentAlarmContainer.class).getView().findViewById(R.id.alarmlist);
        assertEquals(9, scheduled(app).size());

        ImageView icon = (ImageView) row(list, "Wake").findViewById(R.id.alarm_item_view);
        // Tapping the row icon disables Wake: the icon becomes alarm_ov and its schedules go,
        // leaving 2; a second tap restores all 9.
        app.click(icon);
        assertEquals(R.drawable.alarm_ov, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(2, scheduled(app).size());
        app.click(icon);
        assertEquals(R.drawable.alarm, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(9, scheduled(app).size());

        // A long click asks whether to delete, and confirming removes Wake along with its
        // schedules.
        row(list, "Wake").performLongClick();
        StandInHost.settle();
        app.click(((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Rows read as time, name, scene name and days; sceneId0 shows as Relax and sceneId1 as
        // Focus. days() sorts Calendar values, so Sunday (1) comes before Saturday (7).
        assertEquals(Arrays.asList("22 : 30 Sleep Relax Sat", "13 : 00 Nap Focus Sun"), rows(list));
        assertEquals(Arrays.asList(Calendar.SUNDAY, Calendar.SATURDAY), days(scheduled(app)));

        // The removal screen lists the same alarms; an item click ticks Nap, and remove_confirm
        // followed by OK removes Nap and its Sunday schedule.
        app.menu(R.id.action_remove_alarm);
        ListView removal = (ListView) app.shown(AlarmRemoveFragment.class).getView().findViewById(R.id.alarmlist);
        View nap = row(removal, "Nap");
        removal.performItemClick(nap, removal.indexOfChild(nap), 0);
        app.menu(R.id.action_remove_confirm);
        app.click(((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Collections.singletonList("22 : 30 Sleep Relax Sat"), rows(list));
        assertEquals(Collections.singletonList(Calendar.SATURDAY), days(scheduled(app)));

        // Opening an alarm's details hides the tab bar, and Home shows it again while the list
        // stays the same.
        app.click(row(list, "Sleep"));
        View tabs = app.activity.findViewById(android.R.id.tabs);
        assertEquals(View.GONE, tabs.getVisibility());
        app.menu(android.R.id.home);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(Collections.singletonList("22 : 30 Sleep Relax Sat"), rows(list));
        // Only Sleep is left in storage.
        app.restart();
        assertEquals(1, app.activity.getAllAlarm().size());
    }

    @Test
    public void creatingAndEditingAnAlarmSchedulesItOnItsWeekdays() {
        App app = new App(2);
        app.associated(app.mesh.bulbs.get(0), app.mesh.bulbs.get(1));
        app.tab(FragmentConstant.TYPE_FRAGMENT_ALARM);
        ListView list = (ListView) app.shown(TabFragmentAlarmContainer.class).getView().findViewById(R.id.alarmlist);
        app.menu(R.id.action_add_new_alarm);
        View details = app.shown(AlarmDetailsFragment.class).getView();
        TimePicker time = (TimePicker) details.findViewById(R.id.alarm_details_time_picker);
        time.setCurrentHour(7);
        time.setCurrentMinute(30);
        ((EditText) details.findViewById(R.id.alarm_details_name)).setText("Wake");
        // Saving after setting only the time and name is refused with the
        // details_matters_message_data dialog, and nothing is stored.
        app.menu(R.id.action_save_alarm_details);
        assertEquals(app.activity.getString(R.string.details_matters_message_data),
                shadowOf((AlertDialog) app.dialog()).getMessage());
        assertTrue(app.activity.getAllAlarm().isEmpty());

        // A new alarm starts with all seven days on: tapping five of them leaves exactly Mon and
        // Fri.
        chooseInDialog(app, details.findViewById(R.id.alarm_week_container), "Sunday", "Tuesday", "Wednesday",
                "Thursday", "Saturday");
        assertEquals("Mon,Fri", App.text(details.findViewById(R.id.alarm_label_week_selection)).trim());
        chooseInDialog(app, details.findViewById(R.id.alarm_scene_container), "Ocean");
        // With a scene chosen, the save shows details_matters_message and adds the row, plus one
        // weekly schedule at 07:30 for each chosen day.
        app.menu(R.id.action_save_alarm_details);
        assertEquals(app.activity.getString(R.string.details_matters_message),
                shadowOf((AlertDialog) app.dialog()).getMessage());
        assertEquals(Collections.singletonList("07 : 30 Wake Ocean Mon Fri"), rows(list));
        assertSchedule(scheduled(app), 7, 30, Calendar.MONDAY, Calendar.FRIDAY);

        // Editing the same alarm sets a new time and ticks Sunday back on; the schedules are
        // replaced, so exactly Sun, Mon and Fri remain, at 08:15.
        app.click(row(list, "Wake"));
        details = app.shown(AlarmDetailsFragment.class).getView();
        assertEquals("Wake", App.text(details.findViewById(R.id.alarm_details_name)).trim());
        time = (TimePicker) details.findViewById(R.id.alarm_details_time_picker);
        time.setCurrentHour(8);
        time.setCurrentMinute(15);
        chooseInDialog(app, details.findViewById(R.id.alarm_week_container), "Sunday");
        app.menu(R.id.action_save_alarm_details);
        assertEquals(Collections.singletonList("08 : 15 Wake Ocean Sun Mon Fri"), rows(list));
        assertSchedule(scheduled(app), 8, 15, Calendar.SUNDAY, Calendar.MONDAY, Calendar.FRIDAY);

        app.restart();
        assertEquals("Wake", app.activity.getAllAlarm().get(0).name);
        assertSchedule(scheduled(app), 8, 15, Calendar.SUNDAY, Calendar.MONDAY, Calendar.FRIDAY);
    }

    @Test
    public void aFiredAlarmRunsItsSceneOnTheLights() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0), b = app.mesh.bulbs.get(1);
        app.associated(a, b);
        app.activity.addAlarm(alarm("Wake", 7, 0, "sceneId4"));
        app.activity.addAlarm(alarm("Blank", 8, 0, null));   // no scene: saved without one, restored empty
        app.restart();
        // The connection is waited for after the restart, before any alarm is fired.
        app.connected();

        // Alarm 0 is Wake with sceneId4, so each bulb must show its own slot 4.
        fire(app, 0);
        assertShows(a, a.scenes.get(4));
        assertShows(b, b.scenes.get(4));
        fire(app, 1);                                        // does nothing: the lights keep scene 4
        assertShows(a, a.scenes.get(4));
    }

    // ------------------------------------------------------------ rules the screens rest on

    @Test
    public void newScenesTakeTheFirstFreeIdAndStopAfterSceneId9() {
        App app = new App(0);
        // sceneId1 is removed from every group, the system device included, which frees id 1 below
        // ids that are still taken.
        for (Device d : app.activity.getGroups()) {
            app.activity.removeScene(d.getDeviceId(), "sceneId1");
        }
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        View tab = app.shown(TabFragmentScene.class).getView();
        // Five adds: A takes the free sceneId1, and B to E take sceneId6 to sceneId9.
        for (String name : Arrays.asList("A", "B", "C", "D", "E")) {
            app.menu(R.id.action_add_scene);
            addScene(app, name);
        }
        assertEquals("A", sceneOnAll(app, "sceneId1"));
        assertEquals("E", sceneOnAll(app, "sceneId9"));
        List<String> full = App.cells(tab);
        // With ids 0 to 9 all in use, a sixth add changes no cell and creates no sceneId10.
        app.menu(R.id.action_add_scene);
        addScene(app, "F");
        assertEquals(full, App.cells(tab));
        assertNull(app.activity.getSystemDevice().getSceneMembership().get("sceneId10"));
    }

    @Test
    public void dynamicSlotsTakenOffOrWhoseSceneIsGoneAreClearedOnSave() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0);
        app.associated(a, app.mesh.bulbs.get(1));
        // Slot 1 holds Ocean and slot 2 holds Focus, whose sceneId1 is then removed everywhere.
        app.activity.addDynamic("DynamicFragment1", "sceneId4", 20);
        app.activity.addDynamic("DynamicFragment2", "sceneId1", 30);
        for (Device d : app.activity.getGroups()) {
            app.activity.removeScene(d.getDeviceId(), "sceneId1");
        }
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        app.menu(R.id.action_edit_scene);
        app.tapCell(app.shown(TabFragmentScene.class).getView(), "Dynamic");
        View editor = app.shown(DynamicFragment.class).getView();
        ImageView slot1 = (ImageView) editor.findViewById(R.id.dynamicScene1);
        // The editor opens with slot 1 showing Ocean's image.
        assertEquals(R.drawable.scene_ocean, shadowOf(slot1.getDrawable()).getCreatedFromResId());

        touch(slot1, MotionEvent.ACTION_DOWN, 1, 1);     // slot 1 dragged back onto the scenes
        drop(editor.findViewById(R.id.dynamic_grid));
        // The emptied slot shows scene_movbox.
        assertEquals(R.drawable.scene_movbox, shadowOf(slot1.getDrawable()).getCreatedFromResId());
        app.menu(R.id.action_save_scene);
        StandInHost.pass(500);

        // The save drops both the slot that was taken off and the slot whose scene is gone, and
        // writes all five of bulb a's slots as 0, 0.
        assertTrue(app.activity.getAllDynamics().isEmpty());
        for (int order = 0; order < 5; order++) {
            assertArrayEquals(new int[] {0, 0}, a.dynamicSlots.get(order));
        }
    }

    @Test
    public void powerAlarmsSwitchTheLightsAndTheSceneGridToggleButNeedTheBridge() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0), b = app.mesh.bulbs.get(1);
        app.associated(a, b);
        // The test expects the keys sceneId101 and sceneId102 to switch the lights off and on.
        app.activity.addAlarm(alarm("Off", 23, 0, "sceneId101"));
        app.activity.addAlarm(alarm("On", 6, 0, "sceneId102"));
        app.restart();
        app.connected();

        fire(app, 0);
        assertFalse(a.power || b.power);
        // Going to the light tab and back rebuilds the scene grid, whose toggle cell must then
        // offer the opposite action.
        app.tab(FragmentConstant.TYPE_FRAGMENT_LIGHT);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        assertTrue(App.cells(app.shown(TabFragmentScene.class).getView()).contains("Power On"));

        fire(app, 1);
        assertTrue(a.power && b.power);
        app.tab(FragmentConstant.TYPE_FRAGMENT_LIGHT);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        assertTrue(App.cells(app.shown(TabFragmentScene.class).getView()).contains("Power Off"));

        // Without the bridge, firing the off alarm leaves both bulbs on.
        app.mesh.bridgeDisconnects();
        StandInHost.pass(200);
        fire(app, 0);
        assertTrue(a.power && b.power);
    }

    @Test
    public void screensLeftForAMomentStillWorkWhenTheAppComesBack() {
        App app = new App(2);
        app.associated(app.mesh.bulbs.get(0), app.mesh.bulbs.get(1));
        app.activity.addAlarm(alarm("Wake", 7, 0, "sceneId4"));
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        app.menu(R.id.action_remove_scene);
        View remove = app.shown(TabFragmentSceneEdit.class).getView();
        // Each away() leaves the app and resumes it while a screen is open, and that screen must
        // still act afterwards.
        app.away();
        app.tapCell(remove, "Relax");
        app.menu(R.id.action_remove_scene);
        app.click(((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Relax, sceneId0, must be gone from at least one device, which makes sceneOnAll give
        // null.
        assertNull(sceneOnAll(app, "sceneId0"));

        app.away();                                     // from the scene tab itself
        app.menu(R.id.action_edit_scene);
        app.tapCell(app.shown(TabFragmentScene.class).getView(), "Dynamic");
        View editor = app.shown(DynamicFragment.class).getView();
        dragCell(editor, "Ocean", editor.findViewById(R.id.dynamicScene1));
        app.away();
        assertTrue(App.cells(editor).contains("Focus"));
        app.menu(R.id.action_save_scene);
        assertEquals("sceneId4", app.activity.getAllDynamics().get("DynamicFragment1").getDynamickey());

        app.tab(FragmentConstant.TYPE_FRAGMENT_ALARM);
        app.menu(R.id.action_remove_alarm);
        ListView removal = (ListView) app.shown(AlarmRemoveFragment.class).getView().findViewById(R.id.alarmlist);
        app.away();
        View wake = row(removal, "Wake");
        removal.performItemClick(wake, removal.indexOfChild(wake), 0);
        app.menu(R.id.action_remove_confirm);
        app.click(((AlertDialog) app.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(app.activity.getAllAlarm().isEmpty());
    }

    @Test
    public void aSceneOneLightLacksStillOpensOnTheWheelInTheMembersScreenAndRenames() {
        App app = new App(2);
        StandInBulb a = app.mesh.bulbs.get(0), b = app.mesh.bulbs.get(1);
        app.associated(a, b);
        // Only bulb b loses sceneId2, so the wheel draws two pointers, against three when both
        // lights hold the scene.
        app.activity.removeScene(b.deviceId, "sceneId2");
        app.tab(FragmentConstant.TYPE_FRAGMENT_SCENE);
        app.menu(R.id.action_edit_scene);
        app.tapCell(app.shown(TabFragmentScene.class).getView(), "Fantasy");
        assertEquals(2, pointers(app.shown(ColorFragment.class).getView().findViewById(R.id.colorPicker)));

        app.menu(R.id.action_edit_Device);
        shadowOf((AlertDialog) app.dialog()).clickOnItem(1);
        StandInHost.settle();
        // The members screen still lists both lights and All lights.
        assertEquals(Arrays.asList("All lights", "Light 1", "Light 2"), App.cells(app.shown(TabFragmentSceneEdit.class).getView()));
        app.menu(android.R.id.home);
        app.menu(R.id.action_edit_Device);
        shadowOf((AlertDialog) app.dialog()).clickOnItem(0);
        AlertDialog rename = (AlertDialog) app.dialog();
        App.views(rename.getWindow().getDecorView(), EditText.class).get(0).setText("Party");
        app.click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        // The rename reaches Light 1's record for sceneId2.
        assertEquals("Party", scene(app, a, "sceneId2").getSceneName());
    }

    @Test
    public void alarmRowsScrolledIntoTheRemovalListShowTheirOwnRepeatDays() {
        App app = new App(0);
        app.activity.addAlarm(alarm("Late", 9, 0, "sceneId0", Calendar.SUNDAY));
        // Nine alarms: one Sunday alarm first, then eight Saturday ones, enough for rows to be
        // reused while scrolling.
        for (int i = 0; i < 8; i++) {
            app.activity.addAlarm(alarm("Early" + i, 6, 0, "sceneId0", Calendar.SATURDAY));
        }
        app.tab(FragmentConstant.TYPE_FRAGMENT_ALARM);
        app.menu(R.id.action_remove_alarm);
        ListView removal = (ListView) app.shown(AlarmRemoveFragment.class).getView().findViewById(R.id.alarmlist);
        for (int step : new int[] {1, -1}) {     // down to the last alarm and back: rows are reused for other alarms
            for (int i = 0; i < 10; i++) {
                // Ten half-height steps down and ten back up bring Late into view again.
                removal.scrollListBy(step * removal.getHeight() / 2);
            }
        }
        // Late must show Sun, not the Saturday of an Early alarm whose row was reused for it.
        assertEquals("09 : 00 Late Relax Sun", App.text(row(removal, "Late")).trim());
    }

    // ------------------------------------------------------------ helpers

    private static void assertShows(StandInBulb bulb, StandInBulb.Scene scene) {
        // Only the mode and RGB are compared; level and kelvin are not.
        assertEquals(scene.temperature, bulb.temperatureMode);
        assertArrayEquals(new int[] {scene.red, scene.green, scene.blue},
                new int[] {bulb.red, bulb.green, bulb.blue});
    }

    private static SceneState scene(App app, StandInBulb bulb, String key) {
        // Gives null when the device has no entry under that key.
        return app.activity.getDevice(bulb.deviceId).getSceneMembership().get(key);
    }

    /** The hue, in degrees, of the colour the app stores for a scene. */
    private static float hue(SceneState s) {
        // Java bytes are signed, so & 0xFF turns, for example, byte -1 into 255 before the colour
        // is built; colorToHSV puts the hue, in degrees, in hsv[0].
        byte[] rgbl = s.getSceneRGBL();
        float[] hsv = new float[3];
        Color.colorToHSV(Color.rgb(rgbl[0] & 0xFF, rgbl[1] & 0xFF, rgbl[2] & 0xFF), hsv);
        return hsv[0];
    }

    /** What the app stores of a scene for one device. */
    private static String stored(SceneState s) {
        // A one-line record of tag, kelvin, level and RGBL bytes, compared as a string.
        return s.getTAG() + " " + s.getSceneKelvin() + " " + s.getLevel() + " " + Arrays.toString(s.getSceneRGBL());
    }

    /** The scene's name if every light and group holds it under that key, else null. */
    private static String sceneOnAll(App app, String key) {
        // Lights and groups are checked together, and the first device without the key gives null.
        // The name returned is the last device's, and no devices at all also gives null.
        List<Device> all = new ArrayList<Device>(app.activity.getDevices());
        all.addAll(app.activity.getGroups());
        String name = null;
        for (Device d : all) {
            SceneState s = d.getSceneMembership().get(key);
            if (s == null) {
                return null;
            }
            name = s.getSceneName();
        }
        return name;
    }

    /** Types the name into the open add-scene dialog and taps OK. */
    private static void addScene(App app, String name) {
        AlertDialog dialog = (AlertDialog) app.dialog();
        App.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(name);
        // OK must be enabled once a name has been typed.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        app.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The drawable resource an image of that cell shows. */
    private static int image(View root, String label, int imageId) {
        // Expects a cell with that label to exist; the resource id the drawable was created from
        // names the image.
        return shadowOf(((ImageView) App.cell(root, label).findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up events share one timestamp, and settle runs what the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        StandInHost.settle();
    }

    /** The drag reaches the view, is dropped on it and ends. */
    private static void drop(View target) {
        // A drop target sees three events in order: drag started, drop at point 1,1, and drag
        // ended with a true result. No clip data or local state is attached.
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 0, 0, 0, 0, 0, null, null, null, null, null, false));
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, null, null, null, null, null, true));
        target.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, 0, 0, 0, 0, 0, null, null, null, null, null, true));
        StandInHost.settle();
    }

    /** Presses the dynamic editor's scene cell with that label and drops it on the slot. */
    private static void dragCell(View editor, String label, View slot) {
        GridView grid = (GridView) editor.findViewById(R.id.dynamic_grid);
        View cell = grid.getChildAt(App.cells(grid).indexOf(label));
        // Presses at the cell's centre in grid coordinates; the drop on the slot follows.
        touch(grid, MotionEvent.ACTION_DOWN, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
        drop(slot);
    }

    /** The point of the colour wheel at that angle and fraction of the ring's outer radius. */
    private static float[] at(View picker, float degrees, float fraction) {
        // Angle 0 lies left of the centre and rises through the top at 90 to the right at 180,
        // since screen y grows downward. The ring radius uses int arithmetic: for a 640 px picker,
        // mid is 320, 53 × 320 / 320 is 53, and fraction 1 gives 267.
        int mid = picker.getWidth() / 2;
        float radius = fraction * (mid - 53 * mid / 320);
        return new float[] {mid - (float) Math.cos(Math.toRadians(degrees)) * radius,
                mid - (float) Math.sin(Math.toRadians(degrees)) * radius};
    }

    private static void drag(View picker, float[] from, float[] to) {
        touch(picker, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The move is sent twice to the same point before the lift, and 300 ms then pass for the
        // resulting writes.
        touch(picker, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(picker, MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(picker, MotionEvent.ACTION_UP, to[0], to[1]);
        StandInHost.pass(300);
    }

    /** The pointers the wheel draws. */
    private static int pointers(View picker) {
        // The shadow canvas description names each drawn bitmap's resource. Splitting with limit
        // -1 keeps a trailing empty piece, so the piece count minus one equals the number of
        // wheel_point draws even when the text ends with one.
        Canvas canvas = new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888));
        picker.draw(canvas);
        return shadowOf(canvas).getDescription().split("drawable/wheel_point", -1).length - 1;
    }

    /** Opens the list dialog from the view, taps the rows with those labels and taps OK. */
    private static void chooseInDialog(App app, View opener, String... labels) {
        app.click(opener);
        AlertDialog dialog = (AlertDialog) app.dialog();
        ListView list = App.views(dialog.getWindow().getDecorView(), ListView.class).get(0);
        // Every row whose trimmed label matches is tapped, with position and id both i; a label
        // with no row is skipped. getView with null builds a fresh row to read its text.
        for (String label : labels) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (App.text(row).trim().equals(label)) {
                    list.performItemClick(row, i, i);
                }
            }
        }
        app.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The row on screen whose text contains the label. */
    private static View row(ListView list, String label) {
        // 100 ms pass first so pending list changes are laid out, and only the rows laid out now
        // are searched. fail throws, so the return after it exists only for the compiler.
        StandInHost.pass(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (App.text(list.getChildAt(i)).contains(label)) {
                return list.getChildAt(i);
            }
        }
        fail("no row " + label);
        return null;
    }

    private static List<String> rows(ListView list) {
        // Only rows currently laid out are read, each trimmed.
        StandInHost.pass(100);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(App.text(list.getChildAt(i)).trim());
        }
        return out;
    }

    /** An enabled alarm on the given Calendar weekdays, or every day when none are given. */
    private static AlarmModel alarm(String name, int hour, int minute, String scene, int... days) {
        AlarmModel alarm = new AlarmModel();
        alarm.name = name;
        alarm.timeHour = hour;
        alarm.timeMinute = minute;
        alarm.sceneKey = scene;
        alarm.isEnabled = true;
        // With days given, all seven are cleared first; then Calendar.SUNDAY, 1, maps to index 0
        // and SATURDAY, 7, to index 6. With none given, the clearing loop never runs and the
        // defaults stand.
        for (int day = 0; day < 7 && days.length > 0; day++) {
            alarm.setRepeatingDay(day, false);
        }
        for (int day : days) {
            alarm.setRepeatingDay(day - 1, true);
        }
        return alarm;
    }

    private static List<ScheduledAlarm> scheduled(App app) {
        AlarmManager manager = (AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE);
        // Every alarm the shadow AlarmManager holds, with no filtering by id.
        return shadowOf(manager).getScheduledAlarms();
    }

    /** The Calendar weekdays the alarms fall on, Sunday first. */
    private static List<Integer> days(List<ScheduledAlarm> alarms) {
        List<Integer> out = new ArrayList<Integer>();
        for (ScheduledAlarm alarm : alarms) {
            // Each trigger is read as a weekday in the default zone, then sorted so scheduling
            // order does not matter.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            out.add(at.get(Calendar.DAY_OF_WEEK));
        }
        Collections.sort(out);
        return out;
    }

    /** One weekly AlarmService intent for alarm 0 per weekday, each at the next such time. */
    private static void assertSchedule(List<ScheduledAlarm> alarms, int hour, int minute, Integer... weekdays) {
        // The weekdays are checked first. Then, for each alarm: hour and minute, a trigger after
        // now and no more than a week ahead, a repeat of exactly 7 × 24 h, and an intent for
        // AlarmService with id 0.
        assertEquals(Arrays.asList(weekdays), days(alarms));
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(minute, at.get(Calendar.MINUTE));
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY * 7);
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
            assertEquals(0, intent.getIntExtra("id", -1));
        }
    }

    /**
     * The alarm manager fires the alarm with that id; the host starts the service it names while
     * the app's task is running.
     */
    private static void fire(App app, int id) {
        // The running task list is set to the app's activity before the alarm fires.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = app.activity.getComponentName();
        task.baseActivity = app.activity.getComponentName();
        shadowOf((ActivityManager) app.activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Only the first scheduled alarm with that id is fired; an id with nothing scheduled fires
        // nothing.
        for (ScheduledAlarm alarm : scheduled(app)) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) {
                shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
                break;
            }
        }
        Intent started;
        // Takes started services from the shadow's queue until an AlarmService intent turns up;
        // null means the queue is empty.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started != null && !AlarmService.class.getName().equals(started.getComponent().getClassName()));
        if (started == null) {
            fail("alarm " + id + " started no service");
        }
        // The shadow only records the start, so the service is built with that intent and its
        // start command is run by hand; 500 ms then pass before the bulbs are read.
        Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
        StandInHost.pass(500);
    }
}
