package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.PiritPrinter;

/** tcp (tunnel) mode: PPP.sh start/stop, physical <-> virtual tunnel, POS over :50003, PiritClient over :50004. */
public class TcpModeIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void tunnelPosAndClientRequestsAreAnsweredAndPppStartsAndStops() throws Exception {
        try (Harness h = new Harness()) {
            start(h, "COM", 50003, 50004);

            Harness.Pos modem = h.closeLater(new Harness.Pos(h.path("modem")));
            assertEquals("1" + "0200" + "2\u001c665\u001c\u0003", modem.ask("02", "2"), "tunnel both ways " + h.log());
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertEquals("1" + "0200" + "1\u001cSN-A14\u001c\u0003", pos.ask("02", "1"), "POS over :50003 " + h.log());
            assertTrue(h.awaitLog("Set UUID uuid-A14", 15000), "PiritClient's A7 (handshake) answered over :50004");
            Path log = h.dir.resolve("ppp/linux/PPP.log");
            assertEquals("start 127.0.0.0 127.0.0.0 127.0.0.1 " + h.path("modem"), Files.readAllLines(log).get(0));

            Harness.stopMonitor();
            for (int i = 0; i < 50 && Files.readAllLines(log).size() < 2; i++) {
                Thread.sleep(100);
            }
            assertEquals("stop", Files.readAllLines(log).get(Files.readAllLines(log).size() - 1));
        }
    }

    @Test
    void cashConnectionTypeIpLeavesTheCashThreadsOut() throws Exception {
        try (Harness h = new Harness()) {
            start(h, "IP");
            assertTrue(h.awaitLog("Agent TCP Thread started", 10000), h.log());
            Thread.sleep(500);
            assertFalse(h.log().contains("Cash TCP Thread started") || h.log().contains("Cash Virtual started"));
            // no printer on :50004: the agent thread retries the connect, and still ends with the service
            assertTrue(h.awaitLog("Connection error: 127.0.0.1:50004", 20000), h.log());
            Harness.stopMonitor();
            assertTrue(h.awaitLog("Agent TCP Thread finished", 5000), h.log());
        }
    }

    /** printer stand-in (SN-A14, uuid-A14) in tcp mode on the given ports, PPP.sh in the home, 001 started in tcp mode */
    static void start(Harness h, String cashConnectionType, int... ports) throws Exception {
        h.pair(h.path("pos"), h.path("cash"));
        h.pair(h.path("virtual"), h.path("modem"));
        h.pair(h.path("physical"), h.path("printer"));
        PiritPrinter printer = h.printer(h.path("printer"));
        printer.serialNumber = "SN-A14";
        printer.uuid = "uuid-A14";
        for (int port : ports) {
            h.closeLater(printer.serve(port));
        }
        printer.beat(1000);
        Path ppp = h.dir.resolve("ppp/linux/PPP.sh");
        Files.createDirectories(ppp.getParent());
        Files.copy(PiritPrinter.class.getResourceAsStream("PPP.sh"), ppp);
        h.ini("fiscal_mode=tcp", "fast_start=true", "physical_port=" + h.path("physical"),
                "virtual_port=" + h.path("virtual"), "virtual_port_out=" + h.path("modem"),
                "cash_virtual_port=" + h.path("cash"), "cash_connection_type=" + cashConnectionType,
                "fiscal_ip_address=127.0.0.1", "fr_connection_type=COM", "start_agent=false", "log_level=DEBUG",
                "check_updates=true", "hub_url=127.0.0.1:1", "server_url=127.0.0.1:1");
        h.start(JAR);
    }
}
