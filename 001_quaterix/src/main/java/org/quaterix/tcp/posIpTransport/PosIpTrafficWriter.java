/*
 * Runs as its own thread that every 10 ms asks the model for the next packet bound for the socket
 * and writes it, flushing after each packet. A null from the model means nothing to send yet. A
 * write failure marks the writer inactive and interrupts its own thread, so the next sleep ends
 * the loop and the socket is closed, which also cuts off a reader sharing that socket.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosIpTrafficWriter extends Thread {

    protected final Logger     LOG            = LoggerFactory.getLogger(getClass().getName());
    protected ProxyModel model;
    protected String             logMark        = "";
    protected String             logIpMark = "IP Cash ";




    private Socket     socket;
    private DataOutputStream bos;

    /**
     * Volatile because the supervising thread polls it through isActive; only a failed write sets
     * it to false.
     */
    private volatile boolean active = true;


    public PosIpTrafficWriter(Socket s, ProxyModel model, String logMark) throws IOException {
        this.socket = s;
        this.model = model;
        this.logMark = logMark;
        bos = new DataOutputStream(s.getOutputStream());
        active = true;
    }

    public void run() {
        try {
            while (!Thread.interrupted()) {
                byte[] packet;
                if (((packet = getCommandForSend()) != null)) {
                    send(bos, packet);
                }
                Thread.sleep(10);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error(logMark + logIpMark + "Error {}", e);
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
                LOG.error(logMark + logIpMark + "Error {}", e);
            }
        }
        LOG.info(logMark + logIpMark + "PosIpTrafficReader finished");
    }

    /**
     * Called on the writer thread from run, so the interrupt below targets the writer itself and
     * makes the next sleep throw.
     */
    private void send(OutputStream out, byte[] packet) throws IOException {
        try {
            out.write(packet);
            out.flush();

            LOG.debug(logMark + logIpMark + "send <-- {}", packet);
        } catch (IOException eio) {
            LOG.error(logMark + logIpMark + "SocketReader error {}", eio.getMessage());
            Thread.currentThread().interrupt();
            closeStream();
            active = false;
        }
    }

    /**
     * Protected hook so a subclass can take packets from another source.
     */
    protected byte[] getCommandForSend() {
        return model.getCommandToIPCashTcp();
    }

    public boolean isActive() {
        return active;
    }


    /**
     * Nulls bos after closing, so repeated calls do nothing.
     */
    private void closeStream() {
        if (bos != null) {
            try {
                bos.close();
                bos = null;
                LOG.info(logMark + logIpMark + "OutputSocketStream closed ");
            } catch (IOException e) {
                LOG.error(logMark + logIpMark +"Error input stream error{}", e.getMessage());
            }
        }
    }
}
