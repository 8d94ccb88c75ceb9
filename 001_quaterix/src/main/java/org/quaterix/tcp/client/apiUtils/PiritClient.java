/*
 * Sends commands to the physical port through the shared ProxyModel and picks out the reply meant
 * for the last command sent. sendCommandToPhysicalPort derives a new packet id, builds the request
 * bytes and hands the packet to the model. It records the id both in this object and in the model.
 * getCommandToClient then accepts only a reply that carries that id.
 */
package org.quaterix.tcp.client.apiUtils;

import java.io.UnsupportedEncodingException;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiritClient {
    private static final Logger LOG = LoggerFactory.getLogger(PiritClient.class);
    private ProxyModel model;
    private int clientPacketId;

    /**
     * Tests bit N of P; for P = 5 and N = 2 the mask is 4 and the result is true.
     */
    public static boolean getBit(long P, int N) {
        return ((P & ((long) (1) << N)) > 0);
    }

    public PiritClient(ProxyModel model) {
        this.model = model;
    }

    public void init(ProxyModel model) {
        this.model = model;
    }

    public synchronized int sendCommandToPhysicalPort(String cmd, String data) {
        clientPacketId = model.getLastPacketId();
        clientPacketId++;
        // The next id is shifted down or up by 40: a last id of 30 becomes 71, and a last id of 80
        // becomes 41.
        if (clientPacketId > 72) {
            clientPacketId = clientPacketId - 40;
        } else {
            clientPacketId = clientPacketId + 40;
        }
        try {
            byte[] arrayToPhysical = ComUtils.makePiritRequestCommand(clientPacketId, cmd, data);
            ComPacket packet = new ComPacket(arrayToPhysical, ComPacket.STATUS.PACKET, (byte) clientPacketId, cmd, null);
            LOG.debug("Packet from Client to Physical {}", packet.toString());
            model.sendCommandToAgentTCP(packet);
            model.setClientPacketId(clientPacketId);
        } catch (UnsupportedEncodingException e) {
            LOG.debug(e.getMessage());
        }
        return clientPacketId;
    }

    public ComPacket getCommandToClient() {
        ComPacket packet = null;
        // A reply whose id differs from the last sent id gives null here.
        if ((packet = model.getPacketToClient()) != null && packet.getPacketId() == clientPacketId) {
            return packet;
        } else {
            return null;
        }
    }

    public ProxyModel getModel() {
        return model;
    }
}
