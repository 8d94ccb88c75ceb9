/*
 * Round-trips a ComPacket through Gson, the form the JSON agent channel uses, and checks that
 * body, command, id and recipient number survive serializing and parsing.
 */
package org.quaterix.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.jupiter.api.Test;
import org.quaterix.tcp.agentIpTransport.AgentUtils;

/** JSON agent channel: a packet as AgentIpTrafficWriter writes it is read back as AgentIpTrafficReader reads it. */
public class ComPacketJsonTest {
    @Test
    void writtenPacketReadsBack() {
        // Lenient parsing with pretty printing, so multi-line JSON must still read back into the
        // same packet.
        Gson gson = new GsonBuilder().setPrettyPrinting().setLenient().create();
        ComPacket sent = AgentUtils.getRequestCounterReportCmd();
        sent.setRecipientNumber(2);
        ComPacket read = gson.fromJson(gson.toJson(sent), ComPacket.class);
        assertArrayEquals(sent.getPacketBody(), read.getPacketBody());
        assertEquals("C1", read.getPacketCommand());
        assertEquals(21, read.getPacketId());
        assertEquals(2, read.getRecipientNumber());
    }
}
