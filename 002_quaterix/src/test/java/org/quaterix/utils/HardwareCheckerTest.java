/*
 * Runs HardwareChecker against a temporary home with its own QuateRix.ini. The first test points
 * the USB scan at a made-up device tree and expects the tty with the matching VID/PID to be
 * written to the ini as physical_port. The second expects stop() to end the check thread while the
 * configured port does not exist. In both, the checker comes from a ProxyModel and is started
 * after setProxyConfig.
 */
package org.quaterix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;

/** find_pid_vid: the USB device scan finds the Pirit (VID 483, PID 5740) tty and sets physical_port. */
public class HardwareCheckerTest {
    @Test
    void pidVidScanSetsPhysicalPort() throws Exception {
        Path home = Files.createTempDirectory("quaterix");
        Path devices = Files.createDirectories(home.resolve("devices"));
        // Two USB interfaces: 1-1 reports 1a86/7523 on ttyUSB7 and 1-2 reports 483/5740 on
        // ttyACM7, so the scan has to skip the first and pick the second.
        Files.createDirectories(devices.resolve("1-1/tty/ttyUSB7"));
        Files.write(devices.resolve("1-1/uevent"), "DEVTYPE=usb_interface\nPRODUCT=1a86/7523/254\n".getBytes());
        Files.createDirectories(devices.resolve("1-2/tty/ttyACM7"));
        Files.write(devices.resolve("1-2/uevent"), "DEVTYPE=usb_interface\nPRODUCT=483/5740/200\n".getBytes());
        // The scanned root is a private static field, so reflection points it at the temporary
        // tree.
        Field path = LinuxConnectorChecker.class.getDeclaredField("linuxPathSerial");
        path.setAccessible(true);
        path.set(null, devices.toString());
        // The ini starts with another port, so the assertion passes only if the checker rewrites
        // physical_port.
        Files.write(home.resolve("QuateRix.ini"), "find_pid_vid=true\nfr_connection_type=USB\nphysical_port=/dev/ttyS120\n".getBytes());
        ProxyConfig config = new ProxyConfig(home.toString(), "QuateRix.ini");
        HardwareChecker checker = new ProxyModel(new ComConnector("/dev/ttyS120"), null, "P1", "", null, config).getHardwareChecker();
        checker.setProxyConfig(config);
        checker.start();
        try {
            // Polls for up to 50 × 100 ms = 5 s. Each pass builds a new ProxyConfig, so it sees
            // the value now in the file.
            for (int i = 0; i < 50 && !new ProxyConfig(home.toString(), "QuateRix.ini").getPhysicalPortPrinter1().equals("/dev/ttyACM7"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Inside finally, so the check thread is stopped even if the wait throws.
            checker.stop();
        }
        assertEquals("/dev/ttyACM7", new ProxyConfig(home.toString(), "QuateRix.ini").getPhysicalPortPrinter1());
    }

    /** stop() while the checker pauses because the port is missing: the check thread ends */
    @Test
    void stopWhilePortMissingEndsCheckThread() throws Exception {
        Path home = Files.createTempDirectory("quaterix");
        Files.write(home.resolve("QuateRix.ini"), "fr_connection_type=USB\n".getBytes());
        ProxyConfig config = new ProxyConfig(home.toString(), "QuateRix.ini");
        // The port path lies in the fresh home and is never created, so the checker finds it
        // missing.
        HardwareChecker checker = new ProxyModel(new ComConnector(home.resolve("ttyGone").toString()), null, "P1", "", null, config).getHardwareChecker();
        checker.setProxyConfig(config);
        checker.start();
        // Waits up to 100 × 10 ms = 1 s for the checker to report started before the timed pause.
        for (int i = 0; i < 100 && !checker.isStarted(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(750); // past the loop's pause (500 ms), inside the missing port's pause (500 ms)
        checker.stop();
        // The check thread is private and is read by reflection so it can be joined; the join
        // gives it 2 s to end after stop().
        Field field = HardwareChecker.class.getDeclaredField("checkConnectionThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(checker);
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
