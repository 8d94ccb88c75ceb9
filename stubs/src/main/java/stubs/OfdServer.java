/*
 * Stand-in for an OFD / OISM / OKP server (fiscal data operator, marking system, FN key server).
 * Not QuateRix code. It listens on a loopback port; each connection sends one message, a 30-byte
 * header (body length at 24..25, little-endian) and a body. It keeps the message in `received` and
 * answers the same header with the new length and the body "re:" + what it got (nothing when `mute`).
 * Start: java -cp stubs/target/quaterix-stubs-1.jar stubs.OfdServer [port]
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OfdServer extends Thread implements AutoCloseable {
    public final ServerSocket server;
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    public volatile boolean mute;

    public OfdServer(int port) throws IOException {
        super("OfdServer");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        new OfdServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).run();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** a message: 30-byte header with the body length at 24..25 (LE), then the body */
    public static byte[] message(byte[] head, byte[] body) {
        byte[] m = Arrays.copyOf(head, 30 + body.length);
        m[24] = (byte) body.length;
        m[25] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, m, 30, body.length);
        return m;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[30];
                in.readFully(head);
                byte[] body = new byte[(head[24] & 0xFF) | (head[25] & 0xFF) << 8];
                in.readFully(body);
                received.add(message(head, body));
                byte[] re = Arrays.copyOf("re:".getBytes("cp866"), 3 + body.length);
                System.arraycopy(body, 0, re, 3, body.length);
                OutputStream out = s.getOutputStream();
                while (mute && !server.isClosed()) {
                    Thread.sleep(50);
                }
                out.write(message(head, re));
                out.flush();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.err.println("OfdServer: " + e);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
