package com.alderix.smartbulb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.alderix.ui.MainLight.MainActivity;
import com.calterex.mesh.StandInBulb;
import com.calterex.mesh.StandInMesh;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app as a user meets it: MainActivity started by the host beside the stand-in mesh. */
final class App {

    final StandInMesh mesh;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    App(int bulbs) {
        this(StandInMesh.install(bulbs));
    }

    App(StandInMesh mesh) {
        this.mesh = mesh;
        StandInHost.prepare();
        launch();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StandInHost.answerBluetoothRequest(activity);
        StandInHost.settle();
    }

    /** Waits (looper time) until the app is connected to the bridge. */
    App connected() {
        until(() -> activity.getBridgeDevice() != null, 15000);
        return this;
    }

    /**
     * Associates the bulbs one after the other through the calls the association screen makes
     * (associateDevice, then the end of the batch that writes their scenes); returns the app.
     */
    App associated(StandInBulb... bulbs) {
        connected();
        for (StandInBulb bulb : bulbs) {
            activity.associateDevice(bulb.uuidHash);
            until(() -> bulb.associated && activity.getDevice(bulb.deviceId) != null, 10000);
        }
        activity.addDeviceWithSceneToQueue(null, true);
        StandInHost.pass(500);
        return this;
    }

    /** The app is closed and started anew. */
    void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    /** The user leaves the app for a moment and comes back: the screens stop and start again. */
    void away() {
        controller.pause().stop().restart().resume();
        StandInHost.settle();
    }

    /** Lets looper time pass until the condition holds; fails after the given time. */
    void until(BooleanSupplier condition, long millis) {
        for (int i = 0; i < 80; i++) { // real time first: the app's threads may still be at work
            StandInHost.settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        for (long t = 0; t <= millis; t += 100) {
            StandInHost.pass(100);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("not within " + millis + " ms");
    }

    void tab(String tag) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        StandInHost.settle();
    }

    /** The shown fragment of that type. */
    <T extends Fragment> T shown(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden() && f.getView() != null) {
                return type.cast(f);
            }
        }
        fail("no " + type.getSimpleName() + " shown");
        return null;
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        StandInHost.settle();
    }

    void click(View view) {
        view.performClick();
        StandInHost.settle();
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The labels of every cell of every grid under the view, in order. */
    static List<String> cells(View root) {
        List<String> out = new ArrayList<String>();
        for (GridView grid : views(root, GridView.class)) {
            Adapter adapter = grid.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.add(text(adapter.getView(i, null, grid)).trim());
            }
        }
        return out;
    }

    /** The texts of the visible text views under the view, space separated. */
    static String text(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Taps the grid cell with that label under the view. */
    void tapCell(View root, String label) {
        cell(root, label, true);
    }

    /** The cell with that label in the grids under the view, built as its grid builds it. */
    static View cell(View root, String label) {
        return cell(root, label, false);
    }

    private static View cell(View root, String label, boolean tap) {
        for (GridView grid : views(root, GridView.class)) {
            for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                View cell = grid.getAdapter().getView(i, null, grid);
                if (text(cell).trim().equals(label)) {
                    if (tap) {
                        grid.performItemClick(cell, i, i);
                        StandInHost.settle();
                    }
                    return cell;
                }
            }
        }
        fail("no cell " + label);
        return null;
    }

    /** The views of that type under the view, itself included, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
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
