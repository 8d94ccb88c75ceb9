/*
 * Supervises one client connection: it starts a reader and a writer thread on the same socket and
 * every 100 ms checks whether either has failed. When one goes inactive it marks itself inactive
 * and interrupts both, but its own loop keeps running until this thread is interrupted from
 * outside. On leaving the loop it closes the socket.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosIpTrasport implements Runnable {


    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    protected ProxyModel model;
    private String logMark = "";
    private String logIpMark = " IP ";

    private Socket socket;

    private volatile boolean active = true;


    protected PosIpTrafficReader posIpTrafficReader;
    protected PosIpTrafficWriter posIpTrafficWriter;

    /**
     * Reader and writer are built here, before run, and active starts true, so a caller polling
     * isActive sees the transport as live before its thread begins.
     */
    public PosIpTrasport(Socket socket, ProxyModel model, String logMark) throws IOException {
        this.socket = socket;
        this.model = model;
        this.logMark = logMark;

        this.posIpTrafficReader = new PosIpTrafficReader(socket, model, logMark);
        this.posIpTrafficWriter = new PosIpTrafficWriter(socket, model, logMark);
        active = true;
    }


    @Override
    public void run() {
        try {
            active = true;
            posIpTrafficReader.start();
            posIpTrafficWriter.start();

           // цикл выполняется пока есть активные сокет и промежуточный трафик
            while (!Thread.interrupted()) {
                // Either side failing stops both, since they share one socket; the checks repeat
                // every pass until this thread is interrupted.
                if (!posIpTrafficReader.isActive()) {
                    active = false;
                    posIpTrafficReader.interrupt();
                    posIpTrafficWriter.interrupt();
                }

                if (!posIpTrafficWriter.isActive()) {
                    active = false;
                    posIpTrafficWriter.interrupt();
                    posIpTrafficReader.interrupt();
                }

                Thread.sleep(100);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();

        } catch (Exception e) {
            LOG.error(logMark + logIpMark + "Error {}", e);
        } finally {
            // Cleared on every exit path so callers waiting on isActive are released.
            active = false;
            try {
                socket.close();
            } catch (Exception e) {
                LOG.error(logMark + logIpMark + "Error {}", e);
            }
        }

        LOG.info(logMark + logIpMark + "PosIpTrasport finished");

    }


    public boolean isActive() {
        return active;
    }
}
