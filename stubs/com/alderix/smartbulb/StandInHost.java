package com.alderix.smartbulb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calterex.mesh.MeshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * STAND-IN, not product code: the part of the Android system that Robolectric leaves to whoever
 * runs the app. It makes MeshService bindable, grants the location permission the user would
 * grant, answers the Bluetooth enable request as the system does, and lets time pass.
 */
public final class StandInHost {

    private StandInHost() {
    }

    /** Before the app starts: MeshService can be bound, location is granted. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        MeshService service = Robolectric.setupService(MeshService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class),
                service.onBind(new Intent(app, MeshService.class)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Answers the activity's request to enable Bluetooth: OK when the adapter is on, as the system
     * does; the user's refusal when it is off. Returns false when no such request was made.
     */
    public static boolean answerBluetoothRequest(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null || !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            return false;
        }
        boolean on = BluetoothAdapter.getDefaultAdapter().isEnabled();
        shadow.receiveResult(request.intent, on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    /** Lets time pass on the main looper, a tenth of a second at a time, with the app's threads running. */
    public static void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs what is due on the main looper until the app's background threads are quiet. */
    public static void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
