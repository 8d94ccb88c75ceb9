/*
 * Listens on a TCP port and serves one client at a time: each cycle opens a ServerSocket, accepts
 * a single connection, runs a PosIpTrasport for it on a separate thread and waits until that
 * transport reports inactive. It then interrupts the transport thread, closes both sockets and
 * starts over with a fresh ServerSocket on the same port. stopServer, called from another thread,
 * interrupts the loop and closes the sockets so that a blocked accept or read is released.
 */
package org.quaterix.tcp.posIpTransport;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PosIpTrafficServer extends Thread {
    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());


    /**
     * Default port; setServerPort must be called before start to affect the first bind, otherwise
     * it applies from the next cycle.
     */
    private int serverPort = 50001;
    /**
     * Used only in the log message; the ServerSocket built in run is given just the port.
     */
    private final String address = "127.0.0.1";


    private String logMark     = "";
    private ProxyModel model;
    /**
     * Thread running posIpTrasport; null between clients.
     */
    private Thread           socketReader;


    private Socket             socket       = null;
    private ServerSocket serverSocket = null;

    protected PosIpTrasport posIpTrasport = null;


    /**
     * Factory hook so a subclass can supply its own transport for each accepted socket.
     */
    protected PosIpTrasport getIpTrasport(Socket socket, ProxyModel model, String logMark) throws IOException {
        return new PosIpTrasport(socket, model, logMark);
    }


    public PosIpTrafficServer(ProxyModel model) {

        this.model = model;
    }

    public void setLogMark(String logMark) {
        this.logMark = logMark;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void stopServer() {
        // the server thread ends too, rather than open the port again once its client is gone
        interrupt();
        // просто разбудим поток
        if (socketReader != null)
            socketReader.interrupt();
        // закрываем сокет, тем самым потоки, которые используют сокет остановятся -
        // поток в котором крутится  posIpTrasport и его чтец
        if (socket != null) {
            // Closing the client socket makes the reader's blocking read fail, which marks the
            // transport inactive.
            try {
                socket.close();
            } catch (IOException e) {
                LOG.error(logMark + " Error close socket {}", e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOG.error(logMark + " Error close socket finally {}", e);
                }
            }
        }


        // закрыть серверный сокет
        if (serverSocket != null) {
            // Closing the server socket makes a pending accept throw an IOException, which ends
            // run through its catch; an interrupt alone does not release accept.
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOG.error(logMark + " Error close serverSocket {}", e);
            } finally {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    LOG.error(logMark + " Error close serverSocket finally {}", e);
                }
            }
        }
    }

    public void run() {
        try {
            while (!Thread.interrupted()) {
                Thread.sleep(50);
                // A new ServerSocket is bound each cycle, since the previous one is closed after
                // its client leaves.
                serverSocket = new ServerSocket(serverPort);
                LOG.debug(logMark + " Wait IP Client connection to " + address + ":" + serverPort);

                // Blocks until one client connects; no further client is accepted until this one
                // is gone.
                socket = serverSocket.accept();
                LOG.debug(logMark + " IP Client connected");

                if (socketReader == null) {
                    posIpTrasport = getIpTrasport(socket, model, logMark);
                    socketReader = new Thread(posIpTrasport);
                    socketReader.start();


                }
                // цикл ожидания пока приложение обрабатывает обмен по сокету или приложение не завершило работу
                while ((posIpTrasport != null && posIpTrasport.isActive())) {
                    // PosIpTrasport sets active in its constructor, so this loop waits even before
                    // the transport thread starts; an interrupt from stopServer makes this sleep
                    // throw and ends run.
                    Thread.sleep(50);
                }

                // обработчик чтения команд остался без работы - дадим ему закончить работу
                socketReader.interrupt();
                // The transport keeps polling after it goes inactive until the interrupt above
                // stops it; the sockets are closed here so the port can be bound again next cycle.
                socket.close();
                serverSocket.close();
                // Cleared so the next client gets a new transport thread.
                socketReader = null;

                LOG.debug(logMark + " Client disconnected");
            }
        } catch (IOException e) {
            LOG.error(logMark + " Error start server {}", e);
        } catch (InterruptedException e) {
            //interrupt thread
        }
    }
}
