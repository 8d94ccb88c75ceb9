/*
 * Runs one GUI connection session. startClient builds a scheduled pool of 10 threads and starts a
 * SocketWriter, a SocketReader and a GuiClientListenerThread on it. The reader and writer share
 * the accepted socket, and the listener thread gets parsed commands and queues its replies through
 * the GuiClientTrafficHolder singleton queues. stopClient interrupts every pool task with
 * shutdownNow and then closes the socket. startClient must run before stopClient, because the pool
 * is null until then.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//класс принимает и обрабатывает события подключения, запускает потоки чтения, записи, и прослушки команд
public class GuiClientListener {
    private static final Logger LOG = LoggerFactory.getLogger(GuiClientListener.class);
    private Socket socket;
    private ScheduledExecutorService pool;
    private SocketReader socketReader;
    private SocketWriter socketWriter;
    private GuiClientListenerThread guiClientListenerThread;
    private ProxyModel proxyModel;

    public GuiClientListener(Socket socket, ProxyModel proxyModel){
       this.socket= socket;
       this.proxyModel= proxyModel;
    }

    public void startClient(){
        try {
            // A Runnable that is itself a Thread is renamed and returned as is. Any other Runnable
            // gets a new thread named with a running index, such as
            // Proxy-Internal-Pool-Executor_0, then _1.
            pool = Executors.newScheduledThreadPool(10, new ThreadFactory() {
                private AtomicInteger threadIndex = new AtomicInteger(0);
                public Thread newThread(final Runnable r) {
                    String nameCommon = "Proxy-Internal-Pool-Executor_" + this.threadIndex.getAndIncrement();
                    if (r instanceof Thread) {
                        Thread thread = (Thread) r;
                        thread.setName(nameCommon + "_" + r.getClass().getName());
                        return thread;
                    }
                    return new Thread(r, nameCommon);
                }
            });
            socketReader = new SocketReader(socket);
            socketWriter= new SocketWriter(socket);
            guiClientListenerThread= new GuiClientListenerThread(proxyModel);
            // The three tasks run at the same time and never call each other; data passes between
            // them only through the GuiClientTrafficHolder queues.
            pool.execute(socketWriter);
            pool.execute(socketReader);
            pool.execute(guiClientListenerThread);
            LOG.debug("Start GuiClientListener");
        } catch (Exception ex) {LOG.error("Start Client error", ex); }
    }

    public void stopClient() {
        LOG.info("Stop Client Thread");
        // shutdownNow interrupts the running tasks, and the reader and listener loops end when
        // they see the interrupt flag.
        pool.shutdownNow();
        try {
            // Closing the socket also wakes any pool thread that is blocked on socket I/O.
            socket.close();
        } catch (IOException e) {
            LOG.error("Stop Client", e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.error("Final stopMonitor Client", e);
            }
        }
    }
}
