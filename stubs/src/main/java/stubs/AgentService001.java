/*
 * Stand-in for AgentService.jar, the agent program QuateRix 2.3.7 (001) loads from its working directory
 * (Main-Class with static startProcess()/stopProcess()). Not QuateRix code. While running it connects to
 * 127.0.0.1:agent_data_port (QuateRix.ini in the working directory, default 9998), asks the printer's serial
 * number with raw Pirit (02 "1", packet id 0x07), prints the reply it gets and closes the connection.
 * Built by stubs/pom.xml as stubs/target/quaterix-stubs-1-agent001.jar: copy it as AgentService.jar into the home.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

public class AgentService001 {
    private static volatile Thread thread;
    private static volatile Socket socket;

    public static void startProcess() {
        thread = new Thread(AgentService001::talk, "AgentService001");
        thread.setDaemon(true);
        thread.start();
        System.out.println("AgentService001 started");
    }

    public static void stopProcess() throws Exception {
        thread.interrupt();
        if (socket != null) {
            socket.close();
        }
        System.out.println("AgentService001 stopped");
    }

    private static void talk() {
        try {
            Properties ini = new Properties();
            if (new File("QuateRix.ini").exists()) {
                try (InputStream in = new FileInputStream("QuateRix.ini")) {
                    ini.load(in);
                }
            }
            int port = Integer.parseInt(ini.getProperty("agent_data_port", "9998").trim());
            for (int i = 0; socket == null; i++) {
                try {
                    socket = new Socket("127.0.0.1", port);
                } catch (java.net.ConnectException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Thread.sleep(200);
                }
            }
            try (Socket s = socket) {
                byte[] body = "PIRI\u0007021\u0003".getBytes("cp866");
                int crc = 0;
                for (byte b : body) {
                    crc ^= b;
                }
                OutputStream out = s.getOutputStream();
                out.write(PiritPrinter.STX);
                out.write(body);
                out.write(String.format("%02X", crc).getBytes("cp866"));
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0 && b != PiritPrinter.STX) {
                    // up to the reply's start
                }
                in.read(); // packet id
                while ((b = in.read()) >= 0 && b != PiritPrinter.ETX) {
                    reply.write(b);
                }
                System.out.println("AgentService001 got " + reply.toString("cp866").replace((char) PiritPrinter.FS, '|'));
            }
        } catch (Exception e) {
            System.out.println("AgentService001: " + e);
        }
    }
}
