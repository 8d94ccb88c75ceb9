/*
 * Passes raw bytes between the POS virtual serial port and the model, with no packet parsing. Each
 * pass writes a pending command from getCommandToPos, preceded by the DC3 packet body. It then
 * forwards every chunk the port reader has collected to sendCommandToIPCashTcp and sleeps 10 ms.
 * Writes and reads happen only while the hardware checker reports the fiscal printer connected.
 */
package org.quaterix.com.classic;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.com.serialio.PortReaderJssc;
import org.quaterix.com.serialio.SerialPortJssc;
import org.quaterix.reader.ComPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosVirtualComThread implements Runnable
{
    private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    private ProxyModel model;

    private ComConnector comConnector;

    private byte[] tempbuffer = null;

    private PortReaderJssc tunnelPortReader;

    private volatile Thread worker;

    public PosVirtualComThread(ProxyModel model)
    {
        this.model = model;
        comConnector = model.getPosVirtualConnector();
        init();

    }

    private void init()
    {
        // Opens the port only if it is closed, then registers the reader with event mask 1. The
        // cast requires the connector's port to be a SerialPortJssc. Failures are only logged, so
        // the thread is built even without a working port.
        tunnelPortReader = new PortReaderJssc(comConnector.getSerialPort());
        try
        {
            if (!comConnector.getSerialPort().isOpened())
            {
                comConnector.getSerialPort().openPort();
            }

            ((SerialPortJssc) comConnector.getSerialPort()).addEventListener(tunnelPortReader, 1);
        }
        catch (Exception e)
        {
            LOG.error("Error", e);
        }
    }

    @Override
    public void run()
    {
        worker = Thread.currentThread();
        model.setLogMarkMdc("Pos V");
        // Any exception other than interruption also stops the thread, because the catch below
        // sets the interrupt flag this loop tests.
        while (!Thread.interrupted())
        {
            try
            {
                byte[] packet = null;
                if ((packet = model.getCommandToPos()) != null)
                {
                    sendToConnector(ComPacket.DC3_PACKET.getPacketBody());
                    sendToConnector(packet);
                }

                readFromConnector(comConnector);

                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();

                }

            }
            catch (Exception e)
            {
                LOG.error("Error", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean readFromConnector(ComConnector connector) throws Exception
    {
        boolean needPause = true;
        try
        {
            // Keeps draining while the reader reports data. Each chunk is copied into a new array
            // before it is logged and forwarded.
            while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected() && tunnelPortReader.isHaveData())
            {
                tempbuffer = tunnelPortReader.getBuffer();
                if (tempbuffer != null && tempbuffer.length > 0)
                {
                    byte[] buffer = new byte[tempbuffer.length];
                    System.arraycopy(tempbuffer, 0, buffer, 0, tempbuffer.length);

                    LOG.debug("--> {}", new ByteArrayLog(buffer));

                    model.sendCommandToIPCashTcp(buffer);

                    needPause = false;
                }
            }
        }
        catch (Throwable t)
        {
            LOG.error("", t);
            // On any Throwable, it waits 1 s and reconnects the connector. An interrupt during the
            // wait propagates to run().
            Thread.sleep(1000);

            connector.reconnect();
        }

        return needPause;
    }

    private void sendToConnector(byte[] packet) throws Exception
    {
        if (packet != null)
        {
            if (model.getHardwareChecker().isFiscalPrinterConnected())
            {
                comConnector.getSerialPort().writeBytes(packet);
                LOG.debug("<-- {}", packet);
            }
        }
    }

    public void stopThread()
    {
        // Has no effect until run() has started and recorded its thread.
        if (worker != null) worker.interrupt();
    }
}
