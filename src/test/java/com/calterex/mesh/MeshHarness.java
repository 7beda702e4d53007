package com.calterex.mesh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A bound MeshService whose Handler records what reaches it, beside the stand-in mesh. */
final class MeshHarness {

    final StandInMesh mesh;
    final MeshService service = Robolectric.setupService(MeshService.class);
    private final List<Message> received = new ArrayList<Message>();

    MeshHarness(int bulbs) {
        mesh = StandInMesh.install(bulbs);
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain(null, msg.what);
                copy.setData(new Bundle(msg.getData()));
                received.add(copy);
            }
        });
        service.setLeScanCallback((device, rssi, record) -> service.processMeshAdvert(record, rssi));
    }

    MeshHarness connected() {
        service.connectBridge(mesh.bridge);
        await(MeshService.MESSAGE_LE_CONNECTED);
        return this;
    }

    /** Associates the bulb through the service; returns its new device id. */
    int associate(StandInBulb bulb) {
        service.associateDevice(bulb.uuidHash, 0);
        return await(MeshService.MESSAGE_DEVICE_ASSOCIATED).getInt(MeshService.EXTRA_DEVICE_ID);
    }

    /** Waits, in real time and with the looper clock still, for a message; takes it from the list. */
    Bundle await(int what) {
        Message msg = awaitMessage(what, 0);
        if (msg == null) {
            fail("no message " + what + " came; got " + whats());
        }
        return msg.getData();
    }

    /** Lets looper time pass a second at a time until the message comes (retries, timeouts). */
    Bundle awaitWithin(int what, int seconds) {
        for (int i = 0; i <= seconds; i++) {
            Message msg = awaitMessage(what, 50);
            if (msg != null) {
                return msg.getData();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        fail("no message " + what + " within " + seconds + " s; got " + whats());
        return null;
    }

    /** Waits in real time, with the looper clock still, until the condition holds. */
    void until(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        if (!condition.getAsBoolean()) {
            fail("condition not met");
        }
    }

    /** True when the message comes within a short real time; takes it from the list. */
    boolean comes(int what) {
        return awaitMessage(what, 100) != null;
    }

    private Message awaitMessage(int what, int rounds) {
        for (int i = 0; i < (rounds == 0 ? 1000 : rounds); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : received) {
                if (msg.what == what) {
                    received.remove(msg);
                    return msg;
                }
            }
            sleep();
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private List<Integer> whats() {
        List<Integer> whats = new ArrayList<Integer>();
        for (Message msg : received) {
            whats.add(msg.what);
        }
        return whats;
    }
}
