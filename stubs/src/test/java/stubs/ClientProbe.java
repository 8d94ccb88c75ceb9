package stubs;

import java.util.Arrays;

/**
 * Test helper, a Java agent in the started QuateRix 001 (`-javaagent:<stubs tests jar>=<cmd>`): it stands in
 * for what calls PiritClient there (the cabinet client, DaemonClient). It sends Pirit command cmd through
 * ProxyModel's PiritReaderWriter (AgentTCPThread, fiscal_ip_address:50004) and prints
 * "ClientProbe <cmd> -> [fields]" once a reply comes, trying for up to a minute.
 */
public class ClientProbe {
    public static void premain(String cmd) {
        Thread t = new Thread(() -> {
            for (int i = 0; i < 60; i++) {
                try {
                    Object rw = Class.forName("org.quaterix.ProxyModel").getMethod("getPiritReaderWriter").invoke(null);
                    Object id = rw.getClass().getMethod("sendDataToFR", String.class, String.class).invoke(rw, cmd, "");
                    Object fields = rw.getClass().getMethod("requestAnswerFromFR", int.class).invoke(rw, id);
                    if (fields != null) {
                        System.out.println("ClientProbe " + cmd + " -> " + Arrays.toString((String[]) fields));
                        return;
                    }
                } catch (Exception notYet) {
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
