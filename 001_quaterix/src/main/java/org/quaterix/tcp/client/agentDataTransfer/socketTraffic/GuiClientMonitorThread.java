/*
 * Accepts GUI connections. If the system tray is supported, it waits for the PPP link and then
 * opens a loopback server on port 9999. For each accepted socket it stops the previous session and
 * starts a new GuiClientListener, so only one GUI session is active at a time. stopListener stops
 * the current session.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.awt.SystemTray;
import java.io.IOException;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//класс для прослушки подключения GUI программы, для обеспечения непрерывного взаимодействия
public class GuiClientMonitorThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(GuiClientMonitorThread.class);
    private ServerConnector serverConnector;
    private GuiClientListener clientThread = null;
    private Socket socket = null;
    private ProxyModel model;

    public GuiClientMonitorThread(ProxyModel model){
        this.model= model;
    }

    @Override
        public void run() {
        // Without tray support, no server is opened and the thread ends.
        if (SystemTray.isSupported()) {
            LOG.error("Wait start TCP connection....");
            while(!model.getHardwareChecker().isPppStarted()){
                try { Thread.sleep(2000); } catch (InterruptedException e) { }
            }
            startListener();
        } else {LOG.error("System Tray is not supported");}
    }

    public void stopListener(){
        if(clientThread!=null) {
            LOG.info("stopListener");
            clientThread.stopClient();
        }
        serverConnector= null;
    }
    private void startListener() {
        LOG.info("Start GuiClientMonitorThread");
        try {
            serverConnector= new ServerConnector(9999);
            while (!Thread.interrupted()) {
                try {
                    socket = serverConnector.accept();
                    // A new connection replaces the old session rather than running beside it.
                    if(clientThread!=null) {clientThread.stopClient();}
                    clientThread= new GuiClientListener(socket, model);
                    clientThread.startClient();
                } catch (IOException e) { }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            LOG.error("GuiClientMonitorThread error create server {}", e.getMessage());
        }
    }
}
