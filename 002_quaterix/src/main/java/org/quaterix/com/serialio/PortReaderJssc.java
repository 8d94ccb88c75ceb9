/*
 * Collects bytes pushed by jssc port events and hands them to a polling consumer. The jssc event
 * thread calls serialEvent, which reads the waiting bytes from the wrapped port and queues them as
 * one chunk. Consumers check isHaveData and then take one chunk per getBuffer call. The queue is
 * the state the two threads share.
 */
package org.quaterix.com.serialio;

import java.util.concurrent.ConcurrentLinkedQueue;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс-обработчик порта из jssc
 */
public class PortReaderJssc implements SerialPortEventListener, CommonPortReader {

    private static final Logger LOG = LoggerFactory.getLogger(PortReaderJssc.class);

    private CommonSerialPort serialPort;

    private byte[] buffer;
    /**
     * Each element is the array from a single readBytes call, kept in arrival order.
     */
    private ConcurrentLinkedQueue<byte[]> readDataQueue;

    public PortReaderJssc(CommonSerialPort serialPort) {
        this.serialPort = serialPort;
        this.readDataQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Обработка события порта: принятые байты помещаются в очередь
     * @param event  событие порта
     */
    public void serialEvent(SerialPortEvent event) {
        // Only receive events that report a positive byte count lead to a read; other event kinds
        // are ignored, and read errors are logged rather than thrown back to the library.
        if(event.isRXCHAR() && event.getEventValue() > 0) {
            try {
                byte[] tmp = serialPort.readBytes();
                if (tmp != null) {
                    readDataQueue.add(tmp); // add to queue
                } else {
                    LOG.info("C() tmp==null");
                }
            } catch (Exception ex) {
                LOG.error("Error in serialEvent COM-portFinder", ex);
            }
        }
    }

    @Override
    public synchronized boolean isHaveData() {
        return !readDataQueue.isEmpty();
    }

    @Override
    public synchronized byte[] getBuffer() {
        try {
            if (!readDataQueue.isEmpty()) {
                buffer = readDataQueue.poll();           // read first element
            }
        } catch (Exception e) {
            LOG.error("getBuffer result error: {}", e.getMessage());
        }
        // With an empty queue the chunk taken last time is returned again, or null before the
        // first one.
        return buffer;
    }

    @Override
    public int readToBuffer(byte[] buffer) throws Exception { throw new Exception("Method readToBuffer is unsupported"); }
}
