package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.PiritPrinter;

/** Agent channel on agent_data_port beside the POS; AgentService.jar started and stopped with 001. */
public class AgentChannelIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void agentAndPosGetTheirOwnRepliesAndAgentServiceStartsAndStops() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            h.pair(h.path("physical"), h.path("printer"));
            PiritPrinter printer = h.printer(h.path("printer"));
            printer.serialNumber = "SN-A13";
            printer.version = "571";
            Files.copy(Paths.get(System.getProperty("agentJar")), h.dir.resolve("AgentService.jar"));
            h.ini("fiscal_mode=com", "fast_start=true", "physical_port=" + h.path("physical"),
                    "cash_virtual_port=" + h.path("virtual"), "fr_connection_type=COM", "start_agent=true",
                    "agent_data_port=9998", "log_level=DEBUG");
            h.start(JAR);
            assertTrue(h.awaitLog("AgentService001 got 02001|SN-A13|", 20000), h.log());

            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            Socket socket = h.closeLater(new Socket("127.0.0.1", 9998));
            Harness.Pos agent = new Harness.Pos(socket.getInputStream(), socket.getOutputStream());
            agent.write(Harness.request(0x05, "02", "1"));
            pos.write(Harness.request(0x31, "02", "2"));
            assertEquals("\u0005" + "0200" + "1\u001cSN-A13\u001c\u0003", strip(agent.reply(5000)), h.log());
            assertEquals("1" + "0200" + "2\u001c571\u001c\u0003", strip(pos.reply(5000)), h.log());

            Harness.stopMonitor();
            assertTrue(h.awaitLog("AgentService001 stopped", 5000), h.log());
            assertTrue(h.awaitLog("Agent server stopped", 5000), h.log());
        }
    }

    @Test
    void agentServiceAndServerStartAgainAfterChangeMode() throws Exception {
        String[] links = {"/dev/ttyS114", "/dev/ttyS115"};
        try (Harness h = new Harness()) {
            h.pair(h.path("pos"), h.path("virtual"));
            Process line = h.pair(links[0], h.path("printer"));
            h.printer(h.path("printer")).serialNumber = "SN-A11";
            Files.copy(Paths.get(System.getProperty("agentJar")), h.dir.resolve("AgentService.jar"));
            h.ini("fiscal_mode=com", "fast_start=true", "physical_port=" + links[0], "cash_virtual_port=" + h.path("virtual"),
                    "fr_connection_type=USB", "fr_serial_number=SN-A11", "start_agent=true", "log_level=DEBUG");
            h.start(JAR);
            String got = "AgentService001 got 02001|SN-A11|";
            assertTrue(h.awaitLog(got, 20000), h.log());
            line.destroy();
            line.waitFor(5, TimeUnit.SECONDS);
            Files.deleteIfExists(Paths.get(links[0]));
            h.pair(links[1], h.path("printer2"));
            h.printer(h.path("printer2")).serialNumber = "SN-A11";
            assertTrue(h.awaitLog("Start Change Mode", 20000), h.log());
            // the new pipeline's agent server and AgentService.jar: the service asks the printer again
            for (int i = 0; i < 100 && h.log().indexOf(got, h.log().indexOf("Start Change Mode")) < 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(h.log().indexOf(got, h.log().indexOf("Start Change Mode")) > 0, h.log());
        } finally {
            for (String link : links) {
                Files.deleteIfExists(Paths.get(link));
            }
        }
    }

    private static String strip(String reply) {
        return reply == null ? null : reply.substring(0, reply.length() - 2);
    }
}
