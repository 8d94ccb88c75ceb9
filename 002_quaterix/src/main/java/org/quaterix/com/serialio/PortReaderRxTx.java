/*
 * Polls an RXTX port wrapper's input stream instead of receiving events. Callers ask isHaveData,
 * then readToBuffer copies what the stream yields into their array. Both methods lock the reader,
 * so their calls on one instance never overlap.
 */
package org.quaterix.com.serialio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс-обработчик порта из RxTx
 */
public class PortReaderRxTx implements CommonPortReader {

    private static final Logger LOG = LoggerFactory.getLogger(PortReaderRxTx.class);

    private CommonSerialPort serialPort;

    public PortReaderRxTx(CommonSerialPort serialPort) {
        this.serialPort = serialPort;
    }

    @Override
    public synchronized boolean isHaveData() {
        boolean result = false;
        try {
            if(serialPort.isOpened())
                result = serialPort.getInputStream().available() > 0;
        } catch (Exception e) {
            LOG.error("", e);
            // After a failure the caller is held for half a second, and the interrupt flag is
            // restored if that wait is cut short.
            try { Thread.sleep(500); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); }
        }
        return result;
    }

    @Override
    public byte[] getBuffer() throws Exception { throw new Exception("Method getBuffer is unsupported"); }

    @Override
    public synchronized int readToBuffer(byte[] buffer) throws Exception {
        int dataCount = 0;
        try {
            // The count is at most buffer.length; 0 means a closed port, no waiting bytes or a
            // failed read.
            if(serialPort.isOpened() && serialPort.getInputStream().available() > 0) {
                dataCount = serialPort.getInputStream().read(buffer);
            }
        } catch (Exception e) {
            // On failure the port is cast to SerialPortRxTx and its connector reconnects, so this
            // reader expects that wrapper with a connector set.
            LOG.error("", e);
            try { Thread.sleep(500); } catch (InterruptedException e1) { Thread.currentThread().interrupt(); }
            ((SerialPortRxTx) serialPort).getComConnector().reconnect();
        }
        return dataCount;
    }
}
