/*
 * Runs request and reply exchanges with the device over the ProxyModel. sendDataToFR takes the
 * lock, sends a command and returns its packet id. requestAnswerFromFR waits for the reply with
 * that id, splits its body into fields and releases the lock. Callers must therefore pair the two
 * in that order on one thread, as getKktIsRegistered and setKktRegistered do by nesting the calls.
 */
package org.quaterix.tcp.client.apiUtils;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PiritReaderWriter {
    private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    private ProxyModel proxyModel;
    private long readTimeOut = 10000;
    private Lock lock = new ReentrantLock();

    public PiritReaderWriter(ProxyModel proxyModel) {
        this.proxyModel = proxyModel;
    }

    public String[] requestAnswerFromFR(int id) throws Exception {
        String[] result = null;
        PacketParser packetParser = null;
        try{
            ReadPacketThread readPacketThread = new ReadPacketThread(id, readTimeOut, proxyModel);
            readPacketThread.start();
            // Waits up to the 10000 ms read timeout, checking every 50 ms until the reader thread
            // ends.
            while (readPacketThread.isAlive()) {
                Thread.sleep(50);
            }

            ComPacket comPacket = readPacketThread.getComPacket();
            if (comPacket != null) {
                // The body is decoded as cp866 before PacketParser splits it, and the result holds
                // one string per parsed field.
                packetParser = new PacketParser(new String(comPacket.getPacketBody(), "cp866"));
                result = new String[packetParser.getCountValue()];
                LOG.debug("parse countValue : {}", packetParser.getCountValue());
                for (int i = 0; i < packetParser.getCountValue(); i++) {
                    result[i] = packetParser.getStringValue(i);
                    LOG.debug("parse field {} : {}", i, result[i]);
                }
            } else {
                LOG.error("No read data - requestAnswerFromFR");
            }

        }catch (Exception e){
            LOG.error("Error requestAnswerFromFR {}", e.getMessage());
        } finally {
            lock.unlock();
        }
        // result stays null when no reply arrived or parsing failed, since exceptions are logged
        // rather than thrown.
        return result;
    }

    public int sendDataToFR(String cmd, String data) throws Exception{
        lock.lock();
        return proxyModel.getPiritClient().sendCommandToPhysicalPort(cmd, data);
    }

    public boolean getKktIsRegistered() throws Exception {
        String[] result = requestAnswerFromFR(sendDataToFR("A9", " "));
        if (result != null) {
            LOG.debug("Get Kkt Registered : {}", result[0]);
            // The first reply field is read as an integer, and any value above zero means
            // registered; a non-numeric field throws NumberFormatException.
            if (Integer.valueOf(result[0]) > 0) {
                return true;
            } else return false;
        } else {
            throw new IOException("Error read register flag from KKT");
        }
    }

    public void setKktRegistered(boolean value) throws Exception {
        LOG.debug("Set Kkt Registered : {}", value);
        String data = "0";
        if (value){
            data = "1";
        }
        requestAnswerFromFR(sendDataToFR("A8", data));
    }
}
