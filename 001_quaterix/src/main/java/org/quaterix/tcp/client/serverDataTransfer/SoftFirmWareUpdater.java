/*
 * Prepares and runs updates of the agent and of the KKT firmware through one shared instance. The
 * load methods fetch a new file from the URL in a RequestUpdateResponse through AgentFileLoader,
 * under a fixed file name. The update methods then start a separate updater jar with the bundled
 * JRE and pass it a mode token ("sw", "fw" or "fw_sw"), those same fixed names and, for firmware,
 * a COM port name. Each update call waits for the updater process to exit, and failures are logged
 * rather than thrown. createTaskToUpdate only writes an empty marker file through
 * TaskDataFileCreator.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import java.io.File;
import java.io.IOException;

import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.RequestUpdateResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftFirmWareUpdater {

	private static final Logger LOG = LoggerFactory.getLogger(SoftFirmWareUpdater.class);

	private final String updateSoftware = "sw";
	private final String updateFirmware = "fw";
	private final String updateSoftAndFirmware = "fw_sw";

	private final String updaterName = "QuateRixUpdater.jar";

	private static final String fileExtentsionAgent = ".jar";
	private static final String baseFileNameAgent = "QuateRix_new";
	private static final String fullFileNameAgent = baseFileNameAgent + fileExtentsionAgent;

	private static final String baseFileNameKKT = "firmware_new";
	private static final String fileExtentsionKKT = ".bin";
	private static final String fullFileNameKKT = baseFileNameKKT + fileExtentsionKKT;

	/**
	 * Appended to currentDir, this yields <working dir>/jre/bin/java, so the updater runs on the
	 * JRE found beside the application and not on whatever java the system path offers.
	 */
	private final String javaPath = File.separator + "jre" + File.separator + "bin" + File.separator + "java";
	private String comPortName = "COM3";
	private String currentDir = "";

	private SoftFirmWareUpdater() {
		// An empty path made absolute resolves to the process working directory. It is captured
		// once here and used for every command line built below.
		currentDir = new File("").getAbsoluteFile().getAbsolutePath();
	}

	/**
	 * SingletonHelper is where we are going to lazily create the Singleton object
	 */
	private static class SingletonHolder {

		/**
		 * Instance unique non-preinitialized
		 */
		private static final SoftFirmWareUpdater instance = new SoftFirmWareUpdater();
	}

	/**
	 * Get the unique instance of the object Singleton
	 * @return unique instance
	 */
	public static synchronized SoftFirmWareUpdater getInstance() {

		// The JVM initializes the holder class, and with it the single instance, on the first call
		// here, so the constructor runs once.
		return SingletonHolder.instance;
	}


	public static String getFullFileNameAgent() {
		return fullFileNameAgent;
	}

	public static String getFullFileNameKKT() {
		return fullFileNameKKT;
	}

	/**
	 * Writes tasks/<name>.tsk with no content, because create() passes a null task. An IOException
	 * is only logged, so the caller cannot tell whether the marker exists.
	 */
	public void createTaskToUpdate(FileNames fileNames) {

		TaskDataFileCreator taskDataFileCreator = new TaskDataFileCreator(fileNames.toString());
		try {
			taskDataFileCreator.create();
		} catch (IOException e) {
			LOG.error("Error create task update_agent file {}", e);
		}
	}

	public void updateKKT(String comPortName) {

		LOG.debug("--- START UPDATE KKT ---");
		this.comPortName = comPortName;
		try {

			// Arguments reach the updater in this order: mode "fw", the firmware file name, then
			// the port, which is also kept in comPortName. For example, port "COM5" gives
			// <dir>/jre/bin/java -Dfile.encoding=UTF-8 -jar <dir>/QuateRixUpdater.jar fw
			// firmware_new.bin COM5.
			Process proc = Runtime.getRuntime()
					.exec(new String[] {this.currentDir + this.javaPath, "-Dfile.encoding=UTF-8", "-jar", this.currentDir + File.separator + this.updaterName,
							this.updateFirmware, this.fullFileNameKKT, this.comPortName});
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				LOG.error("Error wait process updater {}", e.getMessage());
			}
			// This is logged after waitFor returns, so by this point the updater has exited or the
			// wait was interrupted.
			LOG.debug("Proc started : {} {}", this.updaterName, this.fullFileNameKKT);
		} catch (IOException e) {
			LOG.error("Error update kkt {}", e.getMessage());
		}
		LOG.debug("--- END START UPDATE KKT ---");
	}

	/**
	 * Both load methods read the same getUrlNewVersion field and differ only in the target name.
	 * An IOException from the download propagates to the caller.
	 */
	public void loadAgentSoftware(RequestUpdateResponse requestUpdate) throws IOException {

		LOG.debug("Try load Agent Software");
		AgentFileLoader.load(requestUpdate.getUrlNewVersion(), fullFileNameAgent);
		LOG.debug("{} loaded successful", fullFileNameAgent);
	}

	public void loadKKTFirmware(RequestUpdateResponse requestUpdate) throws IOException {

		LOG.debug("Try load KKT Firmware");
		AgentFileLoader.load(requestUpdate.getUrlNewVersion(), fullFileNameKKT);
		LOG.debug("{} loaded successful", fullFileNameKKT);

	}

	public void updateClient() {
		LOG.debug("--- START UPDATE AGENT ---");
		try {
			// Agent-only mode passes "sw" plus QuateRix_new.jar, with no port argument.
			Process proc = Runtime.getRuntime().exec(new String[] {this.currentDir + this.javaPath, "-Dfile.encoding=UTF-8", "-jar", this.currentDir + File.separator
					+ this.updaterName, this.updateSoftware, this.fullFileNameAgent});
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				LOG.error("Error wait process updater {}", e.getMessage());
			}
			LOG.debug("Proc started : {} {}", this.updaterName, this.fullFileNameAgent);
		} catch (IOException e) {
			LOG.error("Error update client {}", e.getMessage());
		}
		LOG.debug("--- END START UPDATE AGENT ---");
	}

	public void updateKKTAndClient(String comPortName) {

		this.comPortName = comPortName;
		LOG.debug("--- START UPDATE KKT and AGENT ---");
		try {
			// Combined mode passes both file names, agent first and then firmware, followed by the
			// port.
			Process proc = Runtime.getRuntime().exec(new String[] {this.currentDir + this.javaPath, "-Dfile.encoding=UTF-8", "-jar", this.currentDir + File.separator
					+ this.updaterName, this.updateSoftAndFirmware, this.fullFileNameAgent,
					fullFileNameKKT, comPortName});
			try {
				proc.waitFor();
			} catch (InterruptedException e) {
				LOG.error("Error wait process updater {}", e.getMessage());
			}
			LOG.debug("Proc started : {} {}", this.updaterName, this.fullFileNameAgent);
		} catch (IOException e) {
			LOG.error("Error update client {}", e.getMessage());
		}
		LOG.debug("--- END START UPDATE KKT and AGENT ---");
	}

}
