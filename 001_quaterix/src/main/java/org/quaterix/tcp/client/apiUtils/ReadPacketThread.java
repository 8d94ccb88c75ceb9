/*
 * Polls the client of a ProxyModel for the reply whose packet id matches the one given, and gives
 * up after the read timeout. run stores a match in comPacket, which stays null on timeout or
 * error. Callers read it with getComPacket after the thread has ended.
 */
package org.quaterix.tcp.client.apiUtils;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadPacketThread extends Thread {
    private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    private ProxyModel proxyModel;
    private ComPacket comPacket = null;
    private int id;
    private long readTimeOut;
    private long startTime;

    public ReadPacketThread(int id, long readTimeOut, ProxyModel proxyModel) {
        this.proxyModel = proxyModel;
        this.id = id;
        this.readTimeOut = readTimeOut;
    }

    public ComPacket getComPacket() {
        return comPacket;
    }

    @Override
    public void run() {
        try{
            // The thread holds the client's monitor, which its synchronized
            // sendCommandToPhysicalPort also uses, so no new command can be sent through that
            // object during the wait.
            synchronized (this.proxyModel.getPiritClient()) {
                startTime = System.currentTimeMillis();
                ComPacket tmpComPacket;
                while (!Thread.currentThread().isInterrupted()) {
                    if ((tmpComPacket = proxyModel.getPiritClient().getCommandToClient()) != null) {
                        if (tmpComPacket.getPacketId() == id) {
                            comPacket = tmpComPacket;
                            break;
                        }
                    }
                    // With the 10000 ms timeout used by PiritReaderWriter and 50 ms sleeps, this
                    // allows about 200 polls.
                    if (System.currentTimeMillis() - startTime > readTimeOut) {
                        LOG.debug("- Thread stopMonitor by time out: {} ", Thread.currentThread().getName());
                        break;
                    }
                    Thread.sleep(50);
                }
            }
        } catch (Exception e){
            LOG.error("ReadPacketThread error {} {} ", e.getMessage(), e.getLocalizedMessage());
            Thread.currentThread().interrupt();
        }
    }
}
