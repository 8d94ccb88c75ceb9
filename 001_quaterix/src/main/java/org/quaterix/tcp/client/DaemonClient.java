/*
 * Starts and stops the background work of the tcp-mode client. This is a one-off update file check
 * and the task resolver, plus, when the config enables them, a periodic update checker and the GUI
 * monitor. start() initialises the shared ConfigDataHolder from the proxy config before any of
 * these threads is started.
 */
package org.quaterix.tcp.client;

import org.quaterix.ProxyModel;
import org.quaterix.config.ConfigDataHolder;
import org.quaterix.config.ProxyConfig;
import org.quaterix.tcp.client.agentDataTransfer.socketTraffic.GuiClientMonitorThread;
import org.quaterix.tcp.client.serverDataTransfer.CheckUpdateFile;
import org.quaterix.tcp.client.serverDataTransfer.CheckUpdateThread;
import org.quaterix.tcp.client.serverDataTransfer.TaskResolverThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//клиент кабинета (tcp режим): задачи и обновления с сервера, связь с GUI программой в трее
public class DaemonClient {
    private static final Logger LOG = LoggerFactory.getLogger(DaemonClient.class);

    private ProxyModel model;
    private ProxyConfig proxyConfig;
    private Thread taskResolverThread;
    private CheckUpdateThread checkUpdateThread;
    private GuiClientMonitorThread guiClientMonitorThread;

    public DaemonClient(ProxyModel model, ProxyConfig proxyConfig) {
        this.model = model;
        this.proxyConfig = proxyConfig;
    }

    public void start() {
        LOG.info("Start DaemonClient");
        ConfigDataHolder.getInstance().init(proxyConfig);
        // The CheckUpdateFile thread is not kept in a field, so stop() never interrupts it.
        new CheckUpdateFile(model).start();
        taskResolverThread = new Thread(new TaskResolverThread(), "TaskResolverThread");
        taskResolverThread.start();
        if (proxyConfig.isCheckUpdates()) {
            // The check interval and the auto-update flag are taken from the config once, at
            // start.
            checkUpdateThread = new CheckUpdateThread(proxyConfig.getCheckUpdInterval(), proxyConfig.getAutoUpdate(), model);
            checkUpdateThread.start();
        }
        if (proxyConfig.getStartGui()) {
            guiClientMonitorThread = new GuiClientMonitorThread(model);
            guiClientMonitorThread.start();
        }
    }

    public void stop() {
        LOG.info("Stop DaemonClient");
        // The null checks cover a call to stop() before start(), and the optional threads that the
        // config left unstarted.
        if (taskResolverThread != null) taskResolverThread.interrupt();
        if (checkUpdateThread != null) checkUpdateThread.interrupt();
        if (guiClientMonitorThread != null) {
            // The GUI monitor's listener is stopped before the thread is interrupted.
            guiClientMonitorThread.stopListener();
            guiClientMonitorThread.interrupt();
        }
    }
}
