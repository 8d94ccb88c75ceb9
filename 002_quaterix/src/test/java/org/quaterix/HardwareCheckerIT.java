package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.PiritPrinter;

/** With fr_connection_type=USB the printer's port goes away and comes back; the agent sees R1 then R2. */
public class HardwareCheckerIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void portGoneAndBackReconnects() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            Process usb = h.pair(h.path("physical"), h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-B10";
            h.ini("physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"),
                    "fr_connection_type=USB", "agent_data_port=9913", "log_level=DEBUG");
            h.start(JAR);
            Harness.Pos agent = h.tcp(9913);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertTrue(String.valueOf(agent.reply(10000)).startsWith("\u0015R2"), h.log());
            assertEquals("1" + "0200" + "1\u001cSN-B10\u001c\u0003", pos.ask("02", "1"), h.log());
            usb.destroy(); // unplugged: the port's name is gone
            assertTrue(String.valueOf(agent.reply(10000)).startsWith("\u0015R1"), h.log());
            h.pair(h.path("physical"), h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-B10";
            assertTrue(String.valueOf(agent.reply(10000)).startsWith("\u0015R2"), h.log());
            assertEquals("1" + "0200" + "1\u001cSN-B10\u001c\u0003", pos.ask("02", "1"), h.log());
        }
    }

    /** with fr_serial_number set the printer comes back under another name: found by serial number, traffic flows */
    @Test
    void portBackUnderAnotherNameReconnects() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            Process usb = h.pair("/dev/ttyS130", h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-B10";
            h.ini("physical_port=/dev/ttyS130", "virtual_port=" + h.path("virtual"), "fast_start=false",
                    "fr_serial_number=SN-B10", "fr_connection_type=USB", "agent_data_port=9913", "log_level=DEBUG");
            h.start(JAR);
            Harness.Pos agent = h.tcp(9913);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertTrue(String.valueOf(agent.reply(10000)).startsWith("\u0015R2"), h.log());
            usb.destroy();
            assertTrue(String.valueOf(agent.reply(10000)).startsWith("\u0015R1"), h.log());
            h.pair("/dev/ttyS131", h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-B10";
            assertTrue(String.valueOf(agent.reply(10000)).startsWith("\u0015R2"), h.log());
            assertEquals("1" + "0200" + "1\u001cSN-B10\u001c\u0003", pos.ask("02", "1"), h.log());
        } finally {
            new File("/dev/ttyS130").delete();
            new File("/dev/ttyS131").delete();
        }
    }

}
