package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.PiritPrinter;

/** With fast_start=false the port whose printer answers 02 "1" with fr_serial_number is found and stored. */
public class PortSearchIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void portIsFoundBySerialNumber() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            h.pair("/dev/ttyS120", h.path("other")); // jssc lists only names like /dev/ttyS*
            h.pair("/dev/ttyS121", h.path("printer"));
            h.printer(h.path("other")).serialNumber = "SN-OTHER";
            h.printer(h.path("printer")).serialNumber = "SN-B11";
            h.ini("physical_port=/dev/ttyS129", "virtual_port=" + h.path("virtual"), "fast_start=false",
                    "fr_serial_number=SN-B11", "fr_connection_type=COM", "start_agent=false", "log_level=DEBUG");
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertEquals("1" + "0200" + "2\u001c665\u001c\u0003", pos.ask("02", "2"), h.log());
            assertEquals("/dev/ttyS121", new org.quaterix.config.ProxyConfig(h.dir.toString(), "QuateRix.ini").getPhysicalPortPrinter1());
        } finally {
            new File("/dev/ttyS120").delete();
            new File("/dev/ttyS121").delete();
        }
    }
}
