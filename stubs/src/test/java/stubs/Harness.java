package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: socat pty pairs, a home folder, the program started as `java -jar`, a POS end. */
public class Harness implements AutoCloseable {
    public static final Charset CP866 = Charset.forName("cp866");
    public final Path dir;
    private final List<Process> processes = new ArrayList<Process>();
    private final List<AutoCloseable> closeables = new ArrayList<AutoCloseable>();
    /** environment for the program started by start() */
    public final Map<String, String> env = new HashMap<String, String>();

    public Harness() throws IOException {
        this("quaterix");
    }

    /** a home whose folder name starts with prefix (e.g. one with a space) */
    public Harness(String prefix) throws IOException {
        dir = Files.createTempDirectory(prefix);
        Files.createDirectories(dir.resolve("libs"));
    }

    /** a virtual null-modem pair: two linked pty paths; destroying the process takes both away */
    public Process pair(String a, String b) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b)
                .redirectErrorStream(true).redirectOutput(dir.resolve("socat.log").toFile()).start();
        processes.add(socat);
        for (int i = 0; i < 100 && !(new File(a).exists() && new File(b).exists()); i++) {
            Thread.sleep(50);
        }
        return socat;
    }

    /** an X display with a system tray (Xvfb + trayer) for the program started after */
    public void desktop() throws Exception {
        Process x = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp")
                .redirectError(dir.resolve("xvfb.log").toFile()).start();
        processes.add(x);
        env.put("DISPLAY", ":" + new java.io.BufferedReader(new java.io.InputStreamReader(x.getInputStream())).readLine());
        ProcessBuilder trayer = new ProcessBuilder("trayer").redirectErrorStream(true)
                .redirectOutput(dir.resolve("trayer.log").toFile());
        trayer.environment().putAll(env);
        processes.add(trayer.start());
        Thread.sleep(1000);
    }

    public String path(String name) {
        return dir.resolve(name).toString();
    }

    public void ini(String... lines) throws IOException {
        Files.write(dir.resolve("QuateRix.ini"), String.join("\n", lines).concat("\n").getBytes(CP866));
    }

    /** starts `java [jvmArgs] -jar jar home`; output goes to home/out.log */
    public Process start(String jar, String... jvmArgs) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String arg : jvmArgs) {
            cmd.add(arg);
        }
        cmd.add("-jar");
        cmd.add(new File(jar).getAbsolutePath());
        cmd.add(dir.toString());
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile());
        pb.environment().putAll(env);
        Process p = pb.start();
        processes.add(p);
        return p;
    }

    /** starts any command (e.g. `java -cp ... Main home`) in home; output goes to home/out.log */
    public Process exec(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.log").toFile()).start();
        processes.add(p);
        return p;
    }

    public String log() throws IOException {
        File f = dir.resolve("out.log").toFile();
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), CP866) : "";
    }

    /** GET /stopMonitor on the monitor port 5321; the reply ends with the process, so a read timeout or a reset is no error */
    public static void stopMonitor() {
        try {
            URLConnection stop = new URL("http://127.0.0.1:5321/stopMonitor").openConnection();
            stop.setReadTimeout(5000);
            stop.getInputStream().close();
        } catch (IOException exiting) {
        }
    }

    /** this machine's IPv4 addresses other than loopback (a server meant for this machine refuses them) */
    public static List<java.net.InetAddress> otherAddresses() throws IOException {
        List<java.net.InetAddress> result = new ArrayList<java.net.InetAddress>();
        for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            for (java.net.InetAddress a : java.util.Collections.list(n.getInetAddresses())) {
                if (a instanceof java.net.Inet4Address && !a.isLoopbackAddress()) {
                    result.add(a);
                }
            }
        }
        return result;
    }

    /** waits up to timeoutMs for text to stand in the program's output */
    public boolean awaitLog(String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!log().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return log().contains(text);
    }

    public <T extends AutoCloseable> T closeLater(T c) {
        closeables.add(c);
        return c;
    }

    public PiritPrinter printer(String port) {
        PiritPrinter printer = new PiritPrinter(port);
        printer.start();
        return printer;
    }

    /** the POS (or agent) end of a TCP port on 127.0.0.1, connecting for up to 20 s */
    public Pos tcp(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                java.net.Socket s = new java.net.Socket("127.0.0.1", port);
                return closeLater(new Pos(s.getInputStream(), s.getOutputStream()));
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Pirit request: STX "PIRI" id cmd params(FS) ETX crc */
    public static byte[] request(int id, String cmd, String... params) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(PiritPrinter.STX);
        byte[] body = ("PIRI" + (char) id + cmd + String.join(String.valueOf((char) PiritPrinter.FS), params)).getBytes(CP866);
        body[4] = (byte) id;
        b.write(body, 0, body.length);
        b.write(PiritPrinter.ETX);
        byte[] bytes = b.toByteArray();
        int crc = 0;
        for (int i = 1; i < bytes.length; i++) {
            crc ^= bytes[i] & 0xFF;
        }
        byte[] c = String.format("%02X", crc).getBytes(CP866);
        b.write(c, 0, 2);
        return b.toByteArray();
    }

    /** the POS's end of a serial line, or of a TCP socket */
    public static class Pos implements AutoCloseable {
        private final OutputStream out;
        private final InputStream in;
        private final BlockingQueue<Integer> read = new LinkedBlockingQueue<Integer>();

        public Pos(String port) throws IOException {
            this(new FileInputStream(port), new FileOutputStream(port));
        }

        public Pos(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
            Thread t = new Thread(() -> {
                try {
                    int b;
                    while ((b = in.read()) >= 0) {
                        read.add(b);
                    }
                } catch (IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        public void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        /** next byte, or -1 after timeoutMs */
        public int read(long timeoutMs) throws InterruptedException {
            Integer b = read.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return b == null ? -1 : b;
        }

        /** request cmd (id 0x31) written once a second until a reply comes, 20 times at most; the reply without
         *  crc, or null. Late replies to the tries before are read away. */
        public String ask(String cmd, String... params) throws InterruptedException, IOException {
            String reply = null;
            int tries = 0;
            while (reply == null && tries++ < 20) {
                write(request(0x31, cmd, params));
                reply = reply(1000);
            }
            while (tries > 1 && read(300) >= 0) {
                // a late reply
            }
            return reply == null ? null : reply.substring(0, reply.length() - 2);
        }

        /** the next whole reply packet (STX .. ETX crc) as text from STX on, or null after timeoutMs */
        public String reply(long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            StringBuilder sb = null;
            int crcLeft = -1;
            while (System.currentTimeMillis() < end) {
                int b = read(Math.max(1, end - System.currentTimeMillis()));
                if (b < 0) {
                    break;
                }
                if (sb == null) {
                    if (b == PiritPrinter.STX) {
                        sb = new StringBuilder();
                    }
                    continue;
                }
                sb.append((char) b);
                if (crcLeft > 0 && --crcLeft == 0) {
                    return sb.toString();
                }
                if (b == PiritPrinter.ETX && crcLeft < 0) {
                    crcLeft = 2;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            in.close();
            out.close();
        }
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        for (Process p : processes) {
            p.destroy();
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
            }
        }
    }
}
