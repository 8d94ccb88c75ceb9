/*
 * Holds two unbounded queues shared by the whole process: strings read from the GUI socket that
 * wait for the command thread, and strings that wait to be written back to the GUI. The holder
 * class creates the single instance on the first getInstance call, and JVM class initialisation
 * keeps that creation thread-safe.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//класс для хранения принятых команд и к отправке на GUI программу
public class GuiClientTrafficHolder {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    private BlockingQueue<String> tcpToSendQueue= new LinkedBlockingQueue<>();
    private BlockingQueue<String> tcpReadedQueue= new LinkedBlockingQueue<>();

    private GuiClientTrafficHolder() {}
    private static class SingletonHolder
    { private static final GuiClientTrafficHolder instance = new GuiClientTrafficHolder(); }
    public static GuiClientTrafficHolder getInstance()
    { return SingletonHolder.instance; }


    public void addReadedData(String data) { tcpReadedQueue.add(data); }
    /**
     * Does not block and returns null when the queue is empty.
     */
    public String getReadedData() { return tcpReadedQueue.poll(); }

    /**
     * A string equal to one that is still queued is dropped. For example, two identical GUI_OK
     * register commands with the same id, queued before the writer polls, are sent once.
     */
    public void addToSendData(String data) { if(!tcpToSendQueue.contains(data)){tcpToSendQueue.add(data); LOG.info("add : "+data);} }
    public String getToSendData(){
        String data= null;
        if((data= tcpToSendQueue.poll())!=null) {
            LOG.info("poll : " + data);
        }
        return data;
    }



}
