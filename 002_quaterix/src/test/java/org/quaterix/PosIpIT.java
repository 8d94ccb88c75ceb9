package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import stubs.Harness;
import stubs.PiritPrinter;

/** B8: a TCP client on pos_tcp_port reaches the printer through virtual_port_out; after it leaves, the next one too. */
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
}
