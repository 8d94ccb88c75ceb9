/*
 * Stand-in for QuateRixUpdater.jar, the program QuateRix 2.3.7 (001) runs (SoftFirmWareUpdater) as
 *   <cwd>/jre/bin/java -jar <cwd>/QuateRixUpdater.jar sw|fw|fw_sw <agent file> [<firmware file>] [<port>]
 * Not QuateRix code. It appends its arguments to updater.log and, for each update task file the
 * hub's task left (tasks/upd_agent_task_data-<id>.tsk, tasks/upd_kkt_task_data-<id>.tsk), writes the
 * result file QuateRix reads back (tasks/upd_..._task_result-<id>.tsk): SUCCESS when the new file
 * named in the arguments is there, else ERROR.
 * install(dir) writes dir/QuateRixUpdater.jar (this class, Main-Class set):
 *   java -cp stubs/target/quaterix-stubs-1.jar stubs.QuateRixUpdater --install <dir>
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class QuateRixUpdater {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--install")) {
            install(new File(args[1]).toPath());
            return;
        }
        Files.write(new File("updater.log").toPath(), (String.join(" ", args) + "\n").getBytes("UTF-8"),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (args[0].contains("sw")) {
            result("agent", args[1]);
        }
        if (args[0].contains("fw")) {
            result("kkt", args[0].equals("fw") ? args[1] : args[2]);
        }
    }

    private static void result(String kind, String newFile) throws Exception {
        File[] tasks = new File("tasks").listFiles();
        for (File f : tasks == null ? new File[0] : tasks) {
            String prefix = "upd_" + kind + "_task_data-";
            if (f.getName().startsWith(prefix)) {
                String id = f.getName().substring(prefix.length(), f.getName().indexOf('.'));
                String json = new File(newFile).exists() ? "{\"task_id\":\"" + id + "\",\"result\":\"SUCCESS\"}"
                        : "{\"task_id\":\"" + id + "\",\"result\":\"ERROR\",\"message\":\"no " + newFile + "\",\"error_code\":\"1\"}";
                Files.write(new File("tasks", "upd_" + kind + "_task_result-" + id + ".tsk").toPath(), json.getBytes("UTF-8"));
            }
        }
    }

    /** writes dir/QuateRixUpdater.jar holding this class */
    public static Path install(Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, QuateRixUpdater.class.getName());
        Path jar = dir.resolve("QuateRixUpdater.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar.toFile()), manifest);
             InputStream in = QuateRixUpdater.class.getResourceAsStream("QuateRixUpdater.class")) {
            out.putNextEntry(new JarEntry("stubs/QuateRixUpdater.class"));
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        }
        return jar;
    }
}
