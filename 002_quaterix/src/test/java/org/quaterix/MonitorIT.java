/*
 * Starts the service jar against paired serial ports with a stub agent jar copied in, then drives
 * its HTTP monitor on port 5321 through raw GET requests sent by get. The test waits for R2 in
 * agent.log before it touches the monitor. It then checks the version reply, switches the log
 * level from ERROR to DEBUG, and checks that neither 5321 nor the agent port 9914 accepts
 * connections on this machine's other addresses. Last, it calls Harness.stopMonitor and expects
 * the process to exit with code 0 and agent.log to show "stopped".
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.Harness;

/** The HTTP monitor on 5321 gives the version, changes the log level and stops the service. */
public class MonitorIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void versionLogLevelAndStop() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            h.pair(h.path("physical"), h.path("printer"));
            h.printer(h.path("printer"));
            // The stub agent jar is resolved from the service jar's directory, two levels up and
            // then under stubs/target, and copied into h.dir as AgentService.jar; agent.log is
            // read later from the same directory.
            Files.copy(Paths.get(JAR).toAbsolutePath().getParent().resolve("../../stubs/target/quaterix-stubs-1-agent.jar"),
                    h.dir.resolve("AgentService.jar"));
            h.ini("physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"),
                    "fr_connection_type=COM", "agent_data_port=9914", "log_level=ERROR");
            Process quaterix = h.start(JAR);
            assertTrue(AgentIT.await(h.dir.resolve("agent.log"), "R2"), h.log());
            assertTrue(get("/").endsWith("{\"Version\": \"2.4.25\"}"));
            // The service starts with log_level=ERROR, so there are no DEBUG lines before the
            // level change below.
            assertTrue(!h.log().contains("DEBUG"));
            get("/log_level=DEBUG");
            get("/");
            // Only the two GETs come between this check and the one above, so any DEBUG line here
            // was logged after /log_level=DEBUG.
            assertTrue(h.log().contains("DEBUG"), h.log());
            for (InetAddress a : Harness.otherAddresses()) { // the monitor and the agent port answer this machine only
                assertThrows(ConnectException.class, () -> new Socket(a, 5321).close());
                assertThrows(ConnectException.class, () -> new Socket(a, 9914).close());
            }
            Harness.stopMonitor();
            assertTrue(quaterix.waitFor(40, TimeUnit.SECONDS), "each printer's stop may wait 15 s for its pool " + h.log());
            // Only an exit code of 0 counts, so a process that had to be killed, or that failed on
            // shutdown, fails the test.
            assertEquals(0, quaterix.exitValue());
            assertTrue(AgentIT.await(h.dir.resolve("agent.log"), "stopped"));
        }
    }

    /**
     * Opens a new connection for each call and sends a bare HTTP/1.1 GET with only a Host header.
     * It reads until the server closes the stream, so the result is the whole raw response with
     * its status line and headers, which is why the version check uses endsWith.
     */
    static String get(String path) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 5321)) {
            // If the server keeps the connection open, read throws SocketTimeoutException after
            // 5000 ms instead of blocking the test forever.
            s.setSoTimeout(5000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            return out.toString("UTF-8");
        }
    }
}
