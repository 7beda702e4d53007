package com.calterex.mesh;

import android.content.Context;
import android.os.PowerManager;

/**
 * The outgoing bearer: writes MTL frames to the bridge and holds a wake lock while an
 * acknowledged request waits for its answer.
 */
final class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();

    private PowerManager.WakeLock wakeLock;

    static ConnectionManager getInstance() {
        return instance;
    }

    /** Writes one frame to the bridge, split into segments the bridge characteristics take. */
    void sendData(byte[] frame) {
        BridgeController bridge = BridgeController.getInstance();
        for (int offset = 0; offset < frame.length; offset += BridgeController.SEGMENT_SIZE) {
            int length = Math.min(BridgeController.SEGMENT_SIZE, frame.length - offset);
            byte[] segment = new byte[length];
            System.arraycopy(frame, offset, segment, 0, length);
            bridge.writeSegment(segment, offset + length == frame.length);
        }
    }

    synchronized void setWakeLock(boolean hold) {
        if (wakeLock == null) {
            Context context = BridgeController.getInstance().getContext();
            if (context == null) {
                return;
            }
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mesh:ConnectionManager");
        }
        if (hold) {
            wakeLock.acquire();
        } else if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
