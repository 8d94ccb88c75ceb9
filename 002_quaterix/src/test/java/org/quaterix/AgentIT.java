package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;
import org.quaterix.com.ComConnector;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ComPacket;
import org.quaterix.tcp.agentIpTransport.AgentIpTrafficReader;

import stubs.Harness;
import stubs.PiritPrinter;

/** The agent channel on agent_data_port, raw Pirit and JSON (AgentService.jar stand-in). */
public class AgentIT {
    static final String JAR = System.getProperty("jar");

    static Harness start(String agentPort) throws Exception {
        Harness h = new Harness();
        h.pair(h.path("pos"), h.path("virtual"));
        h.pair(h.path("physical"), h.path("printer"));
        h.printer(h.path("printer")).serialNumber = "SN-B9";
        h.ini("physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"),
                "fr_connection_type=COM", "agent_data_port=" + agentPort, "log_level=DEBUG");
        return h;
    }

    @Test
    void rawAgentGetsOnlineStatusAndItsOwnReplies() throws Exception {
        try (Harness h = start("9911")) {
            h.start(JAR);
            Harness.Pos agent = h.tcp(9911);
            String online = agent.reply(10000);
            assertTrue(online != null && online.startsWith("\u0015R200"), online + h.log());
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            agent.write(Harness.request(0x05, "02", "1"));
            pos.write(Harness.request(0x31, "02", "2"));
            String reply = agent.reply(5000);
            assertEquals("\u0005" + "0200" + "1\u001cSN-B9\u001c\u0003", reply == null ? h.log() : reply.substring(0, reply.length() - 2));
            reply = pos.reply(5000);
            assertEquals("1" + "0200" + "2\u001c665\u001c\u0003", reply == null ? h.log() : reply.substring(0, reply.length() - 2));
        }
    }

    @Test
    void jsonAgentIsStartedAndExchangesPacketsBothWays() throws Exception {
        try (Harness h = start("9912")) {
            File agentJar = new File(new File(JAR).getAbsoluteFile().getParentFile().getParentFile().getParentFile(),
                    "stubs/target/quaterix-stubs-1-agent.jar");
            Files.copy(agentJar.toPath(), h.dir.resolve("AgentService.jar"));
            h.start(JAR);
            Path log = h.dir.resolve("agent.log");
            // R2, then the reply to the agent's own 02 "1" request
            assertTrue(await(log, "02 \u0002\u0005" + "0200" + "1\u001cSN-B9"), h.log());
            Harness.Pos pos = h.closeLater(new Harness.Pos(h.path("pos")));
            pos.write(Harness.request(0x31, "31", "0")); // X report: the agent is asked for counters (C1)
            assertTrue(await(log, "C1 "), h.log());
            assertTrue(new String(Files.readAllBytes(log), "ISO-8859-1").startsWith("R2 "));
        }
    }

    /** JSON channel (in-process reader): two packets arriving in one read both go to the printer */
    @Test
    void twoJsonPacketsInOneReadBothReachPrinter() throws Exception {
        ProxyModel model = new ProxyModel(new ComConnector("phys"), new ComConnector("virt"), "P1", "", null, new ProxyConfig(""));
        CommonResources.getInstance().putProxyModel(1, model);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket agent = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            new AgentIpTrafficReader(server.accept(), false).start();
            Gson gson = new Gson();
            agent.getOutputStream().write((gson.toJson(ProxyModel.makeCommand(0x02, 5, ComPacket.STATUS.END, "1"))
                    + gson.toJson(ProxyModel.makeCommand(0x02, 6, ComPacket.STATUS.END, "2"))).getBytes("cp866"));
            String ids = "";
            for (int i = 0; i < 30 && ids.length() < 2; i++) {
                Thread.sleep(100);
                for (ComPacket p; (p = model.peekPacketToPhysic()) != null; model.consumePacketToPhysic()) {
                    ids += p.getPacketCommand() == null ? "" : p.getPacketId();
                }
            }
            assertEquals("56", ids);
        }
    }

    static boolean await(Path file, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.toFile().exists() && new String(Files.readAllBytes(file), "ISO-8859-1").contains(text)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
