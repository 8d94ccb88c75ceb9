/*
 * Builds frames with PiritPrinter.frame and feeds them to PackageReader and TcpHeader. A frame is
 * a 40-byte header (length at 2..3, XOR at 10) followed by the payload; it is cut by its length
 * field and checked by XOR over all its bytes. The answer header swaps the request's source and
 * destination.
 */
package org.quaterix.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.PiritPrinter;

/** The printer's 0x45 TCP frame: how PackageReader cuts it, its XOR check and the header of the answer. */
class TcpFrameTest {

    /**
     * Hands over the whole frame in one write and requires exactly one packet out of it.
     */
    static ComPacket read(byte[] frame) {
        List<ComPacket> packets = new ArrayList<>();
        new PackageReader(false, packets::add).write(frame, frame.length);
        assertEquals(1, packets.size());
        return packets.get(0);
    }

    @Test
    void frameIsCutByItsLengthAndHeaderRead() {
        // A 3-byte payload, so the length field holds 40 + 3 = 43, and the packet body keeps the
        // header as well.
        ComPacket packet = read(PiritPrinter.frame("127.0.0.1", 21101, new byte[] {2, 3, 5}));
        assertEquals(ComPacket.STATUS.ENDTCP, packet.getStatus());
        assertEquals(43, packet.getPacketBody().length);
        TcpHeader header = packet.getTcpHeader();
        assertEquals("127.0.0.1", header.getDstIp());
        assertEquals(21101, header.getDstPort());
        assertEquals(43, header.getLen());
        assertEquals(1L, (long) header.getSeqNo());
        assertEquals(1L, (long) header.getArcNo());
    }

    @Test
    void headerOnlyFrameEndsAtItsLastByte() {
        // An empty payload gives a 40-byte frame; the extra ACK after it must come out as a second
        // packet, so the reader stops at the length field, not at the end of input.
        byte[] frame = java.util.Arrays.copyOf(PiritPrinter.frame("10.1.2.3", 7777, new byte[0]), 41);
        frame[40] = PackageReader.ACK;
        List<ComPacket> packets = new ArrayList<>();
        new PackageReader(false, packets::add).write(frame, frame.length);
        assertEquals(2, packets.size());
        assertEquals(40, packets.get(0).getPacketBody().length);
        assertTrue(packets.get(1).testCommand(PackageReader.ACK));
    }

    @Test
    void xorAtByte10GuardsTheWholeFrame() {
        byte[] frame = PiritPrinter.frame("10.1.2.3", 7777, new byte[] {1, 2, 3});
        assertTrue(read(frame.clone()).checkTcpCrc());
        // frame sets byte 10 so all bytes XOR to zero; flipping one bit of payload byte 41 leaves
        // the XOR nonzero.
        frame[41] ^= 0x40;
        assertFalse(read(frame).checkTcpCrc());
    }

    @Test
    void answerHeaderGoesBackToTheSenderAsOnePart() {
        byte[] frame = PiritPrinter.frame("10.1.2.3", 7777, new byte[] {1});
        // The part fields become 2 and 3, yet the answer below reports 1 and 1.
        frame[24] = 2;
        frame[28] = 3;
        TcpHeader answer = new TcpHeader(new TcpHeader(frame).asResponse(100));
        assertEquals("10.0.0.7", answer.getDstIp());
        assertEquals(57, answer.getDstPort());
        assertEquals(100, answer.getLen());
        assertEquals(1L, (long) answer.getSeqNo());
        assertEquals(1L, (long) answer.getArcNo());
        assertEquals(10, answer.getBody()[12]);
        assertEquals(3, answer.getBody()[15]);
        assertEquals(7777, (answer.getBody()[20] & 0xFF) | (answer.getBody()[21] & 0xFF) << 8);
    }
}
