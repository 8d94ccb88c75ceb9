package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.quaterix.com.ComConnector;
import org.quaterix.com.classic.PosVirtualComThread;
import org.quaterix.config.ContextStore;
import org.quaterix.config.ProxyConfig;
import org.quaterix.tcp.posIpTransport.PosIpTrafficServer;

import stubs.Harness;
import stubs.PiritPrinter;

/** A TCP client on pos_tcp_port reaches the printer through virtual_port_out; after it leaves, the next one too. */
public class PosIpIT {
    static final String JAR = System.getProperty("jar");

    @Test
    void clientAfterClientIsServed() throws Exception {
        try (Harness h = new Harness()) {
            h.pair(h.path("virtual"), h.path("virtualOut"));
            h.pair(h.path("physical"), h.path("printer"));
            PiritPrinter printer = h.printer(h.path("printer"));
            printer.serialNumber = "SN-B8";
            h.ini("physical_port=" + h.path("physical"), "virtual_port=" + h.path("virtual"),
                    "virtual_port_out=" + h.path("virtualOut"), "start_pos_ip=true", "pos_tcp_port=50111",
                    "fr_connection_type=COM", "start_agent=false", "log_level=DEBUG");
            h.start(JAR);
            for (int client = 1; client <= 2; client++) {
                String reply = null;
                // the server reopens its socket after a client leaves: a connect in between is dropped
                for (int i = 0; i < 5 && reply == null; i++) {
                    Harness.Pos pos = h.tcp(50111);
                    pos.write(Harness.request(0x31, "02", "1"));
                    reply = pos.reply(3000);
                    pos.close();
                }
                assertEquals("1" + "0200" + "1\u001cSN-B8\u001c\u0003", reply == null ? "client " + client + " " + h.log()
                        : reply.substring(0, reply.length() - 2));
            }
        }
    }

    /** The service's stop with a client connected (in-process): the server and the worker on virtual_port_out end */
    @Test
    void stopEndsServerAndPosWorker() throws Exception {
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(1);
        try (Harness h = new Harness()) {
            h.pair(h.path("virtual"), h.path("virtualOut"));
            ProxyConfig config = new ProxyConfig("");
            ContextStore.getInstance().put(ProxyConfig.class.getSimpleName(), config);
            ProxyModel model = new ProxyModel(new ComConnector("phys"), new ComConnector("virt"), "P1", "", null, config);
            model.getHardwareChecker().setUsbConnection(false);
            model.setPosVirtualConnector(new ComConnector(pool, h.path("virtualOut"), 57600, "P1", false));
            PosVirtualComThread posVirtual = new PosVirtualComThread(model);
            Thread worker = new Thread(posVirtual);
            worker.start();
            PosIpTrafficServer server = new PosIpTrafficServer(model);
            server.setServerPort(50112);
            server.start();
            h.tcp(50112);
            Thread.sleep(500); // the session runs
            server.stopServer();
            posVirtual.stopThread();
            server.join(2000);
            worker.join(2000);
            assertFalse(server.isAlive(), "server");
            assertFalse(worker.isAlive(), "worker");
        } finally {
            pool.shutdownNow();
        }
    }
}
