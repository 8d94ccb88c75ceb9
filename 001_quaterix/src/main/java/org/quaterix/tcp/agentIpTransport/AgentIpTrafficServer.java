package org.quaterix.tcp.agentIpTransport;

import org.quaterix.ProxyModel;

public class AgentIpTrafficServer extends Thread {

    public AgentIpTrafficServer(ProxyModel model) {
    }

    public void setLogMark(String logMark) {
    }

    public void setServerPort(int serverPort) {
    }
}
