package com.alderix.smartbulb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.alderix.jsonutils.FragmentConstant;
import com.alderix.ui.MainLight.MainActivity;
import com.calterex.mesh.StandInMesh;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README): runs MainActivity under Robolectric, the app's host here, beside the
 * stand-in bridge and two unassociated bulbs, and prints what the screen shows. It does the
 * host's part only: it binds the service, answers the Bluetooth request and lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StandInMesh mesh = StandInMesh.install(2);
        StandInHost.prepare();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInHost.answerBluetoothRequest(activity);
        StandInHost.pass(12000);

        System.out.println("== Smart Bulb ==");
        System.out.println("Action bar: " + activity.getActionBar().getTitle());
        // Robolectric's TabHost keeps the tabs as specs and draws no labels: read them there
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        StringBuilder labels = new StringBuilder();
        for (String tag : new String[] {FragmentConstant.TYPE_FRAGMENT_LIGHT, FragmentConstant.TYPE_FRAGMENT_SCENE,
                FragmentConstant.TYPE_FRAGMENT_ALARM, FragmentConstant.TYPE_FRAGMENT_SETTING}) {
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tag);
            labels.append(labels.length() == 0 ? "" : " | ").append(shadowOf(spec).getIndicatorLabel())
                    .append(tag.equals(tabHost.getCurrentTabTag()) ? " (shown)" : "");
        }
        System.out.println("Tabs: " + labels);
        System.out.println("Bridge: " + (activity.getBridgeDevice() == null ? "not connected"
                : activity.getBridgeDevice().getName() + " " + activity.getBridgeDevice().getAddress()));
        System.out.println("Screen: " + texts(activity.findViewById(R.id.realtabcontent)).trim());
        System.out.println("Lights known: " + activity.getDevices().size() + "; bulbs in range, unassociated: "
                + mesh.bulbs.size());
    }

    /** The texts of the shown views, in layout order. */
    private static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() == 0 ? "" : " [" + text + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
