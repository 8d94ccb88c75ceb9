/*
 * Starts the service jar in tcp fiscal mode against stub printer, hub, tray and updater programs,
 * and drives it through tray commands, hub polling, update downloads and the HTTP monitor. One
 * harness and one running process serve all tests (per-class lifecycle), so the order annotations
 * matter: test 5 registers and receives hub task 7, test 6 runs the updater for it, and test 8
 * restarts the service to see that task's result reported to the hub. Tests that close the tray
 * put a new TrayProgram back in the tray field for the ones after them.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Harness;
import stubs.HubServer;
import stubs.PiritPrinter;
import stubs.QuateRixUpdater;
import stubs.TrayProgram;

/** Cabinet client, tasks and updates (tray commands and update checks asking the printer at once), the monitor's gui_stop: 001 in tcp mode with DaemonClient against the hub, tray and updater stand-ins. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CabinetIT {
    static final String JAR = System.getProperty("jar");
    static final String UUID = "uuid-A15";
    Harness h;
    PiritPrinter printer;
    HubServer hub;
    TrayProgram tray;
    /**
     * Kept so test 8 can wait for this process to exit and replace it with a restarted one.
     */
    Process quateRix;

    @BeforeAll
    void start() throws Exception {
        h = new Harness("quaterix home"); // a space in the path the updater runs from
        h.desktop();
        h.env.put("JAVA_TOOL_OPTIONS", "-Dfile.encoding=windows-1251"); // a Russian Windows default charset
        h.pair(h.path("pos"), h.path("cash"));
        h.pair(h.path("virtual"), h.path("modem"));
        h.pair(h.path("physical"), h.path("printer"));
        printer = h.printer(h.path("printer"));
        printer.uuid = UUID;
        // A Cyrillic name in the first cash info entry, which test 1 looks for in the
        // cash_info_report request while the default charset is windows-1251.
        printer.cashInfo.set(0, "\u041e\u041e\u041e \u0422\u0435\u0441\u0442");
        h.closeLater(printer.serve(50003));
        h.closeLater(printer.serve(50004));
        printer.beat(1000);
        Path ppp = h.dir.resolve("ppp/linux/PPP.sh");
        Files.createDirectories(ppp.getParent());
        Files.copy(PiritPrinter.class.getResourceAsStream("PPP.sh"), ppp);
        hub = h.closeLater(new HubServer(h.dir.toFile(), 0));
        // Only this PIN is accepted; the tests send 0000 to get WRONG_PIN from the hub.
        hub.pins.add("1234");
        QuateRixUpdater.install(h.dir);
        Files.createSymbolicLink(h.dir.resolve("jre"), Paths.get(System.getProperty("java.home")));
        // check_updates_interval=0 makes update checks run back to back (test 2 depends on this),
        // and both hub_url and server_url point at the one hub stub; with auto_update=false, test
        // 6 sends cmd_update itself to run the updater.
        h.ini("fiscal_mode=tcp", "fast_start=true", "physical_port=" + h.path("physical"),
                "virtual_port=" + h.path("virtual"), "virtual_port_out=" + h.path("modem"),
                "cash_virtual_port=" + h.path("cash"), "fiscal_ip_address=127.0.0.1", "fr_connection_type=COM",
                "start_agent=false", "log_level=DEBUG", "start_gui=true", "check_updates=true",
                "check_updates_interval=0", "auto_update=false", "hub_url=127.0.0.1:" + hub.port(),
                "server_url=127.0.0.1:" + hub.port());
        quateRix = h.start(JAR, hub.jvmArgs());
        // Created after the service starts; test 4 talks to the same port 9999 with a raw socket.
        tray = h.closeLater(new TrayProgram(9999, 40000));
    }

    @AfterAll
    void stop() throws Exception {
        h.close();
    }

    @Test
    @Order(1)
    void registerWithPinFromTrayAndUnregister() throws Exception {
        // The first status at connect is GUI_NO because the printer starts unregistered.
        assertNotNull(tray.await("cmd_register GUI_NO", 20000), "KKT status at connect " + h.log());
        tray.send("cmd_register", "0000");
        assertNotNull(tray.await("cmd_register WRONG_PIN", 20000), "the hub's error " + h.log());
        tray.send("cmd_register", "1234");
        assertNotNull(tray.await("cmd_register OK", 20000), h.log());
        assertEquals("1234", hub.registered.get(UUID));
        // Registering sends printer command A8 with 1; unregistering below sends A8 with 0.
        assertEquals("A8 1", printer.awaitRequest("A8", 1000));
        assertNotNull(tray.await("cmd_register GUI_OK", 10000));
        assertTrue(hub.requests.stream().anyMatch(r -> r.startsWith("POST /v2/handshake")));
        assertTrue(hub.requests.stream().anyMatch(r -> r.startsWith("POST /v1/cash_info_report") && r.contains(printer.serialNumber)
                && r.contains(printer.cashInfo.get(0))), "cash_info_report");

        tray.send("cmd_unregister", "0");
        assertNotNull(tray.await("cmd_unregister OK", 20000), h.log());
        assertTrue(hub.registered.isEmpty());
        assertEquals("A8 0", printer.awaitRequest("A8", 1000));
        assertNotNull(tray.await("cmd_register GUI_NO", 10000));
    }

    @Test
    @Order(2)
    void trayCommandsAndUpdateChecksAskThePrinterTogether() throws Exception {
        // check_updates_interval=0: the update check asks the printer all the while the tray's commands do
        for (int i = 0; i < 200; i++) {
            // All 200 requests are sent before any reply is read, so they queue and overlap with
            // the update checks; each must still get WRONG_PIN.
            tray.send("cmd_register", "0000");
        }
        for (int i = 0; i < 200; i++) {
            assertNotNull(tray.await("cmd_register WRONG_PIN", 20000), "reply " + i);
        }
    }

    @Test
    @Order(3)
    void trayConnectingAnewAmidCommandsGetsTheKktStatus() throws Exception {
        // the old tray's threads are stopped, maybe within a printer request, which must give its lock back
        // (its orphaned reader may still hold the line for up to 10 s and make the next request time out)
        for (int i = 0; i < 20; i++) {
            tray.send("cmd_register", "0000");
        }
        // Only one reply is awaited before closing, so the old tray's threads are stopped while
        // commands are still in flight; the 40 s wait leaves room for a request that times out
        // behind the 10 s hold.
        assertNotNull(tray.await("cmd_register WRONG_PIN", 20000));
        tray.close();
        tray = h.closeLater(new TrayProgram(9999, 40000));
        assertNotNull(tray.await("cmd_register GUI_NO", 40000), "KKT status to the new tray " + h.log());
    }

    @Test
    @Order(4)
    void commandSplitOverTwoReadsIsAnswered() throws Exception {
        // The tray is closed so the raw socket is the only client; finally restores a TrayProgram
        // for later tests even if an assertion fails.
        tray.close();
        try (Socket s = new Socket("127.0.0.1", 9999)) {
            s.setSoTimeout(20000);
            // Frames are FS id FS name FS data FS; the name is split over two writes 500 ms apart,
            // so the service must keep the partial frame until the rest arrives, and the reply
            // echoes id 9.
            s.getOutputStream().write("\u001c9\u001ccmd_regi".getBytes());
            Thread.sleep(500);
            s.getOutputStream().write("ster\u001c0000\u001c".getBytes());
            StringBuilder got = new StringBuilder();
            while (got.indexOf("\u001c9\u001ccmd_register\u001cWRONG_PIN\u001c") < 0) {
                int b = s.getInputStream().read();
                // A -1 read means the service closed the socket; the failure message carries what
                // was read and the log.
                assertTrue(b >= 0, got + h.log());
                got.append((char) b);
            }
        } finally {
            tray = h.closeLater(new TrayProgram(9999, 40000));
        }
    }

    @Test
    @Order(5)
    void pollHandsHubTaskToTaskFiles() throws Exception {
        // Test 1 left the printer unregistered, so the PIN is sent again before the hub's task is
        // queued.
        tray.send("cmd_register", "1234");
        assertNotNull(tray.await("cmd_register OK", 20000), h.log());
        // Task id 7 of type update_software for AGENT; the service writes a data file named with
        // the id and an update_agent.tsk file.
        hub.tasks.add(new String[] {"7", "update_software", "AGENT"});
        assertTrue(await(h.dir.resolve("tasks/upd_agent_task_data-7.tsk"), 20000), "task data file " + h.log());
        assertTrue(await(h.dir.resolve("tasks/update_agent.tsk"), 5000), "update task file");
    }

    @Test
    @Order(6)
    void updateCheckDownloadsAndTrayCommandRunsUpdater() throws Exception {
        byte[] agent = "new agent".getBytes(), firmware = "new firmware".getBytes();
        hub.files.put("QuateRix/QuateRixAgent", agent);
        hub.files.put("connect/fm16", firmware);
        // The request path below shows the service reports its agent version as 2.3.7, so 2.3.8
        // counts as newer.
        hub.versions.put("QuateRix/QuateRixAgent", "2.3.8");
        hub.versions.put("connect/fm16", "666");
        assertNotNull(tray.await("cmd_update UPDATE_AGENT", 20000), h.log());
        assertNotNull(tray.await("cmd_update UPDATE_KKT", 20000), h.log());
        assertArrayEquals(agent, Files.readAllBytes(h.dir.resolve("QuateRix_new.jar")));
        assertArrayEquals(firmware, Files.readAllBytes(h.dir.resolve("firmware_new.bin")));
        assertTrue(hub.requests.stream().anyMatch(r -> r.startsWith("GET /v2/updates/QuateRix/QuateRixAgent/2.3.7?uuid=" + UUID)));

        // Running the updater writes updater.log and the result file for task 7 from test 5.
        tray.send("cmd_update", "UPDATE_AGENT");
        Path result = h.dir.resolve("tasks/upd_agent_task_result-7.tsk");
        assertTrue(await(result, 20000), "updater run " + h.log());
        assertEquals("sw QuateRix_new.jar", new String(Files.readAllBytes(h.dir.resolve("updater.log"))).trim());
    }

    @Test
    @Order(7)
    void guiStopOverHttpReachesTray() throws Exception {
        // The monitor's gui_stop answers over HTTP on port 5321 and passes cmd_stop 0 on to the
        // tray.
        URLConnection c = new URL("http://127.0.0.1:5321/gui_stop").openConnection();
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(readAll(in)).contains("Result: OK"));
        }
        assertNotNull(tray.await("cmd_stop 0", 5000), h.log());
    }

    @Test
    @Order(8)
    void updaterResultGoesBackOnThePollAfterRestart() throws Exception {
        Harness.stopMonitor();
        assertTrue(quateRix.waitFor(30, java.util.concurrent.TimeUnit.SECONDS), "stopped");
        tray.close();
        // Restarted on the same directory, so the result file left by test 6 is still there; the
        // loop below polls up to 300 times at 100 ms, about 30 s, for the hub to receive it.
        quateRix = h.start(JAR, hub.jvmArgs());
        tray = h.closeLater(new TrayProgram(9999, 40000));
        for (int i = 0; i < 300 && !hub.results.containsKey("7"); i++) {
            Thread.sleep(100);
        }
        assertEquals("SUCCESS", hub.results.get("7"), h.log());
        assertTrue(waitGone(h.dir.resolve("tasks/upd_agent_task_result-7.tsk"), 10000), "result file deleted after OK");
    }

    static boolean await(Path file, long timeoutMs) throws InterruptedException {
        // Polls every 100 ms until the file exists or the deadline passes; the final check lets a
        // file that appears right at the deadline still count.
        for (long end = System.currentTimeMillis() + timeoutMs; !Files.exists(file) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        return Files.exists(file);
    }

    static boolean waitGone(Path file, long timeoutMs) throws InterruptedException {
        // Same polling as await, waiting for the file to disappear instead.
        for (long end = System.currentTimeMillis() + timeoutMs; Files.exists(file) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        return !Files.exists(file);
    }

    /**
     * Reads byte by byte to end of stream; the caller decodes the result with the default charset.
     */
    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
