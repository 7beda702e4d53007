/*
 * Drives MainActivity under Robolectric against StandInMesh and the StandInHost clock to check the
 * app's start. It covers finding and connecting to the bridge, the request to enable Bluetooth and
 * both answers to it, the input rules of the network security dialog, and how the light tab pages
 * single lights and groups. It also checks what survives a restart. Most tests build an App with a
 * bulb count and act through the activity's public calls or its views. They advance host time with
 * StandInHost.pass or settle, then read results back from the activity, the StandInMesh bridge or
 * NetworkKeys.
 */
package com.alderix.smartbulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.alderix.alarm.AlarmModel;
import com.alderix.device.Device;
import com.alderix.jsonutils.FragmentConstant;
import com.alderix.ui.MainLight.MainActivity;
import com.alderix.ui.MainLight.TabFragmentLight;
import com.alderix.ui.MainLight.TabFragmentSetting;
import com.calterex.mesh.NetworkKeys;
import com.calterex.mesh.StandInBulb;
import com.calterex.mesh.StandInMesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The start, network security, the light lists, saved state. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startFindsTheBridgeAndConnects() {
        // With two bulbs in the mesh, the bridge the activity settles on must be the mesh's own
        // bridge device, and the action bar must carry the light control title.
        App app = new App(2).connected();
        assertEquals(app.mesh.bridge, app.activity.getBridgeDevice());
        assertEquals(app.activity.getString(R.string.light_control), app.activity.getActionBar().getTitle());
    }

    @Test
    public void withBluetoothOffTheAppAsksToEnableItAndConnectsOnceItIsOn() {
        // The mesh is installed and the default adapter switched off before buildActivity, because
        // setup() runs create, start and resume at once, so the very first start must see
        // Bluetooth disabled.
        StandInMesh.install(1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        StandInHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start has to ask the system to turn Bluetooth on through startActivityForResult with
        // request code 50; the shadow only records that request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(50, request.requestCode);

        // receiveResult finds the request code from the recorded intent, so passing request.intent
        // back delivers the answer as a reply to request 50. After a cancel and 12 s of host time,
        // no bridge is chosen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        StandInHost.pass(12000);
        assertNull(activity.getBridgeDevice());

        shadowOf(adapter).setEnabled(true); // the user lets the system turn it on
        // Only after the adapter is on does RESULT_OK lead to a connection, and the bridge must be
        // the adapter's device at StandInMesh.BRIDGE_ADDRESS.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        StandInHost.pass(12000);
        assertEquals(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInMesh.BRIDGE_ADDRESS),
                activity.getBridgeDevice());
    }

    @Test
    public void securityDialogSetsThePassPhraseAndRefusesBadInput() {
        // No bulbs are needed, and the security row lives on the setting tab.
        App app = new App(0).connected();
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        // An empty name and pass phrase are refused with the key_required toast, and no pass
        // phrase is set, so security() returns null.
        assertNull(security(app, "", ""));
        assertEquals(app.activity.getString(R.string.key_required), app.toast());
        // The name "my home" is refused with a different toast; since only the name is changed to
        // "home" below before OK succeeds, the refusal rests on the name.
        assertNull(security(app, "my home", "secret7"));
        assertEquals(app.activity.getString(R.string.key_required_limit_char), app.toast());

        Dialog dialog = app.dialog();
        assertTrue(dialog.isShowing());                // still up: the name is corrected in it
        ((EditText) dialog.findViewById(R.id.network_name)).setText("home");
        app.click(dialog.findViewById(R.id.network_assocoiation_ok));
        assertEquals("secret7", app.activity.getNetworkPassPhrase());
        assertFalse(dialog.isShowing());
        assertEquals("home", app.activity.getNetworkNamePhrase());
        // Once secret7 is accepted, NetworkKeys must report keys derived from it.
        assertTrue(NetworkKeys.derivedFrom("secret7"));

        app.activity.setSecurity("home", "secret7", true);   // a network that asks for authentication
        // Changing the pass phrase through the dialog on such a network is accepted, and
        // isAuthRequired is still true afterwards.
        assertEquals("secret8", security(app, "home", "secret8"));
        assertTrue(app.activity.isAuthRequired());
    }

    /** Opens the dialog from its setting row, types, taps OK; returns the pass phrase then set. */
    private static String security(App app, String name, String pass) {
        // The row is found by its text rather than its position; settle lets the dialog that the
        // click opens come up before it is read.
        ListView rows = (ListView) app.shown(TabFragmentSetting.class).getView().findViewById(R.id.settinglist);
        shadowOf(rows).clickFirstItemContainingText(app.activity.getString(R.string.security));
        StandInHost.settle();
        Dialog dialog = app.dialog();
        ((EditText) dialog.findViewById(R.id.network_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.network_pass)).setText(pass);
        app.click(dialog.findViewById(R.id.network_assocoiation_ok));
        // Returns whatever pass phrase the activity holds after OK, so a refused entry gives the
        // value from before, which is null on a fresh app.
        return app.activity.getNetworkPassPhrase();
    }

    @Test
    public void lightTabPagesTheLightsAndSwitchesToTheGroups() {
        // Thirteen lights are put straight into the activity with ids 0x8001 to 0x800D and second
        // arguments 1001 to 1013, without any association; the last is expected as "Light 13".
        App app = new App(0);
        for (int i = 1; i <= 13; i++) {
            app.activity.recoveryDeviceFromQuery(0x8000 + i, 1000 + i, StandInBulb.MODELS, false);
        }
        app.activity.addLightGroup("Kitchen");
        // The restart rebuilds the activity, so the tab read below is built from what these adds
        // left behind.
        app.restart();

        TabFragmentLight tab = app.shown(TabFragmentLight.class);
        ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.lightpager);
        // Thirteen lights take two pages, so one page holds fewer than 13; App.cells still finds
        // all 13 labels across the pages.
        assertEquals(2, pager.getAdapter().getCount());
        List<String> lights = App.cells(pager);
        assertEquals(13, lights.size());
        assertTrue(lights.contains("Light 13"));

        app.click(tab.getView().findViewById(R.id.select_group));
        // In group mode, the Kitchen group and the all_lights entry fit on a single page.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(2, App.cells(pager).size());
        assertTrue(App.cells(pager).contains("Kitchen"));
        assertTrue(App.cells(pager).contains(app.activity.getString(R.string.all_lights)));

        // Switching back to single mode brings back all 13 lights.
        app.click(tab.getView().findViewById(R.id.select_single));
        assertEquals(13, App.cells(pager).size());
    }

    @Test
    public void savedStateSurvivesARestart() {
        // One item of each saved kind is set before the restart: security, one light, a renamed
        // group with a scene view path, an alarm and a dynamic slot.
        App app = new App(0);
        app.activity.setSecurity("home", "secret7", false);
        app.activity.recoveryDeviceFromQuery(0x8001, 4242, StandInBulb.MODELS, false);
        Device group = app.activity.addLightGroup("Kitchen");
        app.activity.setDeviceName(group.getDeviceId(), "Dining");
        // The new group already holds sceneId2, since its membership entry is read and changed
        // without being added first.
        app.activity.getDevice(group.getDeviceId()).getSceneMembership().get("sceneId2").setViewPath(Uri.parse("content://media/7"));
        AlarmModel alarm = new AlarmModel();
        alarm.name = "Wake";
        app.activity.addAlarm(alarm);
        app.activity.addDynamic("DynamicFragment1", "sceneId2", 30);

        app.restart();
        assertEquals("secret7", app.activity.getNetworkPassPhrase());
        // getDevices counts only the one light; the group is reached by its id and must carry its
        // new name.
        assertEquals(1, app.activity.getDevices().size());
        assertEquals("Dining", app.activity.getDevice(group.getDeviceId()).getName());
        assertEquals("content://media/7",
                app.activity.getDevice(group.getDeviceId()).getSceneMembership().get("sceneId2").getViewPath().toString());
        assertEquals("Wake", app.activity.getAllAlarm().get(0).name);
        assertEquals(30, app.activity.getAllDynamics().get("DynamicFragment1").getDynamicSecond());
        assertTrue(NetworkKeys.derivedFrom("secret7"));
    }
}
