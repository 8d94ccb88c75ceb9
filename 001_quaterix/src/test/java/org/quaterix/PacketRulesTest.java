package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.tcp.OFDTCPThread;

import stubs.Harness;
import stubs.OfdServer;

/** The rules 001's jobs rest on: Pirit packet parsing and CRC, TCP frames in parts, the 77/84 choice. */
public class PacketRulesTest {

    /** a 0x45 TCP frame to 127.0.0.1:port, part `part` of `parts`, XOR at [10] */
    static byte[] frame(int port, int part, int parts, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[] {0x45}, 40 + payload.length);
        f[2] = (byte) f.length;
        f[3] = (byte) (f.length >> 8);
        f[16] = 127;
        f[19] = 1;
        f[22] = (byte) port;
        f[23] = (byte) (port >> 8);
        f[24] = (byte) part;
        f[28] = (byte) parts;
        System.arraycopy(payload, 0, f, 40, payload.length);
        byte x = 0;
        for (byte b : f) {
            x ^= b;
        }
        f[10] = x;
        return f;
    }

    /** the next packet OFDTCPThread has for the printer, waiting up to 5 s */
    static ComPacket response(ProxyModel model) throws InterruptedException {
        ComPacket p = null;
        for (int i = 0; i < 100 && (p = model.getTcpResponsePacket()) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(p);
        return p;
    }

    @Test
    void readerSplitsRequestsRepliesEnqAndFramesAndChecksCrc() throws Exception {
        List<ComPacket> got = new ArrayList<ComPacket>();
        PackageReader pos = new PackageReader(true, got::add);
        byte[] request = Harness.request(0x31, "02", "1");
        pos.write(request, 5);
        pos.write(Arrays.copyOfRange(request, 5, request.length), request.length - 5);
        assertEquals(1, got.size());
        assertEquals(0x31, (int) got.get(0).getPacketId());
        assertEquals("02", got.get(0).getPacketCommand());
        assertArrayEquals(request, ProxyModel.makeCommand(2, (byte) 0x31, ComPacket.STATUS.END, "1").getPacketBody());

        PackageReader printer = new PackageReader(false, got::add);
        byte[] reply = "\u0002\u0001020002\u001c570\u001c\u0003XX".getBytes();
        byte[] tcp = frame(21000, 1, 1, "fd".getBytes());
        byte[] all = new byte[reply.length + 1 + tcp.length];
        System.arraycopy(reply, 0, all, 0, reply.length);
        all[reply.length] = 0x05;
        System.arraycopy(tcp, 0, all, reply.length + 1, tcp.length);
        printer.write(all, all.length);
        assertEquals(4, got.size());
        assertEquals("00", got.get(1).getErrorCodeValue());
        assertEquals("570", got.get(1).getPacketValueByIndex(1));
        assertEquals("570", got.get(1).getSerialNumberValue()); // the field between the first two FS
        assertTrue(got.get(2).testCommand((byte) 0x05));
        ComPacket frame = got.get(3);
        assertEquals(ComPacket.STATUS.ENDTCP, frame.getStatus());
        assertEquals(21000, frame.getTcpHeader().getDstPort());
        assertTrue(frame.checkTcpCrc());
        printer.write(tcp, 41); // a frame over two reads keeps its header
        printer.write(Arrays.copyOfRange(tcp, 41, tcp.length), 1);
        assertEquals(21000, got.get(4).getTcpHeader().getDstPort());
        byte[] bare = Arrays.copyOf(frame(21000, 1, 1, new byte[0]), 41); // header only, then ENQ
        bare[40] = 0x05;
        printer.write(bare, bare.length);
        assertEquals(40, got.get(5).getPacketBody().length);
        assertTrue(got.get(6).testCommand((byte) 0x05));
        tcp[41] ^= 1;
        assertFalse(new ComPacket(tcp).checkTcpCrc());

        pos.write(request, 5); // a request cut off, then more than 30 s of silence
        Field last = PackageReader.class.getDeclaredField("lastPacketTime");
        last.setAccessible(true);
        last.setLong(pos, 0);
        pos.write(request, request.length);
        assertArrayEquals(request, got.get(7).getPacketBody());
    }

    @ParameterizedTest
    @CsvSource({"562,true,84", "563,true,77", "600,true,77", "601,true,84", "570,false,84"})
    void framePartsGoToOfdAsOneMessageAndAnswerIs77Or84(String version, boolean hexData, String command) throws Exception {
        try (OfdServer ofd = new OfdServer(0)) {
            ofd.start();
            ProxyModel model = new ProxyModel();
            model.setKktVersion(version);
            model.setHexData(hexData);
            Thread tcp = new Thread(new OFDTCPThread(model));
            tcp.start();
            byte[] message = OfdServer.message(new byte[30], "fiscal document".getBytes());
            model.sendCommandToTCP(new ComPacket(frame(ofd.port(), 1, 2, Arrays.copyOf(message, 20)), ComPacket.STATUS.ENDTCP, null, "", null));
            model.sendCommandToTCP(new ComPacket(frame(ofd.port(), 2, 2, Arrays.copyOfRange(message, 20, message.length)),
                    ComPacket.STATUS.ENDTCP, null, "", null));
            assertArrayEquals(message, ofd.received.poll(5, TimeUnit.SECONDS));
            byte[] answer = OfdServer.message(new byte[30], "re:fiscal document".getBytes());
            ComPacket first = response(model);
            assertEquals(command, first.getPacketCommand());
            if (command.equals("77")) {
                assertArrayEquals(Harness.request(0x76, "77", "" + answer.length, DatatypeConverter.printHexBinary(answer), "30"),
                        first.getPacketBody());
            } else {
                assertArrayEquals(Harness.request(0x76, "84", "" + answer.length), first.getPacketBody());
                byte[] raw = response(model).getPacketBody();
                assertArrayEquals(answer, Arrays.copyOfRange(raw, 40, raw.length));
            }
            tcp.interrupt();
        }
    }
}
