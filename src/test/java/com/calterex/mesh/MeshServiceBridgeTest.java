/*
 * Tests that exercise the mesh library's model calls and MeshService methods against StandInMesh
 * and StandInBulb, reading the answers as messages that reach the service's handler. Each test
 * builds a MeshHarness with a set number of bulbs, connects it to the bridge and, where it needs a
 * device id, associates a bulb through the harness first. await takes a message that comes without
 * moving the looper clock, awaitWithin moves that clock a second at a time so retries and timeouts
 * can expire, and comes checks briefly for a message that should not arrive. StandInBulb fields
 * show what each command did on the bulb side.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;

/** The mesh library's public calls, through MeshService, over the stand-in bridge and bulbs. */
@RunWith(RobolectricTestRunner.class)
public class MeshServiceBridgeTest {

    @Test
    public void connectAndDisconnectReachTheHandler() {
        MeshHarness h = new MeshHarness(0).connected();
        h.service.disconnectBridge();
        h.await(MeshService.MESSAGE_LE_DISCONNECTED);
    }

    @Test
    public void aMessageForAServiceGoneSinceIsDropped() throws InterruptedException {
        MeshHarness first = new MeshHarness(0).connected();
        // The handler the packet controller holds for the first service, kept here to send it a
        // message later.
        Handler oldHandler = PacketController.getInstance().clientHandler;
        WeakReference<MeshService> oldService = new WeakReference<MeshService>(first.service);
        // The first service is destroyed and its harness is dropped, so only the weak reference
        // points to it.
        first.service.onDestroy();
        first = null;
        new MeshHarness(0).connected(); // the next service takes the bridge over
        // Up to 50 rounds of garbage collection, 20 ms apart, give the old service a chance to be
        // collected.
        for (int i = 0; i < 50 && oldService.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        // The service must have been collected, so the handler the controller held does not keep
        // it alive.
        assertNull(oldService.get());
        // A message sent to the old handler now finds no service; the test passes if handling it
        // throws nothing.
        oldHandler.sendEmptyMessage(MeshService.MESSAGE_DEVICE_ASSOCIATED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveredBulbIsAssociatedWithProgressAndGetsItsDeviceId() {
        MeshHarness h = new MeshHarness(1).connected();
        StandInBulb bulb = h.mesh.bulbs.get(0);
        // With the discovery filter on, the bulb's advert produces a discovery message within two
        // seconds of looper time.
        h.service.setDeviceDiscoveryFilterEnabled(true);
        Bundle found = h.awaitWithin(MeshService.MESSAGE_DEVICE_DISCOVERED, 2);
        assertEquals(bulb.uuid, ((ParcelUuid) found.getParcelable(MeshService.EXTRA_UUID)).getUuid());
        assertEquals(bulb.uuidHash, found.getInt(MeshService.EXTRA_UUIDHASH_31));
        h.service.setDeviceDiscoveryFilterEnabled(false);

        h.service.associateDevice(bulb.uuidHash, 0);
        // A second association with the same hash while the first is running throws.
        assertThrows(AssociationFailedException.class, () -> h.service.associateDevice(bulb.uuidHash, 0));
        assertTrue(h.await(MeshService.MESSAGE_ASSOCIATING_DEVICE).getInt(MeshService.EXTRA_PROGRESS_INFORMATION) > 0);
        Bundle associated = h.await(MeshService.MESSAGE_DEVICE_ASSOCIATED);
        assertEquals(bulb.uuidHash, associated.getInt(MeshService.EXTRA_UUIDHASH_31));
        assertTrue(bulb.associated);
        assertEquals(bulb.deviceId, associated.getInt(MeshService.EXTRA_DEVICE_ID));

        // the bulb holds the network key now: a light command reaches it
        LightModelApi.setRgb(bulb.deviceId, (byte) 10, (byte) 20, (byte) 30, (byte) 80, 0, true);
        Bundle state = h.await(MeshService.MESSAGE_LIGHT_STATE);
        assertEquals(bulb.deviceId, state.getInt(MeshService.EXTRA_DEVICE_ID));
        // The state message carries green as 20, and the bulb takes 80 as its level and 30 as its
        // blue, matching the setRgb arguments.
        assertEquals(20, state.getByte(MeshService.EXTRA_G));
        assertEquals(80, bulb.level);
        assertEquals(30, bulb.blue);
    }

    @Test
    public void associationEndsInTimeoutWhenTheBulbStopsAnsweringOrRefuses() {
        MeshHarness h = new MeshHarness(2).connected();
        StandInBulb silent = h.mesh.bulbs.get(0);
        silent.silent = true;
        h.service.associateDevice(silent.uuidHash, 0);
        // A silent bulb gives no answer, so after up to 20 seconds of looper time a timeout names
        // the association message as the one expected.
        Bundle timeout = h.awaitWithin(MeshService.MESSAGE_TIMEOUT, 20);
        assertEquals(MeshService.MESSAGE_DEVICE_ASSOCIATED, timeout.getInt(MeshService.EXTRA_EXPECTED_MESSAGE));

        StandInBulb refusing = h.mesh.bulbs.get(1);
        refusing.refusesAssociation = true;
        h.service.associateDevice(refusing.uuidHash, 0);
        // A refusal ends in the same timeout without any clock advance, and it carries the bulb's
        // uuid hash.
        Bundle refused = h.await(MeshService.MESSAGE_TIMEOUT);
        assertEquals(MeshService.MESSAGE_DEVICE_ASSOCIATED, refused.getInt(MeshService.EXTRA_EXPECTED_MESSAGE));
        assertEquals(refusing.uuidHash, refused.getInt(MeshService.EXTRA_UUIDHASH_31));
        assertFalse(refusing.associated);
    }

    @Test
    public void associationNeedsTheBulbsAuthorisationCode() {
        MeshHarness h = new MeshHarness(1).connected();
        StandInBulb bulb = h.mesh.bulbs.get(0);
        // The codes need more than 32 bits, which is why association takes a long.
        bulb.authCode = 0x123456789L;
        // A wrong code ends in a timeout and leaves the bulb unassociated; the right code then
        // associates it.
        h.service.associateDevice(bulb.uuidHash, 0x987654321L);
        assertEquals(MeshService.MESSAGE_DEVICE_ASSOCIATED,
                h.awaitWithin(MeshService.MESSAGE_TIMEOUT, 20).getInt(MeshService.EXTRA_EXPECTED_MESSAGE));
        assertFalse(bulb.associated);
        h.service.associateDevice(bulb.uuidHash, 0x123456789L);
        h.await(MeshService.MESSAGE_DEVICE_ASSOCIATED);
        assertTrue(bulb.associated);
    }

    @Test
    public void modelRequestsAreAnsweredWithTheirMessages() {
        MeshHarness h = new MeshHarness(1).connected();
        StandInBulb bulb = h.mesh.bulbs.get(0);
        int id = h.associate(bulb);

        LightModelApi.getState(id, (byte) 0);
        Bundle light = h.await(MeshService.MESSAGE_LIGHT_STATE);
        // A new bulb reports 2700 as its colour temperature and is powered on.
        assertEquals(2700, light.getInt(MeshService.EXTRA_COLOR_TEMP));
        assertEquals(PowerModelApi.PowerState.ON.ordinal(), light.getByte(MeshService.EXTRA_POWER_STATE));

        LightModelApi.setColorTemperature(id, 4000, 0);
        assertEquals(4000, h.await(MeshService.MESSAGE_LIGHT_STATE).getInt(MeshService.EXTRA_COLOR_TEMP));
        // Setting a colour temperature also puts the bulb into temperature mode.
        assertTrue(bulb.temperatureMode);

        PowerModelApi.setState(id, PowerModelApi.PowerState.OFF, true);
        assertEquals(PowerModelApi.PowerState.OFF.ordinal(),
                h.await(MeshService.MESSAGE_POWER_STATE).getByte(MeshService.EXTRA_POWER_STATE));
        assertFalse(bulb.power);
        PowerModelApi.getState(id, (byte) 0);
        assertEquals(id, h.await(MeshService.MESSAGE_POWER_STATE).getInt(MeshService.EXTRA_DEVICE_ID));

        FirmwareModelApi.getVersionInfo(id);
        Bundle firmware = h.await(MeshService.MESSAGE_FIRMWARE_VERSION);
        assertEquals(StandInBulb.FIRMWARE_MAJOR, firmware.getInt(MeshService.EXTRA_VERSION_MAJOR));
        assertEquals(StandInBulb.FIRMWARE_MINOR, firmware.getInt(MeshService.EXTRA_VERSION_MINOR));

        ConfigModelApi.getInfo(id, ConfigModelApi.DeviceInfo.VID_PID_VERSION);
        Bundle info = h.await(MeshService.MESSAGE_CONFIG_DEVICE_INFO);
        assertArrayEquals(new byte[] {0x0A, 0x1D}, info.getByteArray(MeshService.EXTRA_VID_INFORMATION));
        assertArrayEquals(new byte[] {0x0B, 0x01}, info.getByteArray(MeshService.EXTRA_PID_INFORMATION));
        ConfigModelApi.getInfo(id, ConfigModelApi.DeviceInfo.UUID_LOW);
        assertEquals(bulb.uuid.getLeastSignificantBits(),
                h.await(MeshService.MESSAGE_CONFIG_DEVICE_INFO).getLong(MeshService.EXTRA_DEVICE_INFORMATION));

        GroupModelApi.getNumModelGroupIds(id, LightModelApi.MODEL_NUMBER);
        // The bulb reports four group slots for the light model; writing group 7 at index 1 fills
        // slot 1.
        assertEquals(4, h.await(MeshService.MESSAGE_GROUP_NUM_GROUPIDS).getInt(MeshService.EXTRA_NUM_GROUP_IDS));
        GroupModelApi.setModelGroupId(id, LightModelApi.MODEL_NUMBER, 1, 0, 7);
        Bundle group = h.await(MeshService.MESSAGE_GROUP_MODEL_GROUPID);
        assertEquals(7, group.getInt(MeshService.EXTRA_GROUP_ID));
        assertEquals(1, group.getInt(MeshService.EXTRA_GROUP_INDEX));
        assertEquals(7, bulb.groups[1]);

        PingModelApi.ping(id, new byte[] {1, 2, 3, 4}, (byte) 5);
        Bundle ping = h.await(MeshService.MESSAGE_PING_RESPONSE);
        assertArrayEquals(new byte[] {1, 2, 3, 4}, ping.getByteArray(MeshService.EXTRA_PING_DATA));
        // The ping answer echoes the payload, and the TTL at receipt equals the TTL sent, 5.
        assertEquals(5, ping.getByte(MeshService.EXTRA_PING_TTL_AT_RX));

        AttentionModelApi.setState(id, true, 3000);
        assertTrue(h.await(MeshService.MESSAGE_ATTENTION_STATE).getBoolean(MeshService.EXTRA_ATTRACT_ATTENTION));
        assertTrue(bulb.attention);

        BearerModelApi.setState(id, 0, 1, true);
        Bundle bearer = h.await(MeshService.MESSAGE_BEARER_STATE);
        // Relay 0 and bearer 1 come back as sent, and the promiscuous flag is true.
        assertEquals(0, bearer.getInt(MeshService.EXTRA_RELAY_ENABLED));
        assertTrue(bearer.getBoolean(MeshService.EXTRA_PROMISCUOUS));
        BearerModelApi.getState(id);
        assertEquals(1, h.await(MeshService.MESSAGE_BEARER_STATE).getInt(MeshService.EXTRA_BEARER_ENABLED));

        FirmwareModelApi.setUpdateRequired(id);
        ConfigModelApi.resetDevice(id);
        PingModelApi.ping(id, new byte[] {9}, (byte) 1);
        // The sequence ends in a timeout within 15 seconds; by then the bulb holds the update flag
        // and has lost its association.
        h.awaitWithin(MeshService.MESSAGE_TIMEOUT, 15);
        assertTrue(bulb.updateRequired);
        assertFalse(bulb.associated);
    }

    @Test
    public void dataTravelsBothWays() {
        MeshHarness h = new MeshHarness(1).connected();
        StandInBulb bulb = h.mesh.bulbs.get(0);
        int id = h.associate(bulb);
        byte[] data = "nineteen bytes long".getBytes();

        DataModelApi.sendData(id, data, true);
        assertArrayEquals(data, h.await(MeshService.MESSAGE_DATA_SENT).getByteArray(MeshService.EXTRA_DATA));
        // The bulb receives the full nineteen bytes sent as a stream.
        assertArrayEquals(data, bulb.receivedStream);
        DataModelApi.sendData(id, new byte[] {7, 8}, false);
        // Two bytes go out as a block, but eleven bytes throw.
        assertThrows(IllegalArgumentException.class, () -> DataModelApi.sendData(id, new byte[11], false));

        bulb.sendBlock(new byte[] {5, 6});
        Bundle block = h.await(MeshService.MESSAGE_RECEIVE_BLOCK_DATA);
        assertArrayEquals(new byte[] {5, 6}, block.getByteArray(MeshService.EXTRA_DATA));
        assertEquals(id, block.getInt(MeshService.EXTRA_DEVICE_ID));
        // The block to the bulb arrives asynchronously, so the test waits for it before comparing.
        h.until(() -> bulb.receivedBlock != null);
        assertArrayEquals(new byte[] {7, 8}, bulb.receivedBlock);

        bulb.sendStream(data);
        // The first stream message holds the first eight bytes, and the end message gives the
        // total length of 19.
        assertArrayEquals("nineteen".getBytes(), h.await(MeshService.MESSAGE_RECEIVE_STREAM_DATA).getByteArray(MeshService.EXTRA_DATA));
        assertEquals(data.length, h.await(MeshService.MESSAGE_RECEIVE_STREAM_DATA_END).getInt(MeshService.EXTRA_DATA_LENGTH));
        // Fifteen seconds of looper time, long enough for a resend or timeout to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(h.comes(MeshService.MESSAGE_TIMEOUT)); // the end is acknowledged once, not resent
    }

    @Test
    public void unansweredRequestEndsInTimeoutAfterTheRetries() {
        MeshHarness h = new MeshHarness(0).connected();
        LightModelApi.getState(0x9000, (byte) 0);
        // After nine seconds the request is still being retried, so no timeout has come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(h.comes(MeshService.MESSAGE_TIMEOUT)); // still resending
        Bundle timeout = h.awaitWithin(MeshService.MESSAGE_TIMEOUT, 20);
        // The timeout names the light-state message it waited for and the id it was sent to.
        assertEquals(MeshService.MESSAGE_LIGHT_STATE, timeout.getInt(MeshService.EXTRA_EXPECTED_MESSAGE));
        assertEquals(0x9000, timeout.getInt(MeshService.EXTRA_DEVICE_ID));
    }

    @Test
    public void requestWaitingForAFreeWorkerIsAnsweredToItsDevice() {
        MeshHarness h = new MeshHarness(1).connected();
        int id = h.associate(h.mesh.bulbs.get(0));
        for (int i = 0; i < 10; i++) { // ten unanswered requests take every worker
            LightModelApi.getState(0x9000 + i, (byte) 0);
        }
        LightModelApi.getState(id, (byte) 0);
        // Once a worker frees up as the unanswered requests time out, the queued request is sent
        // and its answer carries the associated bulb's id.
        assertEquals(id, h.awaitWithin(MeshService.MESSAGE_LIGHT_STATE, 20).getInt(MeshService.EXTRA_DEVICE_ID));
    }

    @Test
    public void bridgeNotificationsCanBeSwitchedOff() {
        MeshHarness h = new MeshHarness(1).connected();
        StandInBulb bulb = h.mesh.bulbs.get(0);
        int id = h.associate(bulb);
        h.service.setBridgeNotificationsEnabled(false);
        // Switching notifications off is confirmed by a message with enabled set to false.
        assertFalse(h.await(MeshService.MESSAGE_BRIDGE_NOTIFICATIONS_ENABLED_CHANGED).getBoolean(MeshService.EXTRA_ENABLED));
        FirmwareModelApi.getVersionInfo(id);
        // With notifications off, the firmware reply does not reach the handler.
        assertFalse(h.comes(MeshService.MESSAGE_FIRMWARE_VERSION));
        h.service.setBridgeNotificationsEnabled(true);
        assertTrue(h.await(MeshService.MESSAGE_BRIDGE_NOTIFICATIONS_ENABLED_CHANGED).getBoolean(MeshService.EXTRA_ENABLED));
        // After they are switched back on, the firmware reply arrives within three seconds of
        // looper time.
        assertNotNull(h.awaitWithin(MeshService.MESSAGE_FIRMWARE_VERSION, 3));
    }
}
