package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.PiritPrinter;

/** A POS request on virtual_port reaches the printer on physical_port and its reply comes back. */
public class SerialProxyIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void posRequestReachesPrinterAndReplyComesBack() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            h.pair(h.path("physical"), h.path("printer"));
            PiritPrinter printer = h.printer(h.path("printer"));
            printer.serialNumber = "SN-B2";
            h.ini("physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"),
                    "fr_connection_type=COM", "start_agent=false", "log_level=DEBUG");
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertEquals("1" + "0200" + "1\u001cSN-B2\u001c\u0003", pos.ask("02", "1"), h.log());
        }
    }
}
