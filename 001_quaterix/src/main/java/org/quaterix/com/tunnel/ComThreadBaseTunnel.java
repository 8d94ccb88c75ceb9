/*
 * Relays bytes between one serial port and the ProxyModel queues on a dedicated thread. init
 * attaches a fresh PortReader to the port as its receive listener. The subclass run loop then
 * calls sendToConnector to write what the model has queued for this port, and readFromConnector to
 * move received chunks into the queue for the opposite tunnel. Subclasses choose the connector,
 * the log prefix and the pair of model queues through the four abstract methods. worker lets
 * another thread stop the loop, and the reader's last-receive time backs haveTraffic.
 */
package org.quaterix.com.tunnel;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComThreadBaseTunnel {

    protected  final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
    abstract ComConnector getConnector();

    abstract String getLogPrefix();

    abstract byte[] getDataToSend();

    abstract void addDataToSend(byte[] data);

    protected final long writeTimeOut = 2000;
    protected ProxyModel model;
    protected ComConnector connector;
    protected boolean logTick = false;
    private PortReader tunnelPortReader;
    protected String logMark = "";
    /**
     * Volatile because run assigns it on the tunnel thread while stopThread reads it from another
     * thread; it stays null until run starts, so an earlier stopThread does nothing.
     */
    protected volatile Thread worker;

    /**
     * Each call builds a new PortReader and replaces the field, so chunks still queued in the
     * previous reader are no longer read. If registering the listener fails, it removes whatever
     * listener the port holds and retries once; a second failure is only logged.
     */
    protected void init() {
        logMark = getConnector().getLogMark();
        LOG.debug(logMark + " Initialization thread");

        tunnelPortReader = new PortReader(getConnector().getSerialPort(), getLogPrefix(), logMark);

        try {
            LOG.debug(logMark + " Try add listener");
            getConnector().getSerialPort().addEventListener(tunnelPortReader, SerialPort.MASK_RXCHAR);
        } catch (SerialPortException e) {
            LOG.error(logMark + " Error initialization thread {}", e.getMessage());
            try {
                LOG.debug(logMark + " Try remove listener");
                getConnector().getSerialPort().removeEventListener();
            } catch (SerialPortException e1) {
                LOG.error(logMark + " Remove listener error before exeption {}", e1.getMessage());
            }
            try {
                LOG.debug(logMark + " Try add new listener");
                getConnector().getSerialPort().addEventListener(tunnelPortReader, SerialPort.MASK_RXCHAR);
            } catch (SerialPortException e1) {
                LOG.error(logMark + " Add listener error before exeption {}", e1.getMessage());
            }
        }

    }


    /**
     * Основной метод чтения данных из портов.
     * Классам-наследникам не рекомендуется переопределять этот метод, можно переопределить getLogPrefix
     *
     * @throws Exception
     */
    protected boolean readFromConnector() throws Exception
    {
        // Stays true unless at least one chunk is forwarded, which tells the caller to sleep
        // before its next pass.
        boolean needPause = true;
        try {
            // Drains every queued chunk in arrival order, stopping early when the thread is
            // interrupted or the hardware checker no longer reports the printer connected.
            while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected() && tunnelPortReader.isHaveData()) {
                byte temp[] = tunnelPortReader.getBuffer();
                LOG.info(logMark + " {}T read --> {}",
                        getLogPrefix(),
                        new ByteArrayLog(temp, temp.length));
                addDataToSend(temp);
                needPause = false;
            }
        } catch (Throwable t) {
            LOG.error(logMark + " Error readFromConnector {} {}", t.getMessage(), t.getLocalizedMessage());
            // After any failure this pause limits the calling loop to about one retry per second;
            // an interrupt during the sleep propagates as InterruptedException.
            Thread.sleep(1000);
        }
        return needPause;
    }

    /**
     * Методо отправки ответов источникам
     */
    protected void sendToConnector() throws SerialPortException {

        byte[] buffer;

        // At most one buffer is taken and written per call, and only while the printer is reported
        // connected; the run loop calls again on every pass.
        if ((buffer = getDataToSend()) != null) {

            if (model.getHardwareChecker().isFiscalPrinterConnected()) {
                long start = System.currentTimeMillis();
            getConnector().getSerialPort().writeBytes(buffer);
            LOG.info(logMark + " {}T send <--  {}", getLogPrefix(), new ByteArrayLog(buffer, buffer.length));
        }

    }
    }

    public void stopThread(){
        if (worker != null) worker.interrupt();
    }

    public boolean haveTraffic() {
        if (tunnelPortReader != null) return tunnelPortReader.haveTraffic();
        else return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
