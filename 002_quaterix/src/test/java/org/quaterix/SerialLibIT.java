package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import stubs.Harness;

/** serial_lib=RXTX runs the serial proxy through nrjavaserial (JSSC and DEFAULT take jssc, as in SerialProxyIT). */
public class SerialLibIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void rxtxProxiesPosToPrinter() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            h.pair(h.path("physical"), h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-B14";
            Files.createDirectories(h.dir.resolve("libs/libx64"));
            Files.createDirectories(h.dir.resolve("libs/libx32"));
            h.ini("physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"), "serial_lib=RXTX",
                    "fr_connection_type=COM", "start_agent=false", "log_level=DEBUG");
            h.start(JAR, "-Dgnu.io.rxtx.SerialPorts=" + h.path("physical") + ":" + h.path("virtual"));
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertEquals("1" + "0200" + "1\u001cSN-B14\u001c\u0003", pos.ask("02", "1"), h.log());
            assertTrue(h.log().contains("Start transport on RxTx"));
        }
    }
}
