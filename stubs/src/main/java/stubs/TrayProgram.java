/*
 * Stand-in for the tray program that talks to QuateRix 2.3.7 (001) on 127.0.0.1:9999. Not QuateRix code.
 * Commands both ways are framed FS id FS name FS data FS (FS = 0x1C). It sends the commands it is given
 * (cmd_register PIN, cmd_unregister, cmd_update UPDATE_AGENT|UPDATE_KKT) and prints and keeps what it gets
 * in `received` as "id name data".
 * Start: java -cp stubs/target/quaterix-stubs-1.jar stubs.TrayProgram   (then type "name data" lines)
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TrayProgram extends Thread implements AutoCloseable {
    private static final char FS = 0x1C;
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final Socket socket;
    private int id = 0;

    /** connects to 127.0.0.1:port, trying up to timeoutMs while no one listens */
    public TrayProgram(int port, long timeoutMs) throws Exception {
        super("TrayProgram");
        setDaemon(true);
        long end = System.currentTimeMillis() + timeoutMs;
        Socket s = null;
        while (s == null) {
            try {
                s = new Socket("127.0.0.1", port);
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        socket = s;
        start();
    }

    public static void main(String[] args) throws Exception {
        TrayProgram tray = new TrayProgram(9999, 60000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split(" ", 2);
            tray.send(p[0], p.length > 1 ? p[1] : "0");
        }
    }

    public synchronized void send(String name, String data) throws Exception {
        String cmd = FS + String.valueOf(++id) + FS + name + FS + data + FS;
        socket.getOutputStream().write(cmd.getBytes("UTF-8"));
        socket.getOutputStream().flush();
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            StringBuilder cmd = new StringBuilder();
            int fields = 0;
            for (int b; (b = in.read()) >= 0; ) {
                if (b != FS) {
                    cmd.append((char) b);
                } else if (++fields == 4) {
                    System.out.println("tray got: " + cmd);
                    received.add(cmd.toString());
                    cmd.setLength(0);
                    fields = 0;
                } else if (fields > 1) {
                    cmd.append(' ');
                }
            }
        } catch (Exception e) {
            System.err.println("TrayProgram: " + e);
        }
    }

    /** waits up to timeoutMs for a received command "id name data" ending with nameAndData */
    public String await(String nameAndData, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> seen = new ArrayList<String>();
        String found = null;
        long left;
        while (found == null && (left = end - System.currentTimeMillis()) > 0) {
            String r = received.poll(left, TimeUnit.MILLISECONDS);
            if (r != null && r.endsWith(" " + nameAndData)) {
                found = r;
            } else if (r != null) {
                seen.add(r);
            }
        }
        received.addAll(seen);
        return found;
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
