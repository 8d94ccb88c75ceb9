package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.quaterix.com.ComConnector;
import org.quaterix.com.classic.PhysicalComThread;
import org.quaterix.config.ProxyConfig;

import stubs.Harness;
import stubs.PiritPrinter;

/** COM mode, POS on cash_virtual_port <-> printer on physical_port. */
public class ComProxyIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void posRequestReachesPrinterAfterDc3AndReplyComesBack() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            h.pair(h.path("physical"), h.path("printer"));
            PiritPrinter printer = h.printer(h.path("printer"));
            printer.serialNumber = "SN-A2";
            printer.version = "570";
            h.ini("fiscal_mode=com", "fast_start=true", "physical_port=" + h.path("physical"),
                    "cash_virtual_port=" + h.path("virtual"), "fr_connection_type=COM", "start_agent=false",
                    "log_level=DEBUG");
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertEquals("1" + "0200" + "1\u001cSN-A2\u001c\u0003", pos.ask("02", "1"), h.log());
            assertTrue(printer.singles.contains(0x13), "DC3 before the POS command");
            assertTrue(h.awaitLog("Set kktVersion: 570", 5000), "version query at connect");
        }
    }

    @Test
    void commandsQueuedAtStartWaitUntilTheCheckerFindsThePrinter() throws Exception {
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);
        try (Harness h = new Harness()) {
            h.pair(h.path("physical"), h.path("printer"));
            PiritPrinter printer = h.printer(h.path("printer"));
            ComConnector physical = new ComConnector(pool, h.path("physical"), 57600, "-P1-", false);
            ProxyModel model = new ProxyModel(physical, physical, null, null, null, "-P1-", "");
            model.getHardwareChecker().setProxyConfig(new ProxyConfig(""));
            Thread thread = new Thread(new PhysicalComThread(model));
            model.sendFailTcpCommandToPhysic(); // as QuateRix queues them before the threads and the checker start
            model.sendCheckKKTVersion();
            thread.start();
            Thread.sleep(500);
            model.getHardwareChecker().start();
            assertEquals("84 0", printer.awaitRequest("84", 5000));
            assertTrue(printer.awaitRequest("02", 5000) != null, "version query at connect");
            assertEquals(null, printer.awaitRequest("02", 1500), "version query sent once");
            model.getHardwareChecker().stop();
            thread.interrupt();
        } finally {
            pool.shutdownNow();
        }
    }
}
