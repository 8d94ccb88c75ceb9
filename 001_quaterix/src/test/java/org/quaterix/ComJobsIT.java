package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.OfdServer;
import stubs.PiritPrinter;

/** 001 in COM mode against the printer and OFD stand-ins: OFD forwarding, image upload, POS over IP, data monitor feeds, HTTP monitor, watchdog and change mode, two printers. */
public class ComJobsIT {
    static final String JAR = System.getProperty("jar");

    /**
     * pairs pos|virtual and physical|printer (unless the test made the printer's line itself), starts the printer
     * stand-in, writes the ini: base keys, then extra
     */
    static PiritPrinter setUp(Harness h, String... extra) throws Exception {
        h.pair(h.path("pos"), h.path("virtual"));
        if (!new java.io.File(h.path("printer")).exists()) {
            h.pair(h.path("physical"), h.path("printer"));
        }
        List<String> ini = new ArrayList<String>(Arrays.asList("fiscal_mode=com", "fast_start=true",
                "physical_port=" + h.path("physical"), "cash_virtual_port=" + h.path("virtual"), "fr_connection_type=COM",
                "start_agent=false", "log_level=DEBUG", "fiscal_ip_address=127.0.0.1", "fiscal_ip_address2=127.0.0.1"));
        ini.addAll(Arrays.asList(extra));
        h.ini(ini.toArray(new String[0]));
        return h.printer(h.path("printer"));
    }

    /** sends a request until a reply comes (the service may still be starting); the reply from the id on */

    /** starts 001 with the printer at `version`, waits for its version query; the printer's requests start empty */
    static PiritPrinter started(Harness h, String version, String... extra) throws Exception {
        PiritPrinter printer = setUp(h, extra);
        printer.version = version;
        h.start(JAR);
        assertTrue(h.awaitLog("Set kktVersion: " + version, 20000), h.log());
        Thread.sleep(1500);
        printer.requests.clear();
        return printer;
    }

    @Test
    void ofdAnswerGoesToPrinterAsHexCommand77() throws Exception {
        try (Harness h = new Harness(); OfdServer ofd = new OfdServer(0)) {
            ofd.start();
            PiritPrinter printer = started(h, "570");
            assertTrue(printer.sendFrame("127.0.0.1", ofd.port(), OfdServer.message(new byte[30], "fd".getBytes()), 10));
            byte[] answer = OfdServer.message(new byte[30], "re:fd".getBytes());
            assertEquals("77 " + answer.length + "|" + DatatypeConverter.printHexBinary(answer) + "|30",
                    printer.awaitRequest("77", 10000), h.log());
        }
    }

    @Test
    void withHexDataOffOfdAnswerGoesAs84AndRawFrame() throws Exception {
        try (Harness h = new Harness(); OfdServer ofd = new OfdServer(0)) {
            ofd.start();
            PiritPrinter printer = started(h, "570", "hex_data=false");
            assertTrue(printer.sendFrame("127.0.0.1", ofd.port(), OfdServer.message(new byte[30], "fd".getBytes()), 10));
            byte[] answer = OfdServer.message(new byte[30], "re:fd".getBytes());
            assertEquals("84 " + answer.length, printer.awaitRequest("84", 10000), h.log());
            byte[] frame = printer.frames.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            // the reply frame keeps the request's length field: the printer reads its size from 84
            assertArrayEquals(Arrays.copyOf(answer, frame.length - 40), Arrays.copyOfRange(frame, 40, frame.length));
            assertEquals(10, frame[16]); // the printer's address is now the destination
        }
    }

    @Test
    void noOfdServerGives84ZeroThenHostQueryAndResolvedIp() throws Exception {
        try (Harness h = new Harness()) {
            int closed;
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            PiritPrinter printer = started(h, "665");
            assertTrue(printer.sendFrame("127.0.0.1", closed, OfdServer.message(new byte[30], "fd".getBytes()), 10));
            assertEquals("84 0", printer.awaitRequest("84", 10000), h.log());
            assertNotNull(printer.awaitRequest("9E", 10000));
            assertEquals("9F 127.0.0.1", printer.awaitRequest("9F", 10000));
        }
    }

    @Test
    void printerEnqInTheSecondAfterACommandWaitsForTheNextTry() throws Exception {
        try (Harness h = new Harness(); OfdServer ofd = new OfdServer(0)) {
            ofd.start();
            PiritPrinter printer = started(h, "570");
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertNotNull(pos.ask("02", "1"), h.log());
            byte[] fd = OfdServer.message(new byte[30], "fd".getBytes());
            assertFalse(printer.sendFrame("127.0.0.1", ofd.port(), fd, 1), h.log());
            assertTrue(printer.sendFrame("127.0.0.1", ofd.port(), fd, 1), h.log());
        }
    }

    @Test
    void imageUploadPassesThroughToPrinter() throws Exception {
        try (Harness h = new Harness()) {
            PiritPrinter printer = setUp(h);
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertNotNull(pos.ask("02", "1"), h.log());
            pos.write(Harness.request(0x32, "15", "6"));
            assertEquals(PiritPrinter.ACK, pos.read(5000), h.log());
            byte[] image = {0x10, 0x20, 0x02, 0x03, 0x05, 0x45};
            pos.write(image);
            assertTrue(pos.reply(10000).startsWith("2" + "1500"), h.log());
            assertArrayEquals(image, printer.images.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    void posOverIpClientAfterClientGetsPrinterReplyThroughVirtualPortOut() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("out"), h.path("cash"));
            PiritPrinter printer = setUp(h, "cash_virtual_port=" + h.path("cash"), "start_pos_ip=true",
                    "pos_tcp_port=50071", "cash_virtual_port_out=" + h.path("out"));
            printer.serialNumber = "SN-A8";
            h.start(JAR);
            for (int client = 1; client <= 2; client++) {
                String reply = null;
                // the server takes the next client once the last one has left
                for (int i = 0; i < 5 && reply == null; i++) {
                    try (Harness.Pos pos = h.tcp(50071)) {
                        pos.write(Harness.request(0x31, "02", "1"));
                        reply = pos.reply(3000);
                    }
                }
                assertNotNull(reply, "client " + client + " " + h.log());
                assertEquals("1" + "0200" + "1\u001cSN-A8\u001c\u0003", reply.substring(0, reply.length() - 2));
            }
        }
    }

    @Test
    void dataMonitorFeedsGetPrinterAndPosPackets() throws Exception {
        try (Harness h = new Harness();
             ServerSocket printerFeed = new ServerSocket(50005, 5, InetAddress.getLoopbackAddress());
             ServerSocket posFeed = new ServerSocket(50006, 5, InetAddress.getLoopbackAddress())) {
            PiritPrinter printer = setUp(h, "data_monitor=true");
            printer.serialNumber = "SN-A9";
            Process quaterix = h.start(JAR);
            printerFeed.setSoTimeout(20000);
            posFeed.setSoTimeout(20000);
            Harness.Pos fromPrinter = h.closeLater(new Harness.Pos(printerFeed.accept().getInputStream(), null));
            Harness.Pos fromPos = h.closeLater(new Harness.Pos(posFeed.accept().getInputStream(), null));
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertNotNull(pos.ask("02", "1"), h.log());
            assertTrue(fromPos.reply(5000).startsWith("PIRI1021"), h.log());
            assertTrue(fromPrinter.reply(5000).startsWith("1" + "0200" + "1\u001cSN-A9"), h.log());
            // the feed threads end with the service (a lost interrupt held its stop 15 s)
            Harness.stopMonitor();
            assertTrue(quaterix.waitFor(10, TimeUnit.SECONDS), h.log());
        }
    }

    @Test
    void httpMonitorShowsStatusSetsLogLevelAndSendStopStops() throws Exception {
        try (Harness h = new Harness()) {
            setUp(h, "log_level=ERROR", "data_monitor=true"); // no feed listens: its threads retry the connect
            Process quaterix = h.start(JAR);
            String json = null;
            for (int i = 0; i < 50 && json == null; i++) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5321/log_level=DEBUG").openConnection();
                    try (InputStream in = c.getInputStream()) {
                        json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    }
                } catch (java.io.IOException e) {
                    Thread.sleep(200);
                }
            }
            assertNotNull(json, h.log());
            assertTrue(json.contains("\"Name\":\"" + h.path("virtual") + "\""), json);
            assertTrue(json.contains("\"Name\":\"" + h.path("physical") + "\""), json);
            assertTrue(json.contains("\"tcpFailSendCount_1\":0"), json);
            assertTrue(h.awaitLog("log level changed: DEBUG", 5000), h.log());
            // the monitor answers this machine only: its other addresses are refused
            for (InetAddress a : Harness.otherAddresses()) {
                assertThrows(ConnectException.class, () -> new URL("http://" + a.getHostAddress() + ":5321/").openStream());
            }
            Process stop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    JAR, "org.quaterix.SendStop").inheritIO().start();
            assertTrue(stop.waitFor(20, TimeUnit.SECONDS));
            assertTrue(quaterix.waitFor(10, TimeUnit.SECONDS), h.log());
        }
    }

    @Test
    void stopEndsTheWorkersWhileThePrinterSends() throws Exception {
        try (Harness h = new Harness()) {
            PiritPrinter printer = setUp(h, "log_level=ERROR");
            Process quaterix = h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertNotNull(pos.ask("02", "1"), h.log());
            Thread noise = new Thread(() -> {
                try {
                    while (quaterix.isAlive()) {
                        printer.send(new byte[64]);
                    }
                } catch (java.io.IOException e) {
                }
            });
            noise.start();
            Thread.sleep(500);
            Harness.stopMonitor();
            // an interrupt read away by a worker's inner loop kept the pool alive for its 15 s
            assertTrue(quaterix.waitFor(10, TimeUnit.SECONDS), h.log());
            assertFalse(h.log().contains("Pool did not terminate"), h.log());
        }
    }

    @Test
    void usbPrinterGoneAndBackIsProxiedAgain() throws Exception {
        try (Harness h = new Harness()) {
            Process line = h.pair(h.path("physical"), h.path("printer"));
            setUp(h, "fr_connection_type=USB");
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertNotNull(pos.ask("02", "1"), h.log());
            line.destroy();
            line.waitFor(5, TimeUnit.SECONDS);
            Files.deleteIfExists(Paths.get(h.path("physical")));
            assertTrue(h.awaitLog("physical not found", 10000), h.log());
            h.pair(h.path("physical"), h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-A11";
            assertTrue(String.valueOf(pos.ask("02", "1")).contains("SN-A11"), h.log());
        }
    }

    @Test
    void twoPrintersEachProxyTheirOwnPos() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos2"), h.path("virtual2"));
            h.pair(h.path("physical2"), h.path("printer2"));
            setUp(h, "physical_port2=" + h.path("physical2"), "cash_virtual_port2=" + h.path("virtual2"),
                    "virtual_port2=" + h.path("virtual2"), "fr_connection_type2=COM").serialNumber = "SN-P1";
            h.printer(h.path("printer2")).serialNumber = "SN-P2";
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            Harness.Pos pos2 = h.closeLater(new Harness.Pos(h.path("pos2")));
            assertTrue(pos.ask("02", "1").contains("SN-P1"), h.log());
            assertTrue(pos2.ask("02", "1").contains("SN-P2"), h.log());
            assertTrue(h.log().contains("-P2-"));
        }
    }
}
