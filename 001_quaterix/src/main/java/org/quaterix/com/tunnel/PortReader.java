/*
 * Receives bytes from a serial port as a jSSC event listener and hands them to a polling consumer.
 * serialEvent runs on the library's event thread. It reads every available byte into one chunk and
 * appends that chunk to a concurrent queue. The tunnel thread checks isHaveData and takes chunks,
 * oldest first, with getBuffer. Each read also records a time that haveTraffic compares against a
 * six-second window.
 */
package org.quaterix.com.tunnel;

import java.util.concurrent.ConcurrentLinkedQueue;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortReader implements SerialPortEventListener {

    private static final Logger LOG = LoggerFactory.getLogger(PortReader.class);
    private SerialPort serialPort;
    private byte[] buffer;
    private String logPrefix;
    private String logMark;

    private volatile boolean newData;
    private long lastTimeReadFalse = 0;
    /**
     * Six seconds in milliseconds: a last read at 10000 ms keeps haveTraffic true up to 16000 ms.
     * Because the stamp starts at 0, haveTraffic is false until data first arrives.
     */
    private long timeOutWaitTraffic = 6 * 1000;

    /**
     * Concurrent because the event thread adds chunks while the tunnel thread polls them.
     */
    private ConcurrentLinkedQueue<byte[]> readDataQueue;

    public PortReader(SerialPort serialPort, String logPrefix, String logMark) {
        this.serialPort = serialPort;
        newData = false;
        this.logPrefix = logPrefix;
        this.logMark = logMark;
        readDataQueue = new ConcurrentLinkedQueue<byte[]>();
    }


    public void serialEvent(SerialPortEvent event) {
        if (event.isRXCHAR()) {//If data is available
            // Only RXCHAR events with a positive byte count trigger a read; readBytes without
            // arguments takes every byte currently in the input buffer.
            if (event.getEventValue() > 0) {//Check bytes count in the input buffer
                try {
                    byte tmp[] = serialPort.readBytes();
                    if (tmp != null) readDataQueue.add(tmp);
                    else
                        LOG.info(logMark + " {}C()  {}",
                                "tmp==null"
                        );
                    newData = true;
                    lastTimeReadFalse = System.currentTimeMillis();
                } catch (Exception ex) {
                    LOG.error(logMark + " Error in serialEvent COM-portFinder: " +
                            ex + "   " + ex.getMessage() + " " + ex.getLocalizedMessage());
                }
            }
        }
    }

    public boolean isHaveData() {
        return !readDataQueue.isEmpty();
    }

    public boolean haveTraffic() {
        if (System.currentTimeMillis() > lastTimeReadFalse + timeOutWaitTraffic) return false;
        else return true;
    }

    /**
     * Returns one chunk per call, oldest first, and logs its bytes as signed decimals. The field
     * keeps the last chunk taken, so with an empty queue the previous chunk comes back again;
     * callers check isHaveData first.
     */
    public byte[] getBuffer() {
        try {
            if (!readDataQueue.isEmpty()) {
                buffer = readDataQueue.poll();
                if (!readDataQueue.isEmpty()) {
                }
            }
        } catch (Exception e) {
            LOG.error(logMark + " getBuffer result error {} {} []", e, e.getMessage(), e.getLocalizedMessage());
        }

        newData = false;
        StringBuilder logBuffer = new StringBuilder();
        for (byte b : buffer) {
            logBuffer.append(b);
            logBuffer.append(",");
        }
        LOG.info(" --> readed data: [{}]", logBuffer.toString());

        return buffer;
    }
}
