/*
 * Boots the service from a home directory. It creates the logs folder, loads QuateRix.ini into a
 * ProxyConfig shared through ContextStore and CommonResources, and sets up log4j from that config.
 * It then rebuilds the native library path and the class path from the home folder, the libs jars
 * and an optional RxTx folder before building the QuateRix instances. One or two instances are
 * created, each registered in CommonResources under its instance number, and then a MonitorThread
 * and, if allowed, the agent are started. All runtime state sits in static fields, so stop can
 * tear down whatever the constructor built and then exit the JVM.
 */
package org.quaterix;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.quaterix.config.ContextStore;
import org.quaterix.config.CustomLogAppender.CustomDailyRollingFileAppender;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;
import org.quaterix.monitor.MonitorThread;
import org.quaterix.tcp.agentIpTransport.AgentIpTrafficServer;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main
{
	private static final Logger LOG = LoggerFactory.getLogger(Main.class);

	private static final String LOG_DIR = "logs";
	private static final String LOG_FILE_NAME = "quateRix.log";
	private static String logsPath = null;
	private static String homePath = null;

	private static final String CONFIG_FILE_NAME = "QuateRix.ini";

	private static Thread taskStarter = null;
	private static Thread threadforStop = null;

	private static QuateRix quateRix;
	private static QuateRix quateRixTwo;
	private static AgentIpTrafficServer agentIpTrafficServer = null;
	private static AgentServiceController agentServiceController;

	/**
	 * A null homePath falls back to user.dir. The missing RxTx folder check, and anything thrown
	 * before it, propagate to the caller. Failures while building the instances and the agent are
	 * only logged, so the constructor returns normally.
	 */
	public Main(String homePath) throws Exception
	{
		System.setProperty("file.encoding", "UTF-8");
		if (homePath == null)
			homePath = System.getProperty("user.dir");
		Main.homePath = homePath;
		// logsPath has to be set before configureLogger runs, because the file appender path is
		// resolved from this static field.
		logsPath = resolve(homePath, LOG_DIR);

		try
		{
			new File(logsPath).mkdirs();
		}
		catch (Exception e)
		{
			System.err.println("Create " + logsPath + " dir failed");
			e.printStackTrace();
		}

		ProxyConfig proxyConfig = new ProxyConfig(homePath, CONFIG_FILE_NAME);
		ContextStore.getInstance().put(ProxyConfig.class.getSimpleName(), proxyConfig);
		// The logger is configured from the loaded config, so nothing logged before this point
		// uses the configured level or file.
		configureLogger(proxyConfig);

		Set<String> libs = new HashSet<String>();
		LOG.error("QuateRix version : {}", Version.getVersion());

		final SystemInfo info = new SystemInfo();

		LOG.debug("OS {}", info.getOsName());
		LOG.debug("OS ver {}", info.getOsVersion());

		String zap = info.getZap();

		// Resolving with an empty child just adds a trailing separator, so "/opt/q" becomes
		// "/opt/q/".
		String path = resolve(homePath, "");
		libs.add(path);

		List<String> dirsList = loadLibsCP("libs");

		StringBuilder libPath = new StringBuilder();

		// The native RxTx folder is chosen by OS bitness, for example home/libs/libx64 on a 64-bit
		// OS.
		String rxtxLibsPath = homePath + File.separator + "libs" + File.separator + (info.isIs64BitOS() ? "libx64" : "libx32");

		libPath.append(System.getProperty("java.library.path"));

		String libPathStr = libPath.toString();
		// Trims a trailing "." and then a trailing path separator from the inherited path. For
		// example, "/usr/lib:." becomes "/usr/lib:" and then "/usr/lib", before the getZap value
		// is appended.
		if (libPathStr.endsWith("."))
		{
			libPathStr = libPathStr.substring(0, libPathStr.length() - 1);
		}
		if (libPathStr.endsWith(File.pathSeparator))
		{
			libPathStr = libPathStr.substring(0, libPathStr.length() - 1);
		}
		libPath = new StringBuilder(libPathStr);
		libPath.append(zap);

		if (info.useRxTxLib(proxyConfig.getSerialLibValue()))
		{
			if (!(new File(rxtxLibsPath)).exists())
			{
				LOG.info("{} is not exist!", rxtxLibsPath);
				throw new Exception(rxtxLibsPath + " is not exist!");
			}
			LOG.info(" --- Start transport on RxTx --- ");
			libs.add(rxtxLibsPath);
		}
		else
		{
			LOG.info(" --- Start transport on JSSC --- ");
		}

		// libs is a HashSet holding the home path and, in RxTx mode, the RxTx folder, so their
		// order in the path is not fixed.
		for (String dir : libs)
		{
			libPath.append(dir);
			libPath.append(zap);
		}

		// Drops the last character, which removes the trailing getZap value added after the final
		// entry.
		if (libPath.length() > 0)
			libPath.delete(libPath.length() - 1, libPath.length());

		StringBuilder classPath = new StringBuilder();
		if (info.useRxTxLib(proxyConfig.getSerialLibValue()))
		{
			classPath.append(rxtxLibsPath);
			classPath.append(zap);
		}
		for (String dir : dirsList)
		{
			classPath.append(dir);
			classPath.append(zap);
		}
		if (classPath.length() > 0)
			classPath.delete(classPath.length() - 1, classPath.length());

		// The class path is replaced, not extended: the RxTx folder comes first when used, then
		// every jar found in libs.
		System.setProperty("java.class.path", classPath.toString());

		System.setProperty("java.library.path", libPath.toString());


		LOG.debug("CP - {}", classPath);

		LOG.debug("LP - {}", libPath);

		// The library search path is cached in ClassLoader's private sys_paths field, so changing
		// the property alone does not affect loadLibrary. The field is replaced with the libs
		// entries plus its old ones, and any reflection error is logged while startup continues.
		try
		{
			Field sys = ClassLoader.class.getDeclaredField("sys_paths");
			sys.setAccessible(true);

			String[] oldLibs = (String[]) sys.get(null);
			Collections.addAll(libs, oldLibs);
			String[] libsStrings = libs.toArray(new String[0]);

			sys.set(null, libsStrings);
		}
		catch (Exception e)
		{
			LOG.error("Could not setIsRegistered sys_path of QuateRix", e);
		}

		boolean twoFrMode = ComUtils.checkConfigForTwoPrinters(proxyConfig);

		try
		{

			// Port auto-detection runs only on Linux, in single-printer mode, with FindPidVid
			// enabled. An empty result leaves the configured port for printer 1 unchanged.
			if (info.isLinux() && proxyConfig.getFindPidVid() && !twoFrMode)
			{
				String portName = LinuxConnectorChecker.chekPiritLinuxConnection();
				if (!portName.equals("")) {
					proxyConfig.setPhysicalPortPrinter1(portName);
					LOG.error("Set PhysicalPort - {} in QuateRix.ini ", portName);
				}
			}

			if (proxyConfig.isLoadXmlFailed())
			{
				LOG.debug("Load xml config failed");
			}
			if (proxyConfig.isLoadXmlDefault())
			{
				LOG.debug("Load default config");
			}
			LOG.debug("{}", proxyConfig.toString());

			// The libs jars are added to the system loader before any QuateRix instance is built,
			// so their classes can be resolved.
			addURL(dirsList);

			ProxyModel  proxyModelTwo = null;

			CommonResources.getInstance().setProxyConfig(proxyConfig);

			// In two-printer mode, instance 2 is created and registered before instance 1. Both
			// instances must be registered before startAgent, which iterates over every registered
			// model.
			if (twoFrMode)
			{
				LOG.debug("Start service for two printers ");
				quateRixTwo = new QuateRix(proxyConfig, 2);
				proxyModelTwo = quateRixTwo.getModel();
				CommonResources.getInstance().putProxyModel(proxyModelTwo.getInstanceNumber(), proxyModelTwo);

			}

			quateRix = new QuateRix(proxyConfig, 1);
			CommonResources.getInstance().putProxyModel(quateRix.getModel().getInstanceNumber(), quateRix.getModel());

			final MonitorThread monitorThread = new MonitorThread();
			monitorThread.start();

			startAgent(proxyConfig);

		}
		catch (Exception e)
		{
			LOG.error("Could not create instance of QuateRix", e);
		}
	}

	/**
	 * Collects the absolute paths of the .jar files directly inside each folder under homePath,
	 * without recursing. A folder that is missing or unreadable is skipped, so the list may be
	 * empty.
	 */
	private List<String> loadLibsCP(String... paths)
	{
	 	List<String> result = new ArrayList<String>();
		for (String p : paths)
		{
			File dirPath = new File(resolve(homePath, p));
			LOG.info("Lib path: {}, {}", dirPath.getAbsoluteFile(), dirPath.exists());
			File[] files = dirPath.listFiles();
			if (files == null) // no such directory
				continue;
			for (File file : files)
			{
				if (file.getName().endsWith(".jar"))
				{
					LOG.debug("Lib jar: {}", file);
					result.add(file.getAbsolutePath());
				}
			}
		}
		return result;
	}

	/**
	 * Appends each jar to the system class loader by calling the protected URLClassLoader.addURL
	 * through reflection.
	 */
	private static void addURL(List<String> dirsList) throws NoSuchMethodException, MalformedURLException, InvocationTargetException, IllegalAccessException
	{
		if (!(ClassLoader.getSystemClassLoader() instanceof URLClassLoader))
			return; // Java 9+: the jars of libs come through the launch command's class path
		URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
		Class<?> clazz = URLClassLoader.class;

		Method method = clazz.getDeclaredMethod("addURL", new Class[]{URL.class});
		method.setAccessible(true);

		for (String dir : dirsList)
		{
			method.invoke(classLoader, new File(dir).toURI().toURL());
		}
	}

	/**
	 * Resetting the configuration first means a repeat call replaces the appenders instead of
	 * stacking them. Output goes to the console and to logs/quateRix.log, which rolls daily with a
	 * ".yyyy-MM-dd" suffix, keeps maxLogDays backups and can zip them. The level applies to the
	 * org.quaterix logger and to both appenders. logsPath must already be set, because resolve
	 * dereferences it.
	 */
	public static void configureLogger(Level logLevel, int maxLogDays, boolean createZip)
	{
		LogManager.resetConfiguration();
		final String LOGGER_PATTERN = "%d{dd.MM HH:mm:ss.SSS} %-5p [%-25c{1}][%X{MARK}] %m%n";

		ConsoleAppender console = new ConsoleAppender();
		console.setLayout(new PatternLayout(LOGGER_PATTERN));
		console.setThreshold(logLevel);
		console.activateOptions();

		CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
		fa.setName("FileLogger");
		fa.setFile(resolve(logsPath, LOG_FILE_NAME));
		fa.setLayout(new PatternLayout(LOGGER_PATTERN));
		fa.setDatePattern("'.'yyyy-MM-dd");
		fa.setMaxBackupIndex(maxLogDays);
		fa.setCreateZipArchive(createZip);
		fa.setThreshold(logLevel);
		fa.setAppend(true);
		fa.activateOptions();

		org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("org.quaterix");
		logger.setLevel(logLevel);
		logger.addAppender(console);
		logger.addAppender(fa);
	}

	public static void configureLogger(ProxyConfig config)
	{
		configureLogger(config.getLogLevel(), config.getMaxDayIndex(), config.getCreateZip());
	}

	public static String getLogFileName()
	{
		return LOG_FILE_NAME;
	}

	/**
	 * The optional first argument is the home directory; without it the working directory is used.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length > 0)
			new Main(args[0]);
		else
			new Main(null);
	}

	/**
	 * Any arguments are ignored, and the home directory is always user.dir.
	 */
	public static void start(String... args) throws Exception
	{
		new Main(null);
	}

	/**
	 * Stops the agent first, then instance 1 and then instance 2. The "net stop RemoteAccess"
	 * command runs only if instance 1 stopped without throwing. Any error is logged, and the JVM
	 * always exits with status 0.
	 */
	public static void stop(String... args)
	{
		try
		{
			LOG.debug("Receive - Service stopMonitor");
			if (threadforStop != null)
			{
				threadforStop.interrupt();
			}
			if (taskStarter != null)
			{
				taskStarter.interrupt();
			}

			stopAgent();

			if (quateRix != null)
			{
				try
				{

					quateRix.stop();

					Runtime.getRuntime().exec("net stop RemoteAccess");

				}
				catch (Exception ex)
				{
					LOG.error("",ex);
				}

			}
			if (quateRixTwo != null)
			{
				quateRixTwo.stop();
			}


		}
		catch (Exception ex)
		{
			LOG.error("",ex);
		}
		System.exit(0);
	}

	/**
	 * Joins two path parts without doubling the separator. p1 must not be null.
	 */
	private static String resolve(String p1, String p2)
	{
		if (p1.endsWith(File.separator))
			return p1 + p2;
		return p1 + File.separator + p2;
	}

	/**
	 * The controller is created before the support check, so stopAgent still stops it when the
	 * check fails. Each registered model is flagged as having an agent before the controller
	 * starts.
	 */
	private void startAgent(ProxyConfig proxyConfig)
	{
		if (!proxyConfig.isStartAgent())
		{
			LOG.debug("Start without agent due to config");
			return;
		}
		agentServiceController = new AgentServiceController(proxyConfig.getHomePath() + File.separator + "AgentService.jar", proxyConfig.getHomePath());
		if (!canBeUsed())
		{
			return;
		}

		agentIpTrafficServer = new AgentIpTrafficServer();

		agentIpTrafficServer.setServerPort(proxyConfig.getAgentDataPort());
		agentIpTrafficServer.setDreamkasMode(agentServiceController.isDreamkasMode());

		agentIpTrafficServer.start();
		
		for (Map.Entry<Integer, ProxyModel> modelEntry : CommonResources.getInstance().entrySet())
		{
			modelEntry.getValue().setStartAgent(true);
		}
		agentServiceController.start();
	}

	/**
	 * In Dreamkas mode the device check is skipped. Otherwise every registered model must report
	 * support, and the first model without support, or an interrupt, returns false.
	 */
	private boolean canBeUsed()
	{
		if (agentServiceController.isDreamkasMode())
		{
			return true;
		}
		for (Map.Entry<Integer, ProxyModel> modelEntry : CommonResources.getInstance().entrySet())
		{
			try
			{
				ProxyModel model = modelEntry.getValue();
				if (isAgentSupported(model))
				{
					LOG.debug("Device #{} ({}) supports agent", modelEntry.getKey(), model.getKktVersion());
					continue;
				}
				LOG.debug("Starting without agent due to not supported by device #{} ({})", modelEntry.getKey(), model.getKktVersion());
				return false;
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				LOG.debug("Starting agent interrupted");
				return false;
			}
		}
		return true;
	}

	/**
	 * Polls the model once a second until it reports a non-null answer, which can block startup
	 * for as long as that takes. Thread.interrupted clears the flag. An interrupt during sleep
	 * throws instead, and canBeUsed then restores the flag.
	 */
	private boolean isAgentSupported(ProxyModel model) throws InterruptedException
	{
		while (!Thread.interrupted())
		{
			Boolean agentSupportedByKkt = model.isAgentSupportedByKkt();
			if (agentSupportedByKkt != null)
			{
				return agentSupportedByKkt.booleanValue();
			}
			Thread.sleep(1000);
		}
		LOG.debug("Starting agent interrupted (while condition failed)");
		return false;
	}

	/**
	 * Each part is checked for null because the agent may never have been started. The traffic
	 * server is stopped before the controller.
	 */
	private static void stopAgent()
	{
		if (agentIpTrafficServer != null)
		{
			agentIpTrafficServer.stopServer();
		}
		if (agentServiceController != null)
		{
			agentServiceController.stop();
		}
	}

}
