/*
 * Binds a server socket on the loopback address only, with a backlog of 50, so only local
 * processes can connect. accept blocks until the next client arrives, stores that socket and opens
 * data streams on it. Each accept replaces the socket and streams stored by the previous one.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

//класс для слушаения GUI программы
public class ServerConnector {
    private ServerSocket serverSocket;
    private Socket socket;
    private int serverPort;
    private DataInputStream in;
    private DataOutputStream out;


    public ServerConnector(int serverPort) throws IOException  {
        this.serverPort= serverPort;
        // A port already in use makes this constructor throw an IOException.
        serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
    }
    public Socket accept() throws IOException{
        socket = serverSocket.accept();
        in= new DataInputStream(socket.getInputStream());
        out= new DataOutputStream(socket.getOutputStream());
        return socket;
    }

    public DataInputStream getIn(){return in;}
    public DataOutputStream getOut(){return out;}
    public int getServerPort(){return  serverPort;}
}
