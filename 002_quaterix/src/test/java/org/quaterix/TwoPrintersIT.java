package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.Harness;

/** With physical_port2 and virtual_port2 each instance proxies its own POS and printer; the service's stop stops both. */
public class TwoPrintersIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void eachPosReachesItsOwnPrinter() throws Exception {
        try (Harness h = new Harness()) {
            for (String n : new String[] {"1", "2"}) {
                h.pair(h.path("pos" + n), h.path("virtual" + n));
                h.pair(h.path("physical" + n), h.path("printer" + n));
                h.printer(h.path("printer" + n)).serialNumber = "SN-B13-" + n;
            }
            h.ini("physical_port=" + h.path("physical1"), "virtual_port=" + h.path("virtual1"),
                    "physical_port2=" + h.path("physical2"), "virtual_port2=" + h.path("virtual2"),
                    "fr_connection_type=COM", "fr_connection_type2=COM", "start_agent=false", "log_level=DEBUG");
            Process quaterix = h.start(JAR);
            for (String n : new String[] {"1", "2"}) {
                Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos" + n)));
                assertEquals("1" + "0200" + "1\u001cSN-B13-" + n + "\u001c\u0003", pos.ask("02", "1"), h.log());
            }
            Harness.stopMonitor();
            assertTrue(quaterix.waitFor(40, TimeUnit.SECONDS), h.log());
            assertTrue(h.log().contains("P1 Stop HW") && h.log().contains("P2 Stop HW"), h.log());
        }
    }
}
