/*
 * Runs as a thread that takes outgoing strings from the shared GuiClientTrafficHolder instance and
 * writes them to a TCP socket. run opens a DataOutputStream on the socket once and then loops.
 * Each pass sends a waiting string as bytes in the inherited encoding, or sleeps 50 ms when none
 * is waiting. An I/O error or an interrupt closes the stream and ends the loop.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.com.ByteArrayLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketWriter extends BaseSocketRW implements Runnable  {

    private static final Logger LOG = LoggerFactory.getLogger(SocketWriter.class);

    private DataOutputStream outputSocketStream = null;

    public SocketWriter(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        LOG.info("SocketWriter thread start ");
        try {
            // If the stream cannot be opened, the interrupt flag is set so the loop below is
            // skipped and the thread only logs its stop.
            outputSocketStream = new DataOutputStream(socket.getOutputStream());
        } catch (IOException ioe) {
            LOG.error("Get output error {}", ioe.getMessage());
            Thread.currentThread().interrupt();
        }

        // Thread.interrupted() also clears the flag, so each handler sets it again with
        // interrupt() to make this check end the loop.
        while (!Thread.interrupted()) {
            try {
                String dataToSend;
                if ((dataToSend = GuiClientTrafficHolder.getInstance().getToSendData()) != null) {
                    LOG.info("write <--- {}", new ByteArrayLog(dataToSend.getBytes()));
                    outputSocketStream.write(dataToSend.getBytes(encoding));
                    LOG.info("write <--- {}", dataToSend);
                } else {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ei) {
                LOG.error("Error {}", ei.getMessage());
                closeStream();
                Thread.currentThread().interrupt();
            } catch (IOException eio) {
                LOG.error("Error {}", eio.getMessage());
                closeStream();
                Thread.currentThread().interrupt();
            }
        }
        closeStream();

        LOG.info("SocketWriter thread stopped ");
    }

    private void closeStream() {
        if (outputSocketStream != null) {
            try {
                outputSocketStream.close();
                // Nulling the field makes later closeStream calls, such as the one after the loop,
                // do nothing.
                outputSocketStream = null;
                LOG.info("OutputSocketStream closed ");
            } catch (IOException e) {
                LOG.error("SocketReader error output stream error{}", e.getMessage());
            }
        }
    }
}
