/*
 * Stand-in for a Pirit (Dreamkas) fiscal printer on the far end of a serial line (a socat pty).
 * Not QuateRix code. It answers Pirit requests from its own state: serial number, version,
 * a settings table (11 read / 12 write), status; ENQ gets ACK. Every request is kept in
 * `requests` so that a run can see what reached the printer.
 * tcp (PPP) mode, as QuateRix's fiscal_mode=tcp sees it: serve(50003) / serve(50004) answer the same
 * requests on 127.0.0.1 TCP (for pppd's link), A6..A9 (cash info, uuid + model, set / read the
 * registered flag) among them, and beat() sends PPP flag bytes on the serial line now and then.
 * Network (OFD, OISM, OKP): sendFrame sends ENQ and, after ACK, a 0x45 TCP frame to an address; 79 "1" makes it
 * send one to OISM (settings 201:202), 23/30/58/79 to OKP (91:92) before it answers. TCP frames that
 * come back are kept in `frames`. Image commands (15 17 18 55 67) get ACK, then the raw bytes go to `images`.
 * 9E (001: OFD host name) is answered with `ofdHost`.
 * Start: java -cp stubs/target/quaterix-stubs-1.jar stubs.PiritPrinter <pty> [serial] [version] [tcp] [setting=value ...]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PiritPrinter extends Thread {
    public static final int STX = 0x02, ETX = 0x03, ENQ = 0x05, ACK = 0x06, FS = 0x1C;

    public final String port;
    public volatile String serialNumber = "0123456789012345";
    public volatile String version = "665";
    public volatile int currentFlags = 0;
    public volatile String uuid = "5e1f0b3a-7c2d-4e8f-9a6b-0c1d2e3f4a5b", model = "pirit2f", modelName = "Pirit 2F";
    public volatile boolean registered = false;
    /** A6 fields but uuid (0), serial number (4), version (21): legal name, address, INN, KKT reg. name, FN number,
     *  FN reg. name, FFD, reg. number, tax mode, autonomic, OFD name, OFD INN, OFD host, OFD port, check url,
     *  work mode, FN, KKT expiry date, local time */
    public final List<String> cashInfo = new ArrayList<String>(Arrays.asList("OOO Test", "Moscow", "7700000000",
            "PIRIT 2F", "9999078900001234", "FN-1", "1.05", "0000000001012345", "0", "0", "OFD", "7704211201",
            "127.0.0.1", "21101", "nalog.ru", "2", "1", "2030-01-01", "2024-01-01T00:00:00"));
    public volatile String ofdHost = "localhost";
    /** setting number -> value, as command 11 reads it and 12 writes it */
    public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    /** "<cmd> <params joined by |>" of every request, in order */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    /** single bytes (ENQ, DC3, ...) that came outside a packet */
    public final BlockingQueue<Integer> singles = new LinkedBlockingQueue<Integer>();
    /** TCP frames (0x45 ...) that came to the printer, and raw image uploads */
    public final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>(), images = new LinkedBlockingQueue<byte[]>();
    private ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int imageLeft, imageId;
    private String imageCmd;

    private OutputStream out;
    /** a TCP connection's stream; replies of the thread that serves it go there */
    private final ThreadLocal<OutputStream> tcpOut = new ThreadLocal<OutputStream>();

    public PiritPrinter(String port) {
        super("PiritPrinter " + port);
        this.port = port;
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        PiritPrinter printer = new PiritPrinter(args[0]);
        if (args.length > 1) {
            printer.serialNumber = args[1];
        }
        if (args.length > 2) {
            printer.version = args[2];
        }
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("tcp")) {
                printer.serve(50003);
                printer.serve(50004);
                printer.beat(1000);
            } else {
                printer.settings.put(args[i].split("=")[0], args[i].split("=", 2)[1]);
            }
        }
        printer.run();
    }

    @Override
    public void run() {
        try (InputStream in = new FileInputStream(port)) {
            out = new FileOutputStream(port);
            read(in);
        } catch (IOException e) {
            System.err.println("PiritPrinter " + port + ": " + e);
        }
    }

    private void read(InputStream in) throws IOException {
        ByteArrayOutputStream packet = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (imageLeft > 0) {
                image.write(b);
                if (--imageLeft == 0) {
                    images.add(image.toByteArray());
                    image.reset();
                    reply(imageId, imageCmd, "00");
                }
                continue;
            }
            if (packet == null) {
                if (b == STX) {
                    packet = new ByteArrayOutputStream();
                } else if (b == 0x45) {
                    byte[] head = new byte[40];
                    new DataInputStream(in).readFully(head, 1, 39);
                    byte[] frame = Arrays.copyOf(head, (head[2] & 0xFF) | (head[3] & 0xFF) << 8);
                    new DataInputStream(in).readFully(frame, 40, frame.length - 40);
                    frame[0] = 0x45;
                    frames.add(frame);
                } else {
                    single(b);
                }
                continue;
            }
            packet.write(b);
            if (b == ETX) {
                in.read();
                in.read(); // crc, not checked
                request(packet.toByteArray());
                packet = null;
            }
        }
    }

    /** answers requests of every connection to 127.0.0.1:tcpPort as on the serial line */
    public ServerSocket serve(int tcpPort) throws IOException {
        ServerSocket server = new ServerSocket(tcpPort, 5, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    daemon(() -> {
                        try (Socket c = s) {
                            tcpOut.set(c.getOutputStream());
                            read(c.getInputStream());
                        } catch (IOException ignored) {
                        }
                    });
                }
            } catch (IOException closed) {
            }
        });
        return server;
    }

    /** sends a PPP flag byte (0x7E) on the serial line every periodMs, as a PPP line is never silent long */
    public void beat(long periodMs) {
        daemon(() -> {
            try {
                while (true) {
                    Thread.sleep(periodMs);
                    if (out != null) {
                        send(new byte[] {0x7E});
                    }
                }
            } catch (Exception ignored) {
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    protected void single(int b) throws IOException {
        singles.add(b);
        if (b == ENQ) {
            send(new byte[] {ACK});
        }
    }

    /** body: "PIRI" id cmd(2) params ETX */
    private void request(byte[] body) throws IOException {
        String text = new String(body, 0, body.length - 1, "cp866");
        if (!text.startsWith("PIRI") || text.length() < 7) {
            return;
        }
        int id = body[4] & 0xFF;
        String cmd = text.substring(5, 7);
        String[] params = text.length() > 7 ? text.substring(7).split(String.valueOf((char) FS), -1) : new String[0];
        requests.add(cmd + " " + String.join("|", params));
        answer(id, cmd, params);
    }

    protected void answer(int id, String cmd, String[] params) throws IOException {
        String p0 = params.length > 0 ? params[0] : "";
        switch (cmd) {
            case "00":
                reply(id, cmd, "00", "0", String.valueOf(currentFlags), "0");
                break;
            case "02":
                if (p0.equals("1")) {
                    reply(id, cmd, "00", p0, serialNumber);
                } else if (p0.equals("2")) {
                    reply(id, cmd, "00", p0, version);
                } else {
                    reply(id, cmd, "00", p0, "0");
                }
                break;
            case "11":
                String value = settings.get(p0);
                if (value == null) {
                    reply(id, cmd, "03");
                } else {
                    reply(id, cmd, "00", value);
                }
                break;
            case "A6":
                List<String> info = new ArrayList<String>(cashInfo);
                info.add(0, uuid);
                info.add(4, serialNumber);
                info.add(version);
                reply(id, cmd, "00", info.toArray(new String[0]));
                break;
            case "A7":
                reply(id, cmd, "00", uuid, model, modelName);
                break;
            case "A8":
                registered = p0.equals("1");
                reply(id, cmd, "00");
                break;
            case "A9":
                reply(id, cmd, "00", registered ? "1" : "0");
                break;
            case "12":
                settings.put(p0, params.length > 2 ? params[2] : "");
                reply(id, cmd, "00");
                break;
            case "9E":
                reply(id, cmd, "00", ofdHost);
                break;
            case "15": case "17": case "18": case "55": case "67":
                imageLeft = cmd.equals("18") || cmd.equals("55")
                        ? (Integer.parseInt(p0) + 7) / 8 * Integer.parseInt(params[1]) : Integer.parseInt(p0);
                imageId = id;
                imageCmd = cmd;
                send(new byte[] {ACK});
                break;
            case "79": case "23": case "30": case "58":
                String ip = (cmd + p0).equals("791") ? "201" : "91", port = String.valueOf(Integer.parseInt(ip) + 1);
                if (settings.containsKey(ip) && settings.containsKey(port)) {
                    new Thread(() -> {
                        try {
                            frames.clear();
                            boolean sent = sendFrame(settings.get(ip), Integer.parseInt(settings.get(port)),
                                    OfdServer.message(new byte[30], (cmd + p0).getBytes("cp866")), 1);
                            for (int i = 0; sent && i < 400 && frames.isEmpty() && !singles.contains(0x15); i++) {
                                Thread.sleep(25);
                            }
                            reply(id, cmd, "00");
                        } catch (Exception e) {
                            System.err.println("PiritPrinter exchange: " + e);
                        }
                    }).start();
                    break;
                }
            default:
                reply(id, cmd, "00");
        }
    }

    /**
     * As the printer does for its network traffic: ENQ; on ACK a TCP frame (40-byte header: length 2..3,
     * source/destination IP 12..15/16..19, ports 20..21/22..23, part/parts 24..31, XOR at 10) to ip:port.
     * An ENQ refused (DC3) is tried again after 500 ms, `tries` times at most; returns whether the frame went.
     */
    public boolean sendFrame(String ip, int port, byte[] payload, int tries) throws Exception {
        byte[] f = frame(ip, port, payload);
        for (int i = 0; i < tries; i++) {
            singles.clear();
            send(new byte[] {ENQ});
            Integer b = singles.poll(2, TimeUnit.SECONDS);
            if (b != null && b == ACK) {
                send(f);
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    /** STX id cmd err field FS field FS ... ETX crc */
    public void reply(int id, String cmd, String err, String... fields) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(STX);
        packet.write(id);
        packet.write((cmd + err).getBytes("cp866"));
        for (String field : fields) {
            packet.write(field.getBytes("cp866"));
            packet.write(FS);
        }
        packet.write(ETX);
        byte[] bytes = packet.toByteArray();
        int crc = 0;
        for (int i = 1; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xFF;
        }
        packet.write(String.format("%02X", crc).getBytes("cp866"));
        send(packet.toByteArray());
    }

    public synchronized void send(byte[] bytes) throws IOException {
        OutputStream out = tcpOut.get() != null ? tcpOut.get() : this.out;
        out.write(bytes);
        out.flush();
    }

    /** the 0x45 TCP frame sendFrame sends (source 10.0.0.7:57, part 1 of 1, XOR at 10) */
    public static byte[] frame(String ip, int port, byte[] payload) {
        byte[] f = Arrays.copyOf(new byte[] {0x45}, 40 + payload.length);
        f[2] = (byte) f.length;
        f[3] = (byte) (f.length >> 8);
        f[12] = 10;
        f[15] = 7;
        String[] dst = ip.split("\\.");
        for (int i = 0; i < 4; i++) {
            f[16 + i] = (byte) Integer.parseInt(dst[i]);
        }
        f[20] = 0x39;
        f[22] = (byte) port;
        f[23] = (byte) (port >> 8);
        f[24] = f[28] = 1;
        System.arraycopy(payload, 0, f, 40, payload.length);
        byte x = 0;
        for (byte b : f) {
            x ^= b;
        }
        f[10] = x;
        return f;
    }

    /** waits up to timeoutMs for a request of command cmd; returns it or null */
    public String awaitRequest(String cmd, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        List<String> seen = new ArrayList<String>();
        String found = null;
        long left;
        while (found == null && (left = end - System.currentTimeMillis()) > 0) {
            String r = requests.poll(left, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (r != null && r.startsWith(cmd + " ")) {
                found = r;
            } else if (r != null) {
                seen.add(r);
            }
        }
        requests.addAll(seen);
        return found;
    }
}
