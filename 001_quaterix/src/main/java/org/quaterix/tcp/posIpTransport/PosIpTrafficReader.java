/*
 * Runs as its own thread that reads raw bytes from a socket, in chunks of up to 4096, and feeds
 * each chunk to a PackageReader. The PackageReader calls back command with each ComPacket it
 * assembles, and the packet body is passed on to model.sendCommandToPos. The active flag drops to
 * false when the stream fails or ends, and a supervising object polls isActive to tear the
 * connection down. The socket is closed when the loop ends, so any other user of the same socket
 * loses it too.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosIpTrafficReader extends Thread implements PackageReaderListener {

    protected final Logger     LOG            = LoggerFactory.getLogger(getClass().getName());
    protected ProxyModel model;
    protected String             logMark        = "";
    protected String             logIpMark = " IP Cash ";




    private Socket socket;
    private DataInputStream bis;


    // используем для разбора входного потока из сокета
    protected PackageReader      packageReader;

    /**
     * Volatile because other threads read it through isActive; it turns false only after an
     * IOException in readData.
     */
    private volatile boolean active = true;


    /**
     * Reused receive buffer; byteCount holds the size of the last read, with -1 meaning end of
     * stream.
     */
    byte[] data = new byte[4096];
    int byteCount = 0;

    public PosIpTrafficReader(Socket s, ProxyModel model, String logMark) throws IOException {
        this.socket = s;
        this.model = model;
        this.logMark = logMark;
        bis = new DataInputStream(s.getInputStream());
        active = true;
        // Passing this registers the reader as the listener, so parsed packets come back through
        // command.
        packageReader = new PackageReader(true, this);
    }


    /**
     * Loops until interrupted: an IOException in readData sets the interrupt flag, so the
     * following sleep throws InterruptedException and the loop ends, while any other exception
     * ends it through the general catch; either way the socket is closed in finally.
     */
    public void run() {
        try {
            while (!Thread.interrupted()) {


                readData(bis);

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


    private void readData(DataInputStream in) throws Exception {
        try {
            // байты фактически считанные из сокета
            if ((byteCount = in.read(data)) > 0) {// Read method is maybe blocked

                // Copies only the bytes read, e.g. 120 of the 4096, into a fresh array so the next
                // read into data cannot overwrite what was handed on.
                byte[] methodBuffer = new byte[byteCount];
                System.arraycopy(data, 0, methodBuffer, 0, byteCount);


                LOG.debug(logMark + logIpMark + "read --> {}", methodBuffer);

                //передаем на анализ в пакетридер
                packageReader.write(methodBuffer, byteCount);

            } else if (byteCount < 0) {
                // End of stream is turned into an IOException so it takes the same shutdown path
                // as a read failure.
                throw new IOException("Socket close");
            }
        } catch (IOException eio) {
            LOG.error(logMark + logIpMark + "Error {}", eio.getMessage());
            // When called from run this interrupts the reader thread itself, which makes the next
            // Thread.sleep throw and end the loop.
            Thread.currentThread().interrupt();
            closeStream();
            active = false;

        }
    }

    @Override
    public void command(ComPacket result) {
        sendReadedPacket(result);
        LOG.debug(logMark + logIpMark + "send to physical --> {}", result);
    }


    /**
     * Protected hook; only the packet body goes to the model, and a subclass can redirect it.
     */
    protected void sendReadedPacket(ComPacket result) {
            model.sendCommandToPos(result.getPacketBody());
    }

    public boolean isActive() {
        return active;
    }


    /**
     * Sets bis to null after closing, so a second call does nothing.
     */
    private void closeStream() {
        if (bis != null) {
            try {
                bis.close();
                bis = null;
                LOG.info(logMark + logIpMark + "InputSocketStream closed ");
            } catch (IOException e) {
                LOG.error(logMark + logIpMark + "Error input stream error{}", e.getMessage());
            }
        }
    }



}
