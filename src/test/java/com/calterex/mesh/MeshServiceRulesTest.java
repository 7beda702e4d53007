/*
 * Checks MeshService's static short-code and UUID helpers, Packet's parcel round trip and the
 * setting range checks. Only the last test needs a service instance; the others call static
 * methods or Packet directly.
 */
package com.calterex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

/** The MeshService calls that need no bridge, and the packet rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MeshServiceRulesTest {

    // values b=1 ... P=17 ... F=5 H=9 (sum 32); every fifth character is a separator
    private static final String SHORT_CODE = "bBBB-BBPB-BBBB-BBBB-BBFH";

    @Test
    public void shortCodeGivesDeviceHashAndAuthorisationCode() {
        // Both values come from the one code, so a change in how either part is decoded breaks
        // this test.
        assertEquals((1 << 26) | 1, MeshService.getDeviceHashFromShortcode(SHORT_CODE));
        assertEquals((1L << 60) | 5, MeshService.getAuthorizationCode(SHORT_CODE));
    }

    @Test
    public void badShortCodesAreRejected() {
        assertThrows(IllegalArgumentException.class,
                () -> MeshService.getDeviceHashFromShortcode("bBBB-BBPB-BBBB-BBBB-BBFG")); // checksum
        assertThrows(IllegalArgumentException.class,
                () -> MeshService.getAuthorizationCode("bBBB-BBPB-BBBB-BBBB-BBFA")); // 'A' is no code letter
        assertThrows(IllegalArgumentException.class,
                () -> MeshService.getAuthorizationCode("bBBB-BBPB-BBBB-BBBB"));
    }

    @Test
    public void deviceHashIsTheLast31BitsOfTheUuidDigestLeastSignificantByteFirst() throws Exception {
        UUID uuid = UUID.fromString("0123abcd-4567-89ef-0011-223344556677");
        byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        // The UUID was written big endian, so after reversal reversed[0] is the lowest byte of
        // getLeastSignificantBits and the digest runs over the least significant byte first.
        byte[] reversed = new byte[16];
        for (int i = 0; i < 16; i++) {
            reversed[i] = bytes[15 - i];
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(reversed);
        // SHA-256 gives 32 bytes, so offset 28 reads the final four as a big-endian int. The mask
        // clears the sign bit, which keeps the expected hash in 0..0x7fffffff.
        int expected = ByteBuffer.wrap(digest, 28, 4).getInt() & 0x7fffffff;
        assertEquals(expected, MeshService.getDeviceHashFromUuid(uuid));
    }

    @Test
    public void packetKeepsItsTtlThroughAParcel() {
        Packet packet = new Packet(Packet.ProtocolId.MASP, new byte[] {1, 2}, -60, (byte) 5, 7L);
        Parcel parcel = Parcel.obtain();
        packet.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data. Rewinding lets createFromParcel read
        // the fields back from the start.
        parcel.setDataPosition(0);
        Packet copy = Packet.CREATOR.createFromParcel(parcel);
        assertEquals(5, copy.getTtl());
        assertEquals(7L, copy.getPacketId());
    }

    @Test
    public void settingsOutOfRangeAreRejected() {
        // setupService creates the service and runs its onCreate, so the setters act on a started
        // instance.
        MeshService service = Robolectric.setupService(MeshService.class);
        assertThrows(IllegalArgumentException.class, () -> service.setResendInterval(99));
        assertThrows(IllegalArgumentException.class, () -> service.setResendInterval(5001));
        assertThrows(IllegalArgumentException.class, () -> service.setRetryCount(-1));
        // As a short, 0x8000 is -32768, yet it is accepted below while 0 is refused, so the
        // address check is not a plain positive-number test.
        assertThrows(IllegalArgumentException.class, () -> service.setControllerAddress((short) 0));
        // The test refuses 99 and 5001 but accepts only 100 and 2000, so it pins the lower bound
        // exactly and leaves the upper one open.
        service.setResendInterval(100);
        service.setRetryCount(0);
        service.setControllerAddress((short) 0x8000);
        assertEquals((short) 0x8000, service.getControllerAddress());
        service.setResendInterval(2000);
        service.setRetryCount(5);
    }
}
