/*
 * Round-trips an ACK through toBytes and the byte-array constructor, checking every header field
 * and the data. A packet decoded from too few bytes, a wrong first byte or a length field larger
 * than the data it holds must come out with messageId 0 and null data.
 */
package com.quatezo.switcher.android.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SWUdpPakcetTest {

    @Test
    public void packetsRoundTripAndBadOnesDecodeToNothing() {
        SWUdpPakcet ack = SWUdpPakcet.addRetry(SWUdpPakcet.createACK((short) 0x1234));
        ack.uniqueID = -7;
        byte[] bytes = ack.toBytes();
        // 12 header bytes plus 2 data bytes, which hold the acknowledged id 0x1234 high byte
        // first, as the data check below shows.
        assertEquals(12 + 2, bytes.length);

        SWUdpPakcet decoded = new SWUdpPakcet(bytes);
        assertEquals(-7, decoded.uniqueID);
        assertEquals(ack.messageId, decoded.messageId);
        assertEquals(SWUdpPakcet.MESSGAE_CODE_ACK, SWUdpPakcet.readByteUnsignedValue(decoded.messageCode));
        // The one addRetry call shows after decoding as a retryCount of 1.
        assertEquals(1, decoded.retryCount);
        assertEquals(1, decoded.ackFlags);
        assertArrayEquals(new byte[] {0x12, 0x34}, decoded.data);

        // A received datagram lies in a larger buffer: the length field bounds the data.
        byte[] buffer = new byte[1024];
        System.arraycopy(bytes, 0, buffer, 0, bytes.length);
        assertArrayEquals(new byte[] {0x12, 0x34}, new SWUdpPakcet(buffer).data);

        SWUdpPakcet tooShort = new SWUdpPakcet(new byte[10]);
        assertEquals(0, tooShort.messageId);
        assertNull(tooShort.data);

        // 0x54 in place of 0x55 as the first byte makes the decoder reject the packet, so the
        // checked fields stay at their defaults.
        bytes[0] = 0x54;
        SWUdpPakcet unsynced = new SWUdpPakcet(bytes);
        assertEquals(0, unsynced.messageId);
        assertEquals(0, unsynced.messageCode);
        assertNull(unsynced.data);

        bytes[0] = 0x55;
        bytes[11] = 9; // claims 9 data bytes, holds 2
        SWUdpPakcet truncated = new SWUdpPakcet(bytes);
        assertEquals(0, truncated.messageId);
        assertNull(truncated.data);
    }
}
