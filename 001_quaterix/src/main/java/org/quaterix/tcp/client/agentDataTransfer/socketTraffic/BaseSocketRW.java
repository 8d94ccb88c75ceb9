package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.net.Socket;

//класс для потока чтения и записи. Наследуется классами чтения и записи в поток
public abstract class BaseSocketRW {
    protected Socket socket= null;
    /**
     * Bytes read from the socket are decoded with this charset.
     */
    protected String encoding= "UTF-8";
}
