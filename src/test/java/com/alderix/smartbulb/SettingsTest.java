/*
 * Robolectric tests that drive the settings tab, its dialogs, the crash handler and a start with
 * no bridge in range, checking both the views and the state the StandInBulb and StandInMesh
 * objects record. Each test builds an App with a given number of bulbs, opens the setting tab and
 * works through the shared helpers: row taps the first list item holding a label, unlocked taps
 * the version row five times to add the hidden rows, and typed feeds digits as key events. Nearly
 * every step ends in StandInHost.settle or pass, so posted work and timers have run before the
 * next assertion. The crash test replaces the process-wide default uncaught-exception handler and
 * restores it in a finally block.
 */
package com.alderix.smartbulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alderix.dialogRememberMode.RememberModelDialog;
import com.alderix.dialogResetBulb.BleWrapper;
import com.alderix.dialogResetBulb.BleWrapperInstance;
import com.alderix.dialogResetBulb.BleWrapperUiCallback;
import com.alderix.dialogResetBulb.ResetBulbDialog;
import com.alderix.jsonutils.FragmentConstant;
import com.alderix.pagerView.PagerIndicator;
import com.alderix.single.SingleDevice;
import com.alderix.ui.MainLight.CatchHandler;
import com.alderix.ui.MainLight.TabFragmentLight;
import com.alderix.ui.MainLight.TabFragmentSetting;
import com.alderix.ui.OperationManual.OperationActivity;
import com.calterex.mesh.StandInBulb;
import com.calterex.mesh.StandInMesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The setting tab, the crash log, and the start without a bridge. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void rememberModeRowSetsOneLightAndItsSwitchSetsAllLights() {
        // Two bulbs, so the remember-mode dialog has two rows, and setting one of them can be
        // shown to leave the other untouched.
        App app = new App(2);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.associated(one, two);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);

        // A tap on the label, not on the switch, opens the dialog; the next assertion shows that
        // the tab's own switch stays off.
        tap(label(app, R.string.remember_model)); // on the row's label, beside its switch
        assertFalse(switchOf(app, R.string.remember_model).isChecked());
        Dialog dialog = app.dialog();
        assertTrue(dialog instanceof RememberModelDialog);
        // The switch on the "Light 2" row in the dialog acts on bulb two alone, which the wait and
        // the check on bulb one confirm.
        app.click(rowSwitch((ListView) dialog.findViewById(R.id.rememberModelList), "Light 2"));
        app.until(() -> two.remember, 3000);
        assertFalse(one.remember);

        dialog.dismiss();
        // With the dialog gone, the row's own switch sets remember mode on every bulb at once and
        // turns on the activity's flag.
        app.click(switchOf(app, R.string.remember_model));
        app.until(() -> one.remember && two.remember, 3000);
        assertTrue(app.activity.getRememberModeState());

        // After a restart the switch shows checked, so the state outlasts the activity rather than
        // living only in the view.
        app.restart();
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        assertTrue(switchOf(app, R.string.remember_model).isChecked());
    }

    @Test
    public void eachSwitchStaysOnItsOwnRowWhileTheListScrolls() {
        App app = new App(0);
        unlocked(app);
        ListView list = rows(app);
        // Scroll distance that puts the last row at the bottom, given rows of equal height: with
        // 48-pixel rows, 9 rows and a 300-pixel list, 48 * 9 - 300 = 132.
        int end = list.getChildAt(0).getHeight() * list.getCount() - list.getHeight();
        list.scrollListBy(end);        // the views of the top rows now show the bottom ones
        // Settling lets the list rebind its recycled views before the check, so a switch left on a
        // reused view would show up on the wrong row.
        StandInHost.settle();
        switchesOnTheirRows(app, list);
        // Scrolling back reuses the views once more, so the check runs in both directions.
        list.scrollListBy(-end);
        StandInHost.settle();
        switchesOnTheirRows(app, list);
    }

    @Test
    public void resetDialogResetsTheTappedBulbAndDropsAResetBridgeAfterFiveSeconds() {
        App app = new App(2);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.associated(one, two);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        row(app, R.string.reset_to_default_label);
        Dialog dialog = app.dialog();
        ListView found = (ListView) dialog.findViewById(R.id.bledevicelist);
        // 1.5 seconds of scanning collects the adverts the list is built from.
        StandInHost.pass(1500);
        assertEquals(3, found.getAdapter().getCount()); // the bridge and the two bulbs, by their adverts

        // Picking a row connects to that device; the reset button turns visible only once that is
        // done, which the next line waits for.
        shadowOf(found).clickFirstItemContainingText("Bulb 1");
        app.until(() -> dialog.findViewById(R.id.resetToDefault).getVisibility() == View.VISIBLE, 3000);
        ((EditText) dialog.findViewById(R.id.resetProductNo)).setText("RST01");
        app.click(dialog.findViewById(R.id.resetToDefault));
        assertFalse(one.associated);
        assertEquals(1, one.resets);
        assertTrue(two.associated);
        // The last bytes written over the bulb's GATT connection equal the typed text, so the
        // product number goes out unchanged.
        assertEquals("RST01", new String(shadowOf(BleWrapperInstance.getInstance().getBleWrapper()
                .findBleDeviceByAddress(one.device.getAddress()).getGatt()).getLatestWrittenBytes()));
        assertTrue(app.toast().contains(one.device.getAddress() + " was finished successfully"));

        // Five seconds after a bulb's reset the bridge is still connected: only a reset of the
        // bridge device itself drops it.
        StandInHost.pass(5000);
        assertEquals(app.mesh.bridge, app.activity.getBridgeDevice()); // a reset bulb leaves the bridge
        shadowOf(found).clickFirstItemContainingText("Mesh Bridge");
        app.until(() -> dialog.findViewById(R.id.resetToDefault).getVisibility() == View.VISIBLE, 3000);
        app.click(dialog.findViewById(R.id.resetToDefault));
        // The bridge counts one reset, and the two waits that follow pin down when it is dropped.
        assertEquals(1, app.mesh.bridgeResets);
        // At 4.8 seconds the bridge is still kept; at 5.1 seconds (4800 + 300) it is gone, so the
        // drop comes close to five seconds after the reset.
        StandInHost.pass(4800);
        assertEquals(app.mesh.bridge, app.activity.getBridgeDevice());
        StandInHost.pass(300);
        assertNull(app.activity.getBridgeDevice());
    }

    @Test
    public void aResetWriteAnsweredAfterTheAppClosedIsDroppedQuietly() {
        App app = new App(1);
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        row(app, R.string.reset_to_default_label);
        Dialog dialog = app.dialog();
        StandInHost.pass(1500);
        shadowOf((ListView) dialog.findViewById(R.id.bledevicelist)).clickFirstItemContainingText("Bulb 1");
        app.until(() -> dialog.findViewById(R.id.resetToDefault).getVisibility() == View.VISIBLE, 3000);
        app.click(dialog.findViewById(R.id.resetToDefault));
        // The GATT object of the tapped bulb, taken from the shared BleWrapper instance, so a
        // write reply can be delivered to its callback by hand.
        BluetoothGatt gatt = BleWrapperInstance.getInstance().getBleWrapper()
                .findBleDeviceByAddress(bulb.device.getAddress()).getGatt();
        BluetoothGattCharacteristic reset = gatt.getService(UUID.fromString("00007877-0000-1000-8000-00805f9b34fb"))
                .getCharacteristic(UUID.fromString("00007888-0000-1000-8000-00805f9b34fb"));

        // The toast count before the late reply; any toast shown for that reply would raise it.
        int toasts = ShadowToast.shownToastCount();
        // The activity is destroyed before the bulb answers, so the write callback arrives with no
        // activity to report to.
        app.controller.pause().stop().destroy();       // the user leaves; the bulb's reply comes late
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, reset, BluetoothGatt.GATT_SUCCESS);
        StandInHost.settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aResetWrapperMadeWithoutABridgeListsWhatItScansAndReadsFourByteValues() {
        App app = new App(1);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        row(app, R.string.reset_to_default_label);
        final int[] read = new int[1];
        // A wrapper built directly on the open reset dialog, with null where a bridge would go;
        // the callback keeps the last int value it is handed.
        BleWrapper wrapper = new BleWrapper((ResetBulbDialog) app.dialog(), null, new BleWrapperUiCallback.Null() {
            @Override
            public void uiNewValueForCharacteristic(BleWrapper.BleDeviceInfo device, BluetoothGattService service,
                    BluetoothGattCharacteristic ch, String hex, int value, byte[] raw, String time) {
                read[0] = value;
            }
        });
        wrapper.initialize();
        wrapper.startScanning();
        StandInHost.pass(1500);
        // The direct scan lists the bridge and the one bulb, both found by their adverts.
        assertEquals(2, wrapper.getDeviceInfo().size());   // the bridge and the bulb, by their adverts

        BleWrapper.BleDeviceInfo bulb = wrapper.findBleDeviceByAddress(app.mesh.bulbs.get(0).device.getAddress());
        wrapper.connect(bulb);
        // A characteristic with no properties or permissions is enough, since its value is set by
        // hand rather than read over the air.
        BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        value.setValue(new byte[] {1, 2, 3, 4});
        wrapper.getCharacteristicValue(bulb, value);
        // The four bytes become an int with the first byte lowest: {1, 2, 3, 4} gives 0x04030201.
        assertEquals(0x04030201, read[0]);
    }

    @Test
    public void eachManualRowOpensThatManualsPagesWithTheIndicator() {
        App app = new App(0);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        int[] titles = {R.string.operation_manual_light, R.string.operation_manual_scene,
                R.string.operation_manual_schedule, R.string.operation_manual_security, R.string.operation_manual_reset};
        // The arrays run in parallel: at index 0 the light manual must start OperationActivity
        // with type 1 and show 6 pages; at index 4 the reset manual gives type 6 and 4 pages.
        int[] types = {1, 2, 3, 4, 6};
        int[] pages = {6, 3, 2, 1, 4};
        for (int i = 0; i < titles.length; i++) {
            // The selector is opened afresh on each pass, because picking a manual closes it.
            row(app, R.string.operation_manual);
            Dialog selector = app.dialog();
            shadowOf((ListView) selector.findViewById(R.id.manual_list))
                    .clickFirstItemContainingText(app.activity.getString(titles[i]));
            StandInHost.settle();
            assertFalse(selector.isShowing());

            // The intent the selector started carries the manual's type in the "ProviderBundle"
            // extras.
            Intent intent = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(OperationActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getBundleExtra("ProviderBundle").getInt(FragmentConstant.OPERATION_TYPE));
            // The manual activity is built from that same intent, so the page count it shows
            // follows from the type passed.
            OperationActivity manual = Robolectric.buildActivity(OperationActivity.class, intent).setup().get();
            assertEquals(pages[i], ((ViewPager) manual.findViewById(R.id.manual_viewpager)).getAdapter().getCount());
            View indicator = manual.findViewById(R.id.manual_pagerIndicator);
            assertTrue(indicator instanceof PagerIndicator && indicator.isShown());
        }
    }

    @Test
    public void contactDialogShowsAndFiveTapsOnVersionAddTheHiddenRows() {
        App app = new App(0);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        row(app, R.string.contact);
        AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.activity.getString(R.string.contact_title), shadowOf(contact).getTitle().toString());
        assertTrue(App.text(contact.getWindow().getDecorView()).contains(app.activity.getString(R.string.contact_msg_info1)));
        // The neutral button closes the contact dialog.
        app.click(contact.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(contact.isShowing());

        // Four taps on the version row are not enough: the list still holds its six ordinary rows.
        for (int tap = 1; tap <= 4; tap++) {
            row(app, R.string.version);
        }
        assertEquals(6, rows(app).getAdapter().getCount());
        // The fifth tap adds the hidden rows.
        row(app, R.string.version);
        row(app, R.string.version); // further taps rebuild the same rows
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < rows(app).getAdapter().getCount(); i++) {
            labels.add((String) rows(app).getAdapter().getItem(i));
        }
        // Nine rows: the six ordinary ones plus data, discovery and advanced scan at indices 6, 7
        // and 8, with no duplicates after the sixth tap.
        assertEquals(9, labels.size());
        assertEquals(app.activity.getString(R.string.data), labels.get(6));
        assertEquals(app.activity.getString(R.string.discovery), labels.get(7));
        assertEquals(app.activity.getString(R.string.adv_scan_model), labels.get(8));
    }

    @Test
    public void dataDialogListsWhatTheBulbsSendUntilItsWaitEnds() {
        App app = new App(1);
        StandInBulb bulb = app.mesh.bulbs.get(0);
        app.associated(bulb);
        unlocked(app);
        row(app, R.string.data);
        // The dialog's first ListView holds one line for each piece of data received.
        ListView list = App.views(app.dialog().getWindow().getDecorView(), ListView.class).get(0);

        // Each byte shows as two lowercase hex digits joined by spaces: {5, 0xA6} becomes "05 a6".
        bulb.sendBlock(new byte[] {5, (byte) 0xA6});
        app.until(() -> list.getAdapter().getCount() == 1, 3000);
        assertEquals("0x8001: 05 a6", list.getAdapter().getItem(0));
        // The nineteen-byte stream adds three lines, taking the count from 1 to 4; the first of
        // them holds its first eight bytes.
        bulb.sendStream("nineteen bytes long".getBytes());
        app.until(() -> list.getAdapter().getCount() == 4, 3000);
        assertEquals("0x8001: 6e 69 6e 65 74 65 65 6e", list.getAdapter().getItem(1)); // "nineteen"

        // Once the ten-second wait is over the dialog stops listing, so a block sent afterwards
        // leaves the count at 4.
        StandInHost.pass(10000);
        bulb.sendBlock(new byte[] {7});
        StandInHost.pass(1000);
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void discoveryProbesTheAutomaticRangeAndRecoverPutsTheBulbsInTheGrid() {
        App app = new App(2);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.associated(one, two);
        for (StandInBulb bulb : app.mesh.bulbs) { // the app forgets them; the bulbs keep their ids
            // Selecting each id before removeDeviceLocally makes the app forget that bulb, while
            // the bulb keeps its id and association.
            app.activity.setSelectedDeviceId(bulb.deviceId);
            app.activity.removeDeviceLocally(null);
        }
        unlocked(app);
        row(app, R.string.discovery);
        Dialog dialog = app.dialog();
        // A count of 2, so the automatic search looks for two bulbs.
        typed(dialog, R.id.query_count, "2");
        app.click(dialog.findViewById(R.id.discovery_auto));
        Button recover = (Button) dialog.findViewById(R.id.discovery_recovery);
        // The recover button turns enabled when the search has finished, which is the signal to
        // read the list.
        app.until(recover::isEnabled, 5000);
        ListView found = (ListView) dialog.findViewById(R.id.querylist);
        assertEquals(2, found.getAdapter().getCount());
        // Each found row starts with the answering id and then the bulb's model text.
        assertTrue(App.text(found.getAdapter().getView(0, null, found)).startsWith("0x8001 " + StandInBulb.MODELS));

        // Recovery adds the found bulbs back to the app, and the light tab's grid then shows both.
        app.click(recover);
        app.tab(FragmentConstant.TYPE_FRAGMENT_LIGHT);
        List<String> lights = App.cells(app.shown(TabFragmentLight.class).getView().findViewById(R.id.lightpager));
        assertEquals(2, lights.size());
        assertTrue(lights.contains("Light 1") && lights.contains("Light 2"));
        // The recovered device takes the uuid hash that discovery read from the bulb.
        assertEquals(one.uuidHash, ((SingleDevice) app.activity.getDevice(one.deviceId)).getUuidHash());
    }

    @Test
    public void typedRangeMustBeValidAndIdsThatDoNotAnswerAreNotListed() {
        App app = new App(2);
        app.associated(app.mesh.bulbs.get(0), app.mesh.bulbs.get(1));
        unlocked(app);
        row(app, R.string.discovery);
        Dialog dialog = app.dialog();
        // The checkbox switches the dialog to a typed start and end.
        app.click(dialog.findViewById(R.id.querycheckbox));
        Button search = (Button) dialog.findViewById(R.id.discovery);
        // Each of these four ranges leaves the search button disabled; in the first one, the start
        // lies above the end.
        String[][] bad = {{"7", "5"}, {"5", "56"}, {"990", "1001"}, {"0", "3"}};
        for (String[] range : bad) {
            typed(dialog, R.id.query_start, range[0]);
            typed(dialog, R.id.query_end, range[1]);
            assertFalse(range[0] + ".." + range[1], search.isEnabled());
        }
        typed(dialog, R.id.query_start, "12");
        typed(dialog, R.id.query_end, "3");
        EditText start = (EditText) dialog.findViewById(R.id.query_start);
        // With the cursor after the first digit, DEL removes the "1" of "12", so the range becomes
        // 2..3.
        start.setSelection(1);
        key(start, KeyEvent.KEYCODE_DEL);              // "12" loses its first digit: 2..3
        // The button turns enabled after a deletion as well as after typing, so the range check
        // runs on every edit.
        assertTrue(search.isEnabled());

        app.click(search);
        Button recover = (Button) dialog.findViewById(R.id.discovery_recovery);
        app.until(recover::isEnabled, 40000); // 0x8003 is unanswered until its retries run out
        ListView found = (ListView) dialog.findViewById(R.id.querylist);
        // Of the range 2..3 only 0x8002 answers; 0x8003 is left out of the list once its retries
        // are spent.
        assertEquals(1, found.getAdapter().getCount());
        assertTrue(App.text(found.getAdapter().getView(0, null, found)).startsWith("0x8002 "));
    }

    @Test
    public void advancedScanSwitchSetsTheModeAndKeepsIt() {
        // The bridge is connected first, because the mode's scan runs only on a live connection.
        App app = new App(0).connected();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        unlocked(app);
        Switch scan = switchOf(app, R.string.adv_scan_model);
        assertFalse(scan.isChecked());
        app.click(scan);
        assertTrue(app.activity.getAdvancedScanMode());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size()); // the continuous mesh scan

        app.restart();
        // After the restart and a new connection the scan callback is back, because the mode was
        // kept.
        app.connected();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        unlocked(app);
        scan = switchOf(app, R.string.adv_scan_model);
        assertTrue(scan.isChecked());
        app.click(scan);
        assertFalse(app.activity.getAdvancedScanMode());
        // Turning the switch off clears the mode and stops the continuous scan.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void crashLogIsWrittenAlsoForAnExceptionWithoutMessage() throws Exception {
        List<String> passedOn = new ArrayList<String>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // the handler the Android runtime installs in every app process: it ends the process, so
        // the log must be written when the crash reaches it
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(log()));
        try {
            new App(0);
            // Building the App installs CatchHandler as the default handler, in front of the one
            // set above.
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CatchHandler);
            // Each crash runs on a thread of its own, so the handler is reached the way an
            // uncaught exception would reach it in the app.
            crash(new IllegalStateException("bulb gone"));
            crash(new NullPointerException());
            assertEquals(2, passedOn.size());
            // The message is directly followed by the first stack frame, this class's crashLog
            // method, so the log holds both.
            assertTrue(passedOn.get(0).contains("bulb gone" + SettingsTest.class.getName() + ".crashLog"));
            // An exception with no message is logged with "null" in the message's place, not
            // skipped.
            assertTrue(passedOn.get(1).contains("null" + SettingsTest.class.getName() + ".crashLog"));
        } finally {
            // Restores the process-wide handler so later tests run with the one they started with.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** What the crash logs hold now. */
    private static String log() {
        // Joins the text of every file in the crash folder, so one log string covers all crashes
        // written so far.
        String log = "";
        for (File file : new File(Environment.getExternalStorageDirectory(), "SmartGateway/crash").listFiles()) {
            try {
                log += new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // The checked exception is wrapped because log is called from the handler lambda,
                // which cannot throw one.
                throw new UncheckedIOException(e);
            }
        }
        return log;
    }

    /** Throws the exception on a thread of its own, uncaught. */
    private static void crash(RuntimeException e) throws InterruptedException {
        // The throw inside the lambda ends this thread, and the exception goes to the default
        // uncaught-exception handler.
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        // Join waits for the thread to end, and the handler runs on that thread before it ends, so
        // the log has been read by the time crash returns.
        thread.join();
    }

    @Test
    public void withNoBridgeTheAppRescansThenOffersToResetBluetooth() {
        // No bulbs and no bridge in range, so every scan comes back empty.
        App app = new App(StandInMesh.install(0, false));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // After the first ten-second scan: one toast, a single rescan and no dialog yet.
        StandInHost.pass(10000);
        assertEquals(app.activity.getString(R.string.bridge_not_found), app.toast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size()); // the rescan
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The second empty scan shows the second toast and the reset-Bluetooth dialog.
        AlertDialog reset = emptyScan(app);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.activity.getString(R.string.bluetooth_reset_message), shadowOf(reset).getMessage().toString());
        app.click(reset.getButton(DialogInterface.BUTTON_NEGATIVE)); // search again
        assertFalse(reset.isShowing());
        // After "search again" exactly one scan is running.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        StandInHost.pass(10000);
        reset = emptyScan(app);
        // Two more empty scans bring the toasts to four, and the dialog shows again.
        assertEquals(4, ShadowToast.shownToastCount());
        app.click(reset.getButton(DialogInterface.BUTTON_POSITIVE)); // restart Bluetooth
        // "Restart Bluetooth" turns the adapter off at once; 300 ms later the app asks to turn it
        // back on.
        assertFalse(adapter.isEnabled());
        StandInHost.pass(300);
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // The bridge comes into range before Bluetooth is back on, so the next scan finds it.
        app.mesh.bridgeComesInRange();
        shadowOf(adapter).setEnabled(true); // the user lets the system turn it on
        // Returning RESULT_OK to the enable request lets the app scan and connect to the bridge.
        shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, null);
        app.connected();
        assertEquals(app.mesh.bridge, app.activity.getBridgeDevice());
    }

    @Test
    public void cancelInTheResetBluetoothDialogStaysDisconnected() {
        App app = new App(StandInMesh.install(0, false));
        StandInHost.pass(10000);
        AlertDialog reset = emptyScan(app);
        // Neutral cancels: the dialog closes and the app stops searching.
        app.click(reset.getButton(DialogInterface.BUTTON_NEUTRAL));
        assertFalse(reset.isShowing());
        app.mesh.bridgeComesInRange();
        // Even with the bridge in range and 25 seconds gone, no connection is made, no toast is
        // added and no scan is running.
        StandInHost.pass(25000);
        assertNull(app.activity.getBridgeDevice());
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** The second empty scan in a row: its toast and the reset-Bluetooth dialog. */
    private static AlertDialog emptyScan(App app) {
        // One more ten-second scan period; the caller has already let the first one end, so this
        // one is the second empty scan in a row.
        StandInHost.pass(10000);
        assertEquals(app.activity.getString(R.string.bridge_not_found), app.toast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.bluetooth_reset_title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** The setting tab with its hidden rows: five taps on the version row. */
    private static void unlocked(App app) {
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        // Five taps are needed; four, as the contact test shows, leave the hidden rows out.
        for (int tap = 0; tap < 5; tap++) {
            row(app, R.string.version);
        }
    }

    /** Clears the field and types the digits, key by key, as a keyboard does. */
    private static void typed(Dialog dialog, int field, String digits) {
        EditText edit = (EditText) dialog.findViewById(field);
        // The cursor goes to the end, so each DEL removes the last character until the field is
        // empty.
        edit.setSelection(edit.length());
        while (edit.length() > 0) {
            key(edit, KeyEvent.KEYCODE_DEL);
        }
        for (char c : digits.toCharArray()) {
            // Digit keycodes run in order from KEYCODE_0, so '7' gives KEYCODE_0 + 7, which is
            // KEYCODE_7; only digits map this way.
            key(edit, KeyEvent.KEYCODE_0 + c - '0');
        }
        // Settling lets the dialog's handlers react to the new text before the caller checks the
        // buttons.
        StandInHost.settle();
    }

    private static void key(View view, int code) {
        // A key down and then a key up, as one keystroke.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static ListView rows(App app) {
        return (ListView) app.shown(TabFragmentSetting.class).getView().findViewById(R.id.settinglist);
    }

    /** Taps the setting row that shows the label. */
    private static void row(App app, int label) {
        // The first item containing the text is clicked, so a label that also appears inside an
        // earlier row's text would pick that earlier row.
        shadowOf(rows(app)).clickFirstItemContainingText(app.activity.getString(label));
        StandInHost.settle();
    }

    /** The label view of the setting row with that text, scrolled into view. */
    private static TextView label(App app, int label) {
        ListView list = rows(app);
        // The matching row is scrolled into view first, because the list has views only for the
        // rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(app.activity.getString(label))) {
                list.setSelection(i);
                StandInHost.settle();
            }
        }
        // Among the views now on screen, the row's label is the TextView with the setting_item id
        // and exactly that text.
        for (TextView view : App.views(list, TextView.class)) {
            if (view.getId() == R.id.setting_item && view.getText().toString().equals(app.activity.getString(label))) {
                return view;
            }
        }
        throw new AssertionError("no row " + app.activity.getString(label));
    }

    /** The switch on the setting row with that label. */
    private static Switch switchOf(App app, int label) {
        // The switch is found in the label's parent, which is the row that holds both.
        return App.views((View) label(app, label).getParent(), Switch.class).get(0);
    }

    /** Only the remember-mode and advanced-scan rows in view show a switch, one each. */
    private static void switchesOnTheirRows(App app, ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = App.text(list.getChildAt(i)).trim();
            boolean own = text.equals(app.activity.getString(R.string.remember_model))
                    || text.equals(app.activity.getString(R.string.adv_scan_model));
            // The row's text is the assertion message, so a failure names the row that has a
            // switch it should not have, or lacks one.
            assertEquals(text, own ? 1 : 0, App.views(list.getChildAt(i), Switch.class).size());
        }
    }

    /** The switch of the list row that shows the name. */
    private static Switch rowSwitch(ListView list, String name) {
        // Only rows on screen are searched, since the list has views just for those.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (App.text(row).trim().equals(name)) {
                return App.views(row, Switch.class).get(0);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A finger tap at the middle of the view, dispatched to its window as the screen does. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates, where the touch lands.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // The touch goes to the root view, which routes it to whatever view lies at that point, as
        // a real tap would.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event 50 ms later at the same point makes it a plain click, not a drag.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Half a second lets the click and what it posts run before the caller checks.
        StandInHost.pass(500);
    }
}
