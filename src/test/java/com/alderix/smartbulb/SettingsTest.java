package com.alderix.smartbulb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alderix.dialogResetBulb.BleWrapperInstance;
import com.alderix.jsonutils.FragmentConstant;
import com.alderix.pagerView.PagerIndicator;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 18 to 24 and 26 (the setting tab, the crash log) and the no-bridge paths of job 1. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void rememberModeRowSetsOneLightAndItsSwitchSetsAllLights() {
        App app = new App(2);
        StandInBulb one = app.mesh.bulbs.get(0);
        StandInBulb two = app.mesh.bulbs.get(1);
        app.associated(one, two);
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);

        tap(app, label(app, R.string.remember_model)); // the row's label, not its switch
        Dialog dialog = app.dialog();
        Switch light2 = rowSwitch((ListView) dialog.findViewById(R.id.rememberModelList), "Light 2");
        app.click(light2);
        app.until(() -> two.remember, 3000);
        assertFalse(one.remember);
        assertFalse(rememberSwitch(app).isChecked());

        dialog.dismiss();
        app.click(rememberSwitch(app));
        app.until(() -> one.remember && two.remember, 3000);
        assertTrue(app.activity.getRememberModeState());

        app.restart();
        app.tab(FragmentConstant.TYPE_FRAGMENT_SETTING);
        assertTrue(rememberSwitch(app).isChecked());
    }

    // ---------------------------------------------------------------- helpers

    private static ListView rows(App app) {
        return (ListView) app.shown(TabFragmentSetting.class).getView().findViewById(R.id.settinglist);
    }

    /** Taps the setting row that shows the label. */
    private static void row(App app, int label) {
        shadowOf(rows(app)).clickFirstItemContainingText(app.activity.getString(label));
        StandInHost.settle();
    }

    /** The label view of the shown setting row with that text. */
    private static TextView label(App app, int label) {
        for (TextView view : views(rows(app), TextView.class)) {
            if (view.getId() == R.id.setting_item && view.getText().toString().equals(app.activity.getString(label))) {
                return view;
            }
        }
        throw new AssertionError("no row " + app.activity.getString(label));
    }

    private static Switch rememberSwitch(App app) {
        return (Switch) views((View) label(app, R.string.remember_model).getParent(), Switch.class).get(0);
    }

    /** The switch of the list row that shows the name. */
    private static Switch rowSwitch(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (App.text(row).trim().equals(name)) {
                return views(row, Switch.class).get(0);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** A finger tap at the middle of the view, dispatched to its window as the screen does. */
    private static void tap(App app, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StandInHost.pass(500);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }
}
