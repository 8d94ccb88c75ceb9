/*
 * Checks that the service started from the jar finds the port its printer is on, without using the
 * configured physical_port. Three paths are covered: start-up detection rewrites fiscal_mode, port
 * and baud rates in QuateRix.ini; fr_serial_number picks the port whose printer reports that
 * serial; and find_pid_vid picks the tty listed under a USB device tree. Each test pairs one /dev
 * link with the printer's end and points physical_port at /dev/ttyS119, where no printer sits. It
 * then reads the ini back through ini(). The links are deleted after every test, and main runs in
 * a child JVM so it can redirect the USB tree before Main starts.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quaterix.config.LinuxConnectorChecker;

import stubs.Harness;
import stubs.PiritPrinter;

/** 001 finds its printer's port: start-up detection, by serial number, by USB PID/VID. */
public class PortSearchIT {
    /**
     * Taken from ComJobsIT so both classes launch the same jar.
     */
    static final String JAR = ComJobsIT.JAR;
    /**
     * Each test uses its own index, so the physical_port written to the ini shows which link was
     * chosen and no test can pass on a link left by another.
     */
    static final String[] LINKS = {"/dev/ttyS110", "/dev/ttyS111", "/dev/ttyS112", "/dev/ttyS113"};

    /** The USB PID/VID search's launcher: 001's Main with LinuxConnectorChecker reading args[0] for /sys/bus/usb/devices */
    public static void main(String[] args) throws Exception {
        // The field is static, hence set(null, ...); it must be set before Main.main so the
        // checker walks the test's tree (args[0]) instead of the real one.
        Field path = LinuxConnectorChecker.class.getDeclaredField("linuxPathSerial");
        path.setAccessible(true);
        path.set(null, args[0]);
        // args[1] is the harness directory passed by linuxUsbPidVidGivesPrinterPort, handed on as
        // Main's only argument.
        Main.main(new String[] {args[1]});
    }

    /**
     * Runs even when a test fails; deleteIfExists makes links that were never created harmless.
     */
    @AfterEach
    void removeLinks() throws Exception {
        for (String link : LINKS) {
            Files.deleteIfExists(Paths.get(link));
        }
    }

    /**
     * Reads back the QuateRix.ini that the service may have rewritten, so assertions see what
     * detection saved rather than what the test wrote.
     */
    static Properties ini(Harness h) throws Exception {
        Properties p = new Properties();
        try (FileReader r = new FileReader(h.path("QuateRix.ini"))) {
            p.load(r);
        }
        return p;
    }

    /** as ComJobsIT.setUp, the printer stand-in on /dev link `dev`, physical_port some other port, then extra */
    static PiritPrinter printerOn(Harness h, String dev, String serial, String... extra) throws Exception {
        // The printer's end is paired with the chosen /dev link before setUp runs, so the port to
        // be found already exists when the service starts.
        h.pair(dev, h.path("printer"));
        String[] all = new String[extra.length + 1];
        // Placed first, ahead of the caller's extra settings, so the configured port never holds
        // the printer and the search must find it.
        all[0] = "physical_port=/dev/ttyS119";
        System.arraycopy(extra, 0, all, 1, extra.length);
        PiritPrinter printer = ComJobsIT.setUp(h, all);
        // Set after setUp because setUp is what returns the printer.
        printer.serialNumber = serial;
        return printer;
    }

    @Test
    void detectionFindsComPrinterAndWritesIni() throws Exception {
        try (Harness h = new Harness()) {
            // The ini starts as tcp at 115200, and the assertions expect com at 57600, so they
            // only pass if detection overwrote these values.
            printerOn(h, LINKS[0], "SN-A5", "fast_start=false", "fiscal_mode=tcp", "physical_port_baudrate=115200");
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertTrue(pos.ask("02", "1").contains("SN-A5"), h.log());
            Properties ini = ini(h);
            assertEquals("com", ini.getProperty("fiscal_mode"));
            assertEquals(LINKS[0], ini.getProperty("physical_port"));
            assertEquals("57600", ini.getProperty("physical_port_baudrate"));
            assertEquals("57600", ini.getProperty("virtual_port_baudrate"));
        }
    }

    @Test
    void detectionFindsClientSenderAsTcp() throws Exception {
        try (Harness h = new Harness()) {
            PiritPrinter modem = printerOn(h, LINKS[1], "SN-A5", "fast_start=false");
            h.start(JAR);
            // Up to 100 rounds of 250 ms (25 s): "CLIENT" is sent again every round because the
            // service may probe the link at any moment, and the loop stops once the log shows
            // "successful identify".
            for (int i = 0; i < 100 && !h.log().contains("successful identify"); i++) {
                Thread.sleep(250);
                modem.send("CLIENT".getBytes());
            }
            Properties ini = ini(h);
            assertEquals("tcp", ini.getProperty("fiscal_mode"), h.log());
            assertEquals(LINKS[1], ini.getProperty("physical_port"));
            assertEquals("115200", ini.getProperty("physical_port_baudrate"));
        }
    }

    @Test
    void stopMonitorStopsServiceDuringDetection() throws Exception {
        try (Harness h = new Harness()) {
            // Nothing is paired and physical_port is not set, so detection has nothing to find and
            // is still running when stopMonitor is requested.
            h.ini("fast_start=false", "cash_virtual_port=" + h.path("virtual"), "start_agent=false", "log_level=DEBUG");
            Process quaterix = h.start(JAR);
            assertTrue(h.awaitLog("Try identify type of hardware", 10000), h.log());
            // Up to 50 tries. getResponseCode sends the request, and an IOException means the
            // endpoint did not answer yet, so the loop waits 200 ms and tries again. A call that
            // returns goes straight back to the isAlive check.
            for (int i = 0; i < 50 && quaterix.isAlive(); i++) {
                try {
                    ((HttpURLConnection) new URL("http://127.0.0.1:5321/stopMonitor").openConnection()).getResponseCode();
                } catch (java.io.IOException e) {
                    Thread.sleep(200);
                }
            }
            assertTrue(quaterix.waitFor(10, TimeUnit.SECONDS), h.log());
        }
    }

    @Test
    void printerPortFoundBySerialNumber() throws Exception {
        try (Harness h = new Harness()) {
            // Only fr_serial_number names the printer; SN-A6 in the reply and LINKS[2] in the ini
            // prove the port was chosen by serial.
            printerOn(h, LINKS[2], "SN-A6", "fr_serial_number=SN-A6");
            h.start(JAR);
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertTrue(pos.ask("02", "1").contains("SN-A6"), h.log());
            assertEquals(LINKS[2], ini(h).getProperty("physical_port"));
        }
    }

    @Test
    void linuxUsbPidVidGivesPrinterPort() throws Exception {
        try (Harness h = new Harness()) {
            // A USB device directory whose tty subfolder is named ttyS113, matching LINKS[3], so a
            // match on the ids in uevent leads to that link.
            Path device = h.dir.resolve("usb/1-1");
            Files.createDirectories(device.resolve("tty/ttyS113"));
            Files.write(device.resolve("uevent"), "DEVTYPE=usb_device\nPRODUCT=483/5740/200\n".getBytes());
            printerOn(h, LINKS[3], "SN-A7", "find_pid_vid=true");
            // A separate JVM runs this class's main with the jar and the test classpath, so both
            // PortSearchIT and Main load, and the tree path reaches the checker through
            // reflection.
            h.exec(System.getProperty("java.home") + "/bin/java", "-cp", JAR + java.io.File.pathSeparator
                    + System.getProperty("java.class.path"), PortSearchIT.class.getName(), h.path("usb"), h.dir.toString());
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            assertTrue(pos.ask("02", "1").contains("SN-A7"), h.log());
            assertEquals(LINKS[3], ini(h).getProperty("physical_port"));
        }
    }
}
