/*
 * Reads raw bytes from the GUI socket, decodes them as UTF-8, splits them into commands with
 * CommandParser and adds each command to the read queue. Any characters left after the last
 * returned command are kept in rest and put in front of the next chunk. It polls available() every
 * 50 ms instead of blocking in read, so an interrupt from the pool's shutdown is seen between
 * polls. It ends on an interrupt or an I/O error and closes the input stream.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import org.quaterix.com.ByteArrayLog;
import org.quaterix.tcp.client.agentDataTransfer.utils.CommandParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Класс передающий команды, читаемые из подключения к GUI, на проверку на правильность и отправку в пул
public class SocketReader extends BaseSocketRW implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(SocketReader.class);
    private DataInputStream inputSocketStream = null;
    /**
     * Holds the unfinished tail of earlier reads, waiting for the rest of that command.
     */
    private String rest = "";
    public SocketReader(java.net.Socket socket){
        this.socket= socket;
    }

    @Override
    public void run() {
        LOG.info("SocketReader thread start ");
        try {
            inputSocketStream = new java.io.DataInputStream(socket.getInputStream());
        } catch(IOException ioe) {
            LOG.error("Get input error {}", ioe.getMessage());
            // If the stream cannot be obtained, the interrupt flag makes the loop below exit at
            // once.
            Thread.currentThread().interrupt();
        }

        while(!Thread.interrupted()) {
            try {
                if (inputSocketStream != null && inputSocketStream.available() > 0) {
                    // Reads only the bytes that are available at this moment, so one command may
                    // arrive over several passes.
                    byte[] data = new byte[inputSocketStream.available()];
                    inputSocketStream.read(data);
                    // The carried tail goes first, so that a command split across two reads is
                    // joined again.
                    String strResult = rest + new String(data, encoding);
                    LOG.info("read ---> {} is {}", new ByteArrayLog(strResult.getBytes()), strResult);
                    ArrayList<String> CmdResults= CommandParser.getInstance().getCommands(strResult);
                    // The returned commands are taken to be the leading characters of strResult.
                    // For example, if they total 10 characters of a 14-character string, the last
                    // 4 characters become rest.
                    rest = strResult.substring(String.join("", CmdResults).length());
                    for (String commandData : CmdResults){
                        GuiClientTrafficHolder.getInstance().addReadedData(commandData);
                        LOG.info("SocketReader add to cmd pool :{}",commandData);
                    }
                } else {
                    Thread.sleep(50);
                }
            } catch (InterruptedException ei) {
                LOG.error("Error {}",ei.getMessage());
                closeStream();
                // Setting the flag again makes the while condition end the loop.
                Thread.currentThread().interrupt();
            } catch (IOException eio){
                closeStream();
                LOG.error("Error {}",eio.getMessage());
                Thread.currentThread().interrupt();
            }
        }
        // If the stream was already closed in a catch, it is null by now and this call does
        // nothing.
        closeStream();
        LOG.info("SocketReader thread stopped ");
    }
    private void closeStream(){
        if (inputSocketStream != null) {
            try {
                inputSocketStream.close();
                // Setting the stream to null makes later closeStream calls do nothing, and the
                // read check in the loop sees no stream.
                inputSocketStream = null;
                LOG.info("InputSocketStream closed ");
            } catch (IOException e) {
                LOG.error("SocketReader error input stream error{}", e.getMessage());
            }
        }
    }
}
