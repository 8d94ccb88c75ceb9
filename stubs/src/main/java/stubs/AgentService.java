/*
 * Stand-in for the agent service (<home>/AgentService.jar) that QuateRix 2.4.25 loads and starts
 * through AgentServiceController (static startProcess(String homePath) / stopProcess()).
 * Not QuateRix code. It connects to 127.0.0.1:<agent_data_port of <home>/QuateRix.ini> and speaks
 * the JSON agent protocol (ComPacket as JSON objects, one after another). Every packet it gets is
 * written to <home>/agent.log as "<packetCommand> <packet text>"; when the printer comes online (R2)
 * it asks it for its serial number (02 "1", id 5) through QuateRix, in a packet made from the one it
 * got (same fields, its own body, id and command). stopProcess() logs "stopped".
 * Built as stubs/target/quaterix-stubs-1-agent.jar (Main-Class stubs.AgentService).
 */
package stubs;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentService {
    private static volatile Socket socket;
    private static String home;

    public static void startProcess(String homePath) throws IOException {
        home = homePath;
        Properties ini = new Properties();
        try (InputStream in = new FileInputStream(homePath + "/QuateRix.ini")) {
            ini.load(in);
        }
        int port = Integer.parseInt(ini.getProperty("agent_data_port", "9998").trim());
        Thread t = new Thread(() -> run(port), "AgentService");
        t.setDaemon(true);
        t.start();
    }

    public static void stopProcess() throws IOException {
        log("stopped");
        if (socket != null) {
            socket.close();
        }
    }

    private static void run(int port) {
        try {
            for (int i = 0; socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", port);
                } catch (IOException e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
            InputStream in = socket.getInputStream();
            StringBuilder json = new StringBuilder();
            int depth = 0;
            int b;
            while ((b = in.read()) >= 0) { // objects are framed by their braces
                if (depth > 0 || b == '{') {
                    json.append((char) b);
                }
                depth += b == '{' ? 1 : b == '}' ? -1 : 0;
                if (b == '}' && depth == 0) {
                    received(json.toString(), socket.getOutputStream());
                    json.setLength(0);
                }
            }
        } catch (Exception e) {
            log("error " + e);
        }
    }

    private static void received(String json, OutputStream out) throws IOException {
        Matcher cmd = Pattern.compile("\"packetCommand\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        Matcher body = Pattern.compile("\"packetBody\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        StringBuilder text = new StringBuilder();
        if (body.find()) {
            for (String n : body.group(1).split(",")) {
                text.append((char) (Integer.parseInt(n.trim()) & 0xFF));
            }
        }
        String command = cmd.find() ? cmd.group(1) : "";
        log(command + " " + text);
        if (command.equals("R2")) { // its packet: the one received, with its own body, id and command
            StringBuilder bytes = new StringBuilder();
            int crc = 0;
            for (byte c : "\u0002PIRI\u0005021\u0003".getBytes("ISO-8859-1")) { // 02 "1", id 5
                crc ^= c == 2 ? 0 : c;
                bytes.append(c).append(',');
            }
            for (char c : String.format("%02X", crc).toCharArray()) {
                bytes.append((int) c).append(',');
            }
            String request = json.replaceFirst("\"packetBody\"\\s*:\\s*\\[[^\\]]*\\]", "\"packetBody\": [" + bytes.substring(0, bytes.length() - 1) + "]")
                    .replaceFirst("\"packetId\"\\s*:\\s*\\d+", "\"packetId\": 5")
                    .replaceFirst("\"packetCommand\"\\s*:\\s*\"[^\"]*\"", "\"packetCommand\": \"02\"");
            out.write(request.getBytes("ISO-8859-1"));
            out.flush();
        }
    }

    private static synchronized void log(String line) {
        try (FileWriter w = new FileWriter(home + "/agent.log", true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
        }
    }
}
