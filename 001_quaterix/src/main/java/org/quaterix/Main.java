/*
 * Starts the service: constructing Main creates the logs directory, loads ProxyConfig from the ini
 * file, sets up log4j, and then rebuilds the class and native library paths from the jars under
 * libs and the home directory. Unless fast start or two-printer mode is configured, a hardware
 * check runs on its own thread while the constructor polls every 100 ms for the needStop flag that
 * stop() raises. It then creates one or two QuateRix instances and a MonitorThread over their
 * models. Static fields carry the state that stop() later uses to interrupt threads, stop the
 * instances and exit the JVM.
 */
package org.quaterix;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.quaterix.config.CustomLogAppender.CustomDailyRollingFileAppender;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;
import org.quaterix.monitor.MonitorThread;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.HardwareChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    private static final String LOG_DIR = "logs";
    private static final String LOG_FILE_NAME = "quateRix.log";

    private static String logsPath;
    private static String homePath ;
    /**
     * stop() writes this from another thread while the constructor's polling loop reads it, so
     * volatile makes the write visible to the loop.
     */
    private static volatile boolean needStop = false;

    private static final String CONFIG_FILE_NAME = "QuateRix.ini";

    /**
     * Both threads stay null on the fast-start path; stop() null-checks them before interrupting.
     */
    private static Thread taskStarter = null;
    private static Thread threadforStop = null;
    private static QuateRix quateRix;
    private static QuateRix quateRixTwo;
    private static MonitorThread monitorThread;
    private static boolean twoFrMode = false;

    public Main(String homePath) throws Exception {
        System.setProperty("file.encoding", "UTF-8");
        // Security.addProvider places BouncyCastle last in the JCE provider list, so existing
        // providers keep priority.
        java.security.Security.addProvider(
                new org.bouncycastle.jce.provider.BouncyCastleProvider()
        );

        if (homePath == null) {
            homePath = System.getProperty("user.dir");
        }
        Main.homePath = homePath;

        // LOG
        logsPath = resolve(homePath, LOG_DIR);
        // mkdirs reports failure by returning false, so this catch only sees thrown errors such as
        // a SecurityException.
        try {
            new File(logsPath).mkdirs();
        } catch (Exception e) {
            System.err.println("Create " + logsPath + " dir failed");
            e.printStackTrace();
        }
        ProxyConfig proxyConfig = new ProxyConfig(homePath, CONFIG_FILE_NAME);
        // configureLogger reads the static logsPath, so logsPath must be assigned before this
        // call.
        configureLogger(proxyConfig);
        Set<String> libs = new HashSet<>();
        SystemInfo info = new SystemInfo();
        LOG.error("QuateRix version : {}", Version.getVersion());
        LOG.debug("OS {}", info.getOsName());
        LOG.debug("OS ver {}", info.getOsVersion());
        String zap = info.getZap();
        // resolve with an empty name gives the home directory with a trailing separator, e.g.
        // "/opt/q" becomes "/opt/q/".
        libs.add(resolve(homePath, ""));
        List<String> dirsList = loadLibsCP("libs");
        StringBuilder classPath = new StringBuilder();
        for (String dir : dirsList) {
            classPath.append(dir).append(zap);
        }
        // Removes the single trailing character left by the loop; with no jars found the builder
        // is empty and nothing is removed.
        if (classPath.length() > 0) {
            classPath.delete(classPath.length() - 1, classPath.length());
        }
        StringBuilder libPath = new StringBuilder();
        libPath.append(System.getProperty("java.library.path")).append(zap);
        for (String dir : libs) {
            libPath.append(dir).append(zap);
        }
        // The original java.library.path and its separator are always appended first, so this
        // check always passes.
        if (libPath.length() > 0) {
            libPath.delete(libPath.length() - 1, libPath.length());
        }
        // These properties only record the new paths; native lookup comes from the sys_paths field
        // below and jar loading from addURL further down.
        System.setProperty("java.class.path", classPath.toString());
        System.setProperty("java.library.path", libPath.toString());
        LOG.debug("CP - {}", classPath);
        LOG.debug("LP - {}", libPath);
        try {
            // ClassLoader caches native search paths in the private static sys_paths field;
            // replacing it makes loadLibrary search the home directory too. The HashSet drops
            // duplicates but gives no order, and any reflection failure is only logged.
            Field sys = ClassLoader.class.getDeclaredField("sys_paths");
            sys.setAccessible(true);
            String[] oldLibs = (String[])sys.get(null);
            Collections.addAll(libs, oldLibs);
            String[] libsStrings = libs.toArray(new String[libs.size()]);
            sys.set(null, libsStrings);
        } catch (Exception e) {
            LOG.error("Could not setIsRegistered sys_path of QuateRix", e);
        }
        twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);
        // This local shadows the static field of the same name, which this constructor never
        // assigns.
        MonitorThread monitorThread = null;
        if (!proxyConfig.isFastStart() && !twoFrMode) {
            // This first monitor has no models; it runs only while the hardware check is in
            // progress.
            monitorThread = new MonitorThread(null,  null);
            threadforStop = new Thread(monitorThread);
            threadforStop.start();

            LOG.debug("{}", "Try identify type of hardware...");
            FutureTask<Boolean> futureTask = new HardwareChecker(proxyConfig.getPhysicalPortPrinter1()).getTaskCheckTypeHardwareStartUp(proxyConfig);
            taskStarter = new Thread(futureTask);
            taskStarter.start();
            // On needStop the task is cancelled with interruption and the JVM exits at once, so no
            // QuateRix instance is ever created.
            while (!futureTask.isDone()) {
                if (needStop) {
                    futureTask.cancel(true);
                    LOG.error("{}", "Service stopMonitor");
                    System.exit(0);
                }
                Thread.sleep(100);
            }
            // Once the check finishes, the temporary monitor and both helper threads are shut down
            // before the real service starts.
            monitorThread.stopMonitor();
            taskStarter.interrupt();
            threadforStop.interrupt();
        }
        else {
            LOG.debug("{}", "Fast start service");
        }
        try {
            // Only a non-empty port name from the Linux checker replaces printer 1's configured
            // port.
            if (info.isLinux() && proxyConfig.getFindPidVid() && !twoFrMode) {
                String portName = LinuxConnectorChecker.chekPiritLinuxConnection();
                if (!portName.equals("")) {
                    proxyConfig.setPhysicalPortPrinter1(portName);
                    LOG.error("Set PhysicalPort - {} in QuateRix.ini ", portName);
                }
            }
            if (proxyConfig.isLoadXmlFailed()) {
                LOG.debug("Load xml config failed");
            }
            if (proxyConfig.isLoadXmlDefault()) {
                LOG.debug("Load default config");
            }
            LOG.debug("{}",proxyConfig.toString());
            // Java 9+: the jars of libs come through the launch command's class path
            if (ClassLoader.getSystemClassLoader() instanceof URLClassLoader) {
                // Each jar from libs is added through the protected addURL method so its classes
                // become loadable; on other system loaders this step is skipped.
                URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                Class<?> clazz = URLClassLoader.class;
                Method method = clazz.getDeclaredMethod("addURL", URL.class);
                method.setAccessible(true);
                for (String dir : dirsList) {
                    method.invoke(classLoader, new File(dir).toURI().toURL());
                }
            }
            ProxyModel proxyModelTwo = null;
            // In two-printer mode instance 2 is built first and its model becomes the monitor's
            // second argument; otherwise that argument is null.
            if (twoFrMode) {
                LOG.debug("Start service for two printers ");
                quateRixTwo = new QuateRix(proxyConfig, 2);
                proxyModelTwo = quateRixTwo.getModel();
            } else {
                LOG.debug("Start service for one printer ");
            }
            quateRix = new QuateRix(proxyConfig, 1);
            monitorThread = new MonitorThread(quateRix.getModel(), proxyModelTwo);
            monitorThread .start();
        } catch (Exception e) {
            LOG.error("Could not create instance of QuateRix", e);
        }
    }

    /**
     * Collects absolute paths of files ending in ".jar" (case-sensitive) directly inside each
     * directory under the home path, without recursion.
     */
    private List<String> loadLibsCP(String... paths) {
        List<String> result = new ArrayList<>();
        for (String p: paths) {
            File dirPath = new File(resolve(homePath, p));
            LOG.info("Lib path: {}, {}", dirPath.getAbsoluteFile(), dirPath.exists());
            File[] files = dirPath.listFiles();
            // listFiles returns null when the directory is missing
            if (files == null) {
                continue;
            }
            for (File file: files) {
                if (file.getName().endsWith(".jar")) {
                    LOG.debug("Lib jar: {}", file);
                    result.add(file.getAbsolutePath());
                }
            }
        }
        return result;
    }

    public static void configureLogger(Level logLevel, int maxLogDays, boolean createZip) {
        // Resetting first keeps repeated calls from stacking duplicate appenders on the
        // "org.quaterix" logger.
        LogManager.resetConfiguration();
        String LOGGER_PATTERN = "%d{dd.MM HH:mm:ss.SSS} %-5p [%-25c{1}] %m%n";
        ConsoleAppender console = new ConsoleAppender();
        console.setLayout(new PatternLayout(LOGGER_PATTERN));
        console.setThreshold(logLevel);
        console.activateOptions();
        CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
        fa.setName("FileLogger");
        fa.setFile(resolve(logsPath, LOG_FILE_NAME));
        fa.setLayout(new PatternLayout(LOGGER_PATTERN));
        // The file rolls over daily, with a dot and the year-month-day appended to rolled files;
        // maxLogDays becomes the backup index limit.
        fa.setDatePattern("'.'yyyy-MM-dd");
        fa.setMaxBackupIndex(maxLogDays);
        fa.setCreateZipArchive(createZip);
        fa.setThreshold(logLevel);
        fa.setAppend(true);
        fa.activateOptions();
        org.apache.log4j.Logger.getLogger("org.quaterix").addAppender(console);
        org.apache.log4j.Logger.getLogger("org.quaterix").addAppender(fa);
    }

    public static void configureLogger(ProxyConfig config) {
        configureLogger(config.getLogLevel(), config.getMaxDayIndex(), config.getCreateZip());
    }

    public static void main(String[] args) throws Exception {
        // The first argument, when present, is the home path; otherwise the working directory is
        // used.
        if(args.length > 0){
            new Main(args[0]);
        }
        else {
            new Main(null);
        }
    }

    /**
     * Its arguments are ignored, so this entry point always uses the working directory.
     */
    public static void start(String... args) throws Exception {
        new Main(null);
    }

    public static void stop(String... args) {
        try {
            LOG.error("{}", "Receive - Service stopMonitor");
            // Set before interrupting so that a constructor still polling the hardware check exits
            // instead of continuing.
            needStop = true;
            if(threadforStop != null){
                threadforStop.interrupt();
            }
            if(taskStarter != null){
                taskStarter.interrupt();
            }
            if (quateRix != null) {
                try {
                    quateRix.stop();
                    // The external command runs only if the first instance stopped without
                    // throwing.
                    Runtime.getRuntime().exec("net stop RemoteAccess");
                } catch (Exception ex) {
                    LOG.error("", ex);
                }
            }
            if (quateRixTwo != null) {
                quateRixTwo.stop();
            }
        }
       catch (Exception ex){
            LOG.error("", ex);
        }
        // Reached after every branch, including logged errors, so stop always ends the process
        // with status 0.
        System.exit(0);
    }

    /**
     * Joins with File.separator only when path doesn't already end with one, e.g. "/opt/q" and
     * "logs" give "/opt/q/logs".
     */
    private static String resolve(String path, String pathToResolve) {
        if (path.endsWith(File.separator)) {
            return path + pathToResolve;
        }
        else {
            return path + File.separator + pathToResolve;
        }
    }
}
