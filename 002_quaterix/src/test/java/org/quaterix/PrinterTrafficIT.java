package org.quaterix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.OfdServer;
import stubs.PiritPrinter;

/** The printer's network traffic, settings sync and image upload through a started 002. */
public class PrinterTrafficIT {
    static final String JAR = System.getProperty("jar");

    static PiritPrinter printer(Harness h, String... settings) throws Exception {
        h.pair(h.path("pos"), h.path("virtual"));
        h.pair(h.path("physical"), h.path("printer"));
        PiritPrinter printer = h.printer(h.path("printer"));
        for (String s : settings) {
            printer.settings.put(s.split("=")[0], s.split("=", 2)[1]);
        }
        return printer;
    }

    static Process start(Harness h, PiritPrinter printer, String... ini) throws Exception {
        String[] lines = Arrays.copyOf(ini, ini.length + 5);
        System.arraycopy(new String[] {"physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"),
                "fr_connection_type=COM", "start_agent=false", "log_level=DEBUG"}, 0, lines, ini.length, 5);
        h.ini(lines);
        Process p = h.start(JAR);
        assertTrue(printer.awaitRequest("02", 20000) != null, h.log());
        return p;
    }

    static String reply(Harness h, Harness.Pos pos) throws Exception {
        String r = pos.reply(10000);
        assertTrue(r != null, h.log());
        return r.substring(0, r.length() - 2);
    }

    static byte[] payload(byte[] frame) {
        return Arrays.copyOfRange(frame, 40, frame.length);
    }

    static byte[] msg(String body) {
        return OfdServer.message(new byte[30], body.getBytes(Harness.CP866));
    }

    @Test
    void ofdFrameGoesToServerAndAnswerComesBack() throws Exception {
        try (Harness h = new Harness(); OfdServer ofd = new OfdServer(0)) {
            ofd.start();
            PiritPrinter printer = printer(h);
            start(h, printer);
            assertTrue(printer.sendFrame("127.0.0.1", ofd.port(), msg("doc-1"), 20), h.log());
            assertArrayEquals(msg("doc-1"), ofd.received.poll(5, SECONDS));
            assertEquals("84 38", printer.awaitRequest("84", 5000), h.log());
            byte[] frame = printer.frames.poll(5, SECONDS);
            assertArrayEquals(msg("re:doc-1"), payload(frame));
            assertEquals(78, frame[2] & 0xFF);
            assertEquals("10.0.0.7", (frame[16] & 0xFF) + "." + frame[17] + "." + frame[18] + "." + frame[19]);
            assertEquals(ofd.port(), (frame[20] & 0xFF) | (frame[21] & 0xFF) << 8);

            assertTrue(printer.sendFrame("0.0.0.0", ofd.port(), msg("doc-2"), 20), h.log());
            assertEquals("84 0", printer.awaitRequest("84", 5000), h.log());
        }
    }

    @Test
    void markCheckGoesToOismAndFnKeyToOkp() throws Exception {
        try (Harness h = new Harness(); OfdServer oism = new OfdServer(0); OfdServer okp = new OfdServer(0)) {
            oism.start();
            okp.start();
            PiritPrinter printer = printer(h, "201=127.0.0.1", "202=" + oism.port(), "91=127.0.0.1", "92=" + okp.port(), "94=1");
            start(h, printer);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            pos.write(Harness.request(0x31, "79", "1"));
            assertEquals("1" + "7900\u0003", reply(h, pos));
            assertArrayEquals(msg("791"), oism.received.poll(1, SECONDS));
            assertArrayEquals(msg("re:791"), payload(printer.frames.poll(1, SECONDS)));

            pos.write(Harness.request(0x32, "30", "2", "1", "", ""));
            assertEquals("2" + "3000\u0003", reply(h, pos));
            assertArrayEquals(msg("302"), okp.received.poll(1, SECONDS), h.log());
            assertArrayEquals(msg("re:302"), payload(printer.frames.poll(1, SECONDS)));

            okp.mute = true;
            long t = System.currentTimeMillis();
            pos.write(Harness.request(0x33, "23"));
            assertEquals("3" + "2300\u0003", reply(h, pos));
            assertTrue(printer.singles.contains(0x15) && System.currentTimeMillis() - t < 10000, h.log());
        }
    }

    @Test
    void failedConnectCoolsDownTheAddressUntilTimeout() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (Harness h = new Harness()) {
            PiritPrinter printer = printer(h);
            start(h, printer, "cool_down_mode_timeout=5");
            assertTrue(printer.sendFrame("127.0.0.1", port, msg("a"), 20), h.log());
            assertNull(printer.awaitRequest("84", 1000), h.log());
            try (OfdServer ofd = new OfdServer(port)) {
                ofd.start();
                assertTrue(printer.sendFrame("127.0.0.1", port, msg("b"), 20), h.log());
                assertEquals("84 0", printer.awaitRequest("84", 3000), h.log());
                assertNull(ofd.received.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS));
                Thread.sleep(5000);
                assertTrue(printer.sendFrame("127.0.0.1", port, msg("c"), 20), h.log());
                assertEquals("84 34", printer.awaitRequest("84", 3000), h.log());
                assertArrayEquals(msg("c"), ofd.received.poll(1, SECONDS));
                assertTrue(h.log().contains("127.0.0.1:" + port + " mode is deactivated"), h.log());
            }
        }
    }

    @Test
    void startWritesResolvedAddressesOnceWhereTheyDiffer() throws Exception {
        try (Harness h = new Harness()) {
            PiritPrinter printer = printer(h, "77=127.0.0.2", "75=0.0.0.0", "203=127.0.0.4", "201=127.0.0.4",
                    "93=okp://127.0.0.5:7790", "91=", "92=", "73=", "204=3", "94=30");
            Process first = start(h, printer);
            for (int i = 0; i < 100 && !"7790".equals(printer.settings.get("92")); i++) {
                Thread.sleep(100);
            }
            assertEquals("127.0.0.2", printer.settings.get("75"), h.log());
            assertEquals("127.0.0.5", printer.settings.get("91"));
            assertEquals("7790", printer.settings.get("92"));
            assertTrue(printer.requests.stream().noneMatch(r -> r.startsWith("12 201|")), h.log());
            first.destroy();
            first.waitFor(10, SECONDS);
            printer.requests.clear();
            start(h, printer);
            Thread.sleep(3000);
            assertTrue(printer.requests.contains("11 92|0") && printer.requests.stream().noneMatch(r -> r.startsWith("12 ")),
                    printer.requests + h.log());
        }
    }

    @Test
    void imageBytesReachThePrinterAfterItsAck() throws Exception {
        try (Harness h = new Harness()) {
            PiritPrinter printer = printer(h);
            start(h, printer);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            byte[] image = {0x02, 0x45, 0x00, 0x03, 0x1C, 0x06, 0x05, 0x13};
            pos.write(Harness.request(0x34, "15", "8"));
            assertEquals(0x06, pos.read(5000), h.log());
            pos.write(image);
            assertEquals("4" + "1500\u0003", reply(h, pos));
            assertArrayEquals(image, printer.images.poll(1, SECONDS), h.log());
        }
    }
}
