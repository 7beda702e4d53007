/*
 * Exercises the light control tab against StandInMesh bulbs: scanning and associating bulbs,
 * recovering a bulb the bridge knows but the app forgot, refused associations, the colour wheel
 * for one light and for a group, renaming, group membership edits with a retry after a silent
 * bulb, removal online and offline, state polling that greys a silent bulb, and a wheel opened
 * without arguments. Tests act through menus, grid cells, seek bars and synthetic touches, then
 * wait with App.until or StandInHost. Afterwards they read both the app's device model and each
 * StandInBulb's fields. The helpers at the end hold the shared moves, such as rebuilding the light
 * tab, forming a group through the controller calls and dragging on the wheel.
 */
package com.alderix.smartbulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alderix.device.DeviceState;
import com.alderix.device.LightState;
import com.alderix.device.PowState;
import com.alderix.jsonutils.FragmentConstant;
import com.alderix.single.SingleDevice;
import com.alderix.ui.MainLight.ColorFragment;
import com.alderix.ui.MainLight.TabFragmentLight;
import com.alderix.ui.MainLight.TabFragmentLightEdit;
import com.calterex.mesh.PowerModelApi;
import com.calterex.mesh.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The light control tab against the stand-in bridge and bulbs. */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    @Test
    public void addScansListsBothBulbsWithTheirRssiAndAssociatesThem() {
        App app = new App(2).connected();
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.menu(R.id.action_add_Device);
        // The add action scans first; the associate screen, whose fragment is tagged "light
        // associated", is only there once results are in, so the test waits up to 15000 ms for it.
        app.until(() -> app.activity.getSupportFragmentManager().findFragmentByTag("light associated") != null, 15000);

        View associate = app.shown(TabFragmentLightEdit.class).getView();
        String unknown = app.activity.getString(R.string.unknown);
        // Unnamed bulbs are labelled with the unknown string followed by their RSSI, so the two
        // labels can be told apart only while the two RSSI values differ.
        assertEquals(Arrays.asList(unknown + one.rssi, unknown + two.rssi), App.cells(associate)); // in the order found
        app.tapCell(associate, unknown + one.rssi);
        app.tapCell(associate, unknown + two.rssi);
        // Pressing add again with cells ticked starts the association; it is done when both bulbs
        // report associated and the back stack is empty.
        app.menu(R.id.action_add_Device);
        app.until(() -> one.associated && two.associated && backStack(app) == 0, 40000);

        assertEquals(Arrays.asList("Light 1", "Light 2"), lights(app));
        // Ids are handed out as 0x8001 and 0x8002, but which bulb gets which is left open, so sets
        // are compared.
        assertEquals(new HashSet<Integer>(Arrays.asList(0x8001, 0x8002)), new HashSet<Integer>(Arrays.asList(one.deviceId, two.deviceId)));
        // Association also writes the six system scenes, numbers 0 to 5, into each bulb.
        HashSet<Integer> systemScenes = new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4, 5));
        assertEquals(systemScenes, one.scenes.keySet());
        assertEquals(systemScenes, two.scenes.keySet());
        // The restart shows the two lights were saved and not only displayed.
        app.restart();
        assertEquals(Arrays.asList("Light 1", "Light 2"), lights(app));
    }

    @Test
    public void scanFindingNoNewBulbRecoversOneTheBridgeReportsButTheAppForgot() {
        // A light with id 0x807F is placed in the app directly and saved by the restart, so the
        // next association hands the bulb 0x807F + 1 = 0x8080.
        App app = new App(1);
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.activity.recoveryDeviceFromQuery(0x807F, 4242, StandInBulb.MODELS, false);
        app.restart();
        app.associated(bulb);                  // the next id, 0x8080: its low byte reads negative as a byte
        assertEquals(0x8080, bulb.deviceId);
        // Both ids are then forgotten by the app while the bulb keeps 0x8080 in the mesh, and the
        // rebuilt tab shows no lights.
        forget(app, 0x8080);
        forget(app, 0x807F);
        refreshLightTab(app);
        assertEquals(Collections.emptyList(), lights(app));

        // This scan finds no unassociated bulb, so the associate screen never opens; instead
        // 0x8080 must come back from the bridge as "Light 128", its low byte 0x80 read as unsigned
        // 128 rather than as -128.
        app.menu(R.id.action_add_Device);
        app.until(() -> lights(app).contains("Light 128"), 60000);
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("light associated"));
        // The recovery leaves the bulb's debugMode at the expected 4 and copies the bulb's own
        // uuid hash into the recovered SingleDevice; the restart shows it was saved.
        assertEquals(4, bulb.debugMode);
        assertEquals(bulb.uuidHash, ((SingleDevice) app.activity.getDevice(0x8080)).getUuidHash());
        app.restart();
        assertEquals(Collections.singletonList("Light 128"), lights(app));
    }

    @Test
    public void anAssociationTheBulbRefusesShowsTheFailureAndAddsNoLight() {
        App app = new App(1).connected();
        StandInBulb bulb = app.mesh.bulbs.get(0);
        // refusesAssociation makes the bulb turn the request down, and the associate screen still
        // has to close within 40000 ms.
        bulb.refusesAssociation = true;
        associateFound(app, bulb, 40000);

        // The failure shows the association_fail toast, and neither the grid nor getDevices gains
        // an entry.
        assertEquals(app.activity.getString(R.string.association_fail), app.toast());
        assertFalse(bulb.associated);
        assertEquals(Collections.emptyList(), lights(app));
        assertTrue(app.activity.getDevices().isEmpty());
    }

    @Test
    public void anAssociationThatNeedsAShortCodeFailsAndTheScreenCloses() {
        App app = new App(1).connected();
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.activity.setSecurity("Home", "Secret1", true); // bulbs that need their short code
        // associateFound allows only 5000 ms here for the back stack to empty.
        associateFound(app, bulb, 5000);

        assertEquals(app.activity.getString(R.string.association_fail), app.toast());
        // The outcome is the same toast as a refusal, and the last dialog the app showed must no
        // longer be up.
        assertFalse(app.dialog().isShowing());
        assertFalse(bulb.associated);
    }

    @Test
    public void lightWheelSendsColourSaturationLightnessTemperatureAndPower() {
        // A single bulb is associated directly and the tab rebuilt so that its cell appears;
        // tapping the cell opens ColorFragment, titled with the light's name.
        App app = new App(1);
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.associated(bulb);
        refreshLightTab(app);
        app.tapCell(app.shown(TabFragmentLight.class).getView(), "Light 1");
        View wheel = app.shown(ColorFragment.class).getView();
        assertEquals("Light 1", app.activity.getActionBar().getTitle());

        bar(wheel, R.id.SaturationseekBar, 100);   // the white light's hue 0 at full saturation
        // At saturation 100 the white light becomes pure red, and assertRgb also requires
        // temperatureMode to be false.
        assertRgb(bulb, 255, 0, 0);
        drag(wheel, -0.5, 1);                      // its pointer, half way out on the left, to the right rim: hue 180
        assertRgb(bulb, 0, 255, 255);
        bar(wheel, R.id.LightnessseekBar, 50);     // lightness 0.4 + 0.6 * 0.5
        // Worked: lightness 0.4 + 0.6 × 0.5 = 0.7, and 255 × 0.7 = 178.5, which is sent as 179;
        // red stays 0 at hue 180.
        assertRgb(bulb, 0, 179, 179);

        app.click(wheel.findViewById(R.id.select_temperature));
        drag(wheel, 1, 0.9);                       // the pointer, now on the right rim: half the 2700..6500 K scale
        bar(wheel, R.id.LightnessseekBar, 50);
        // Kelvin is 2700 + (6500 − 2700) / 2 = 4600, and level 70 is the same 0.4 + 0.6 × 0.5 rule
        // expressed as a percentage.
        assertEquals(Arrays.asList(true, 4600, 70), Arrays.asList(bulb.temperatureMode, bulb.kelvin, bulb.level));

        drag(wheel, 0, 0);                         // the centre button
        assertFalse(bulb.power);
        // A second tap on the centre turns the power back on.
        drag(wheel, 0, 0);
        assertTrue(bulb.power);
    }

    @Test
    public void groupWheelDrivesTheBulbsOfTheGroupOnly() {
        // Three bulbs, two of them grouped as Kitchen through group(), which waits until each
        // member bulb lists the group.
        App app = new App(3);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        StandInBulb other = app.mesh.bulbs.get(2);
        app.associated(one, two, other);
        group(app, "Kitchen", one, two);
        refreshLightTab(app);
        View tab = app.shown(TabFragmentLight.class).getView();
        app.click(tab.findViewById(R.id.select_group));
        app.tapCell(tab, "Kitchen");
        View wheel = app.shown(ColorFragment.class).getView();
        assertEquals("Kitchen", app.activity.getActionBar().getTitle());

        bar(wheel, R.id.SaturationseekBar, 100);
        app.until(() -> one.green == 0 && two.green == 0, 3000);   // the one group command reaches both
        assertRgb(one, 255, 0, 0);
        assertRgb(two, 255, 0, 0);
        // In temperature mode no drag moves the pointer, so the members stay at 2700 K, the start
        // of the scale, with level 70 from lightness 50; the centre tap then turns them off.
        app.click(wheel.findViewById(R.id.select_temperature));
        bar(wheel, R.id.LightnessseekBar, 50);
        drag(wheel, 0, 0);
        for (StandInBulb bulb : Arrays.asList(one, two)) {
            assertEquals(Arrays.asList(true, 2700, 70, false),
                    Arrays.asList(bulb.temperatureMode, bulb.kelvin, bulb.level, bulb.power));
        }
        // The bulb outside the group keeps its starting white, level 100 and power on.
        assertRgb(other, 255, 255, 255);
        assertEquals(Arrays.asList(100, true), Arrays.asList(other.level, other.power));
    }

    @Test
    public void renamingALightAndAGroupShowsAndKeepsTheNewNames() {
        App app = new App(1);
        app.associated(app.mesh.bulbs.get(0));
        app.activity.addLightGroup("Kitchen");
        refreshLightTab(app);
        View tab = app.shown(TabFragmentLight.class).getView();

        app.tapCell(tab, "Light 1");
        // The edit action on a light's wheel opens a name dialog straight away; answer() types the
        // name and confirms.
        app.menu(R.id.action_edit_Device);
        answer(app, "Desk");
        assertEquals("Desk", app.activity.getActionBar().getTitle());
        // Home returns to the tab, whose grid must then show the new name.
        app.menu(android.R.id.home);
        assertEquals(Collections.singletonList("Desk"), lights(app));

        app.click(tab.findViewById(R.id.select_group));
        app.tapCell(tab, "Kitchen");
        app.menu(R.id.action_edit_Device);
        shadowOf((AlertDialog) app.dialog()).clickOnItem(0);     // color_picker_group: rename
        StandInHost.settle();
        answer(app, "Dining");
        assertEquals("Dining", app.activity.getActionBar().getTitle());
        app.menu(android.R.id.home);
        app.click(tab.findViewById(R.id.select_group));
        assertTrue(App.cells(tab).contains("Dining"));

        // After the restart both names come back from storage; the group's name is visible only in
        // group mode.
        app.restart();
        assertEquals(Collections.singletonList("Desk"), lights(app));
        tab = app.shown(TabFragmentLight.class).getView();
        app.click(tab.findViewById(R.id.select_group));
        assertTrue(App.cells(tab).contains("Dining"));
    }

    @Test
    public void aNewGroupGetsItsMembersThroughTheGroupModelAndItsWheelDrivesThem() {
        App app = new App(2);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.associated(one, two);
        refreshLightTab(app);
        View tab = app.shown(TabFragmentLight.class).getView();
        app.click(tab.findViewById(R.id.select_group));

        // In group mode the add action opens a name dialog whose OK button is enabled only while
        // the text is non-empty; the toggling below checks both directions.
        app.menu(R.id.action_add_Device);
        AlertDialog name = (AlertDialog) app.dialog();
        Button ok = name.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        input(name).setText("Kitchen");
        assertTrue(ok.isEnabled());
        input(name).setText("");
        assertFalse(ok.isEnabled());
        input(name).setText("Kitchen");
        app.click(ok);
        assertTrue(App.cells(tab).contains("Kitchen"));

        app.tapCell(tab, "Kitchen");
        app.menu(R.id.action_edit_Device);
        shadowOf((AlertDialog) app.dialog()).clickOnItem(1);     // color_picker_group: edit members
        StandInHost.settle();
        View members = app.shown(TabFragmentLightEdit.class).getView();
        // Both lights are ticked as members, and the edit action sends the change to the bulbs;
        // success ends with the "Groups updated" toast.
        app.tapCell(members, "Light 1");
        app.tapCell(members, "Light 2");
        app.menu(R.id.action_edit_Device);
        app.until(() -> "Groups updated".equals(app.toast()), 20000);
        // The group's id is looked up by name, because it was added through the dialog and no id
        // came back.
        int kitchen = app.activity.getGroups().stream().filter(g -> "Kitchen".equals(g.getName()))
                .findFirst().get().getDeviceId();
        assertTrue(contains(one.groups, kitchen) && contains(two.groups, kitchen));
        // After the bulbs confirm, the app's record of the light lists exactly the one group.
        assertEquals(Collections.singletonList(kitchen),
                ((SingleDevice) app.activity.getDevice(one.deviceId)).getGroupMembership());

        // Home from the member screen returns to the group's wheel, and a saturation change there
        // reaches both members.
        app.menu(android.R.id.home);
        bar(app.shown(ColorFragment.class).getView(), R.id.SaturationseekBar, 100);
        app.until(() -> one.green == 0 && two.green == 0, 3000);   // the one group command reaches both
        assertRgb(one, 255, 0, 0);
        assertRgb(two, 255, 0, 0);
    }

    @Test
    public void aMemberChangeTheBulbDidNotTakeIsSentAgainOnTheNextEdit() {
        App app = new App(1);
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.associated(bulb);
        int kitchen = app.activity.addLightGroup("Kitchen").getDeviceId();
        refreshLightTab(app);
        View tab = app.shown(TabFragmentLight.class).getView();
        app.click(tab.findViewById(R.id.select_group));
        app.tapCell(tab, "Kitchen");
        app.menu(R.id.action_edit_Device);
        shadowOf((AlertDialog) app.dialog()).clickOnItem(1);     // color_picker_group: edit members
        StandInHost.settle();
        app.tapCell(app.shown(TabFragmentLightEdit.class).getView(), "Light 1");

        // silent stops the bulb from answering, so the membership send ends with the "Group update
        // failed" toast within 30000 ms.
        bulb.silent = true;
        app.menu(R.id.action_edit_Device);
        app.until(() -> "Group update failed".equals(app.toast()), 30000);
        // With the bulb answering again, pressing edit without ticking anything sends the change
        // it did not take, and this time it succeeds.
        bulb.silent = false;
        app.menu(R.id.action_edit_Device);
        app.until(() -> "Groups updated".equals(app.toast()), 20000);
        assertTrue(contains(bulb.groups, kitchen));
    }

    @Test
    public void removingALightResetsTheBulbAndRemovingAGroupClearsItFromItsMembers() {
        App app = new App(2);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.associated(one, two);
        // Only the second bulb joins Kitchen, so the group removal later touches only that bulb.
        int kitchen = group(app, "Kitchen", two);
        refreshLightTab(app);
        View tab = app.shown(TabFragmentLight.class).getView();

        // The remove action opens the removal screen; a cell is ticked only after the app has been
        // left and resumed.
        app.menu(R.id.action_remove_Device);
        app.away();                                // the list is still there when the user comes back
        app.tapCell(app.shown(TabFragmentLightEdit.class).getView(), "Light 1");
        // Pressing remove again asks for confirmation, and yes() confirms and lets 300 ms pass.
        app.menu(R.id.action_remove_Device);
        yes(app);
        app.until(() -> backStack(app) == 0, 10000);
        // A removed light resets its bulb exactly once, and the bulb is no longer associated.
        assertEquals(Arrays.asList(1, false), Arrays.asList(one.resets, one.associated));
        assertEquals(Collections.singletonList("Light 2"), lights(app));

        app.click(tab.findViewById(R.id.select_group));
        // Removing a group uses the same screen in group mode; it is done when the member bulb no
        // longer lists the group id and the back stack is empty.
        app.menu(R.id.action_remove_Device);
        app.tapCell(app.shown(TabFragmentLightEdit.class).getView(), "Kitchen");
        app.menu(R.id.action_remove_Device);
        yes(app);
        app.until(() -> !contains(two.groups, kitchen) && backStack(app) == 0, 10000);
        app.click(tab.findViewById(R.id.select_group));
        assertFalse(App.cells(tab).contains("Kitchen"));
        // Removing the group neither resets its member nor drops the member's association.
        assertEquals(Arrays.asList(0, true), Arrays.asList(two.resets, two.associated));

        app.restart();
        assertEquals(Collections.singletonList("Light 2"), lights(app));
        // The group's id finds nothing after the restart, so the removal was saved.
        assertNull(app.activity.getDevice(kitchen));
    }

    @Test
    public void aLightThatCannotBeReachedIsForgottenOnlyLocallyAfterTheUserAgrees() {
        App app = new App(1);
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.associated(bulb);
        refreshLightTab(app);
        // Once the bridge disconnects, the activity reports no bridge device, and the removal
        // below cannot reach the bulb.
        app.mesh.bridgeDisconnects();
        app.until(() -> app.activity.getBridgeDevice() == null, 5000);

        app.menu(R.id.action_remove_Device);
        app.tapCell(app.shown(TabFragmentLightEdit.class).getView(), "Light 1");
        app.menu(R.id.action_remove_Device);
        yes(app);                                  // remove?
        // Without a bridge, the first yes leads to a second dialog offering local removal,
        // identified by its confirm_remove_local message.
        assertEquals(app.activity.getString(R.string.confirm_remove_local),
                shadowOf((AlertDialog) app.dialog()).getMessage().toString());
        yes(app);                                  // remove locally?
        assertEquals(Collections.emptyList(), lights(app));
        assertTrue(app.activity.getDevices().isEmpty());
        // The bulb itself is untouched: it has no reset and is still associated.
        assertEquals(Arrays.asList(0, true), Arrays.asList(bulb.resets, bulb.associated));
    }

    @Test
    public void lightGridAsksEachBulbItsStateAndGreysOneThatDoesNotAnswer() {
        App app = new App(3);
        StandInBulb on = app.mesh.bulbs.get(0);
        StandInBulb off = app.mesh.bulbs.get(1);
        StandInBulb silent = app.mesh.bulbs.get(2);
        app.associated(on, off, silent);
        // The first bulb gets its own colour, level and kelvin so that its reported state can be
        // recognised; the second reports power off; the third stops answering.
        on.red = 10;
        on.green = 20;
        on.blue = 30;
        on.level = 40;
        on.kelvin = 5000;
        off.power = false;
        silent.silent = true;

        refreshLightTab(app);
        View tab = app.shown(TabFragmentLight.class).getView();
        // The wait is for the silent bulb's cell to turn into the greyed control_bulb_ov icon, and
        // the two answering bulbs must keep control_bulb.
        app.until(() -> icon(tab, "Light 3") == R.drawable.control_bulb_ov, 30000);
        assertEquals(R.drawable.control_bulb, icon(tab, "Light 1"));
        assertEquals(R.drawable.control_bulb, icon(tab, "Light 2"));
        // The answers land in the app's device model: the LightState holds the first bulb's
        // values, each component read back as an int.
        LightState state = (LightState) app.activity.getDevice(on.deviceId).getState(DeviceState.StateType.LIGHT);
        assertEquals(Arrays.asList(10, 20, 30, 40, 5000),
                Arrays.asList((int) state.getRed(), (int) state.getGreen(), (int) state.getBlue(),
                        (int) state.getLevel(), state.getKelvin()));
        assertEquals(PowerModelApi.PowerState.ON, power(app, on));
        assertEquals(PowerModelApi.PowerState.OFF, power(app, off));

        silent.silent = false;                     // back in range: the next look shows it answering
        refreshLightTab(app);
        app.until(() -> icon(app.shown(TabFragmentLight.class).getView(), "Light 3") == R.drawable.control_bulb, 30000);

        silent.silent = true;                      // out of range again while the user is away
        // Leaving and resuming the app, without rebuilding the tab, must be enough for the silent
        // bulb to be greyed again.
        app.away();
        app.until(() -> icon(app.shown(TabFragmentLight.class).getView(), "Light 3") == R.drawable.control_bulb_ov, 30000);
    }

    @Test
    public void aColourWheelShownWithoutArgumentsBuildsAnEmptyMenu() {
        App app = new App(0);
        // A ColorFragment is added with no arguments and the menu is rebuilt; the menu must end up
        // empty.
        app.activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.realtabcontent, new ColorFragment()).commit();
        StandInHost.settle();
        app.activity.invalidateOptionsMenu();
        StandInHost.settle();
        assertEquals(0, shadowOf(app.activity).getOptionsMenu().size());
    }

    // ---------------------------------------------------------------- helpers

    private static int backStack(App app) {
        return app.activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    /** The light tab's grid labels. */
    private static List<String> lights(App app) {
        // The labels are read from the pager, so all of its pages are covered.
        return App.cells(app.shown(TabFragmentLight.class).getView().findViewById(R.id.lightpager));
    }

    /** Leaves the light tab and comes back: the tab is built anew from the app's lights. */
    private static void refreshLightTab(App app) {
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        app.tab(FragmentConstant.TYPE_FRAGMENT_LIGHT);
    }

    /** The app forgets a light (as after a reinstall) while the bulb stays in the mesh. */
    private static void forget(App app, int deviceId) {
        // removeDeviceLocally acts on the selected device, so the id is selected first; null is
        // passed as its argument.
        app.activity.setSelectedDeviceId(deviceId);
        app.activity.removeDeviceLocally(null);
    }

    /** A group of the given bulbs, made through the controller calls the group screens use. */
    private static int group(App app, String name, StandInBulb... bulbs) {
        // For each bulb: select it, set its groups to the one new id, and wait until the bulb
        // lists that id, so each change lands before the next begins.
        int id = app.activity.addLightGroup(name).getDeviceId();
        for (StandInBulb bulb : bulbs) {
            app.activity.setSelectedDeviceId(bulb.deviceId);
            app.activity.setDeviceGroups(Collections.singletonList(id), null);
            app.until(() -> contains(bulb.groups, id), 10000);
        }
        return id;
    }

    /**
     * A linear search, where an empty array gives false.
     */
    private static boolean contains(int[] groups, int id) {
        for (int g : groups) {
            if (g == id) {
                return true;
            }
        }
        return false;
    }

    private static PowerModelApi.PowerState power(App app, StandInBulb bulb) {
        // Reads the power state the app recorded for the bulb's device, not the StandInBulb's own
        // field.
        return ((PowState) app.activity.getDevice(bulb.deviceId).getState(DeviceState.StateType.POWER)).getPowerState();
    }

    /** The icon of the light grid cell with that label. */
    private static int icon(View root, String label) {
        // getView with a null convertView builds a fresh cell for each position, so off-screen
        // cells are checked too; the resource id the drawable was created from names the icon.
        // Returns 0 when no cell has that label.
        for (GridView grid : App.views(root, GridView.class)) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (App.text(cell).trim().equals(label)) {
                    return shadowOf(((ImageView) cell.findViewById(R.id.lightType)).getDrawable()).getCreatedFromResId();
                }
            }
        }
        return 0;
    }

    private static EditText input(AlertDialog dialog) {
        // Takes the first EditText found under the dialog's decor view.
        return App.views(dialog.getWindow().getDecorView(), EditText.class).get(0);
    }

    /** Types the text into the shown dialog and taps OK. */
    private static void answer(App app, String text) {
        AlertDialog dialog = (AlertDialog) app.dialog();
        input(dialog).setText(text);
        app.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void yes(App app) {
        // Taps the positive button, then lets 300 ms of host time pass for its effects.
        app.click(((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        StandInHost.pass(300);
    }

    /** Scans, ticks the bulb on the associate screen and confirms; waits until the screen has closed. */
    private static void associateFound(App app, StandInBulb bulb, long millis) {
        app.menu(R.id.action_add_Device);
        app.until(() -> app.activity.getSupportFragmentManager().findFragmentByTag("light associated") != null, 15000);
        // The cell is found by the unknown-plus-RSSI label a scan gives an unnamed bulb.
        app.tapCell(app.shown(TabFragmentLightEdit.class).getView(), app.activity.getString(R.string.unknown) + bulb.rssi);
        app.menu(R.id.action_add_Device);
        app.until(() -> backStack(app) == 0, millis);
    }

    private static void bar(View screen, int id, int progress) {
        ((SeekBar) screen.findViewById(id)).setProgress(progress);
        // setProgress calls the bar's change listener, and the 300 ms let the command it triggers
        // land before the bulb is read.
        StandInHost.pass(300);
    }

    /**
     * A finger on the colour wheel: down at the first point, moved to the second, lifted. Points
     * lie on the horizontal through the centre, in radii of the ring (negative: left of the centre).
     */
    private static void drag(View screen, double from, double to) {
        View wheel = screen.findViewById(R.id.colorPicker);
        // The half width serves as both the x centre and the y of every point, so the wheel is
        // taken as square. Worked: for a 600 px wheel the centre is 300 and the radius 252, so
        // from = -0.5 puts the finger at 300 − 126 = 174. All three events share one timestamp.
        float centre = wheel.getWidth() / 2f;
        float radius = centre * 0.84f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) (centre + from * radius), centre, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (float) (centre + to * radius), centre, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (float) (centre + to * radius), centre, 0));
        StandInHost.pass(300);
    }

    /**
     * Colour checks also require the bulb to be out of temperature mode.
     */
    private static void assertRgb(StandInBulb bulb, int red, int green, int blue) {
        assertEquals(Arrays.asList(red, green, blue, false),
                Arrays.asList(bulb.red, bulb.green, bulb.blue, bulb.temperatureMode));
    }
}
