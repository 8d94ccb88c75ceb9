/*
 * Watches whether the fiscal printer's port is present and whether its tunnel carries traffic, and
 * publishes the results in volatile flags that other threads poll. A background
 * CheckConnectionThread runs checkConnection and checkTraffic every CHECK_CONNECTION_PAUSE ms. On
 * Linux a port counts as present when its device path exists; otherwise WinRegistryData must
 * resolve it. When a port disappears, PortFinderModel is asked to find the printer again by serial
 * number, and a new name sets needChangeMode. A separate startup task retries CheckHardwareTask
 * until it reports a mode, then starts or stops PPP and writes the mode, port and speed into
 * ProxyConfig.
 */
package org.quaterix.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jssc.SerialPortList;

import org.quaterix.ProxyModel;
import org.quaterix.SystemInfo;
import org.quaterix.config.CheckHardwareTask;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.PPPConnector;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareChecker {

	private static final Logger LOG = LoggerFactory.getLogger(HardwareChecker.class);
	public static String keyPath = "SYSTEM\\CurrentControlSet\\services\\usbser\\Enum";
	/**
	 * Compared with the OS version in checkConnection; only on this kernel must the PID/VID check
	 * pass before the port check runs.
	 */
	public static String tinyCoreBorderCheckUsb = "2.6.33.3-tinycore-cs2";
	/**
	 * Milliseconds between polls of the connection thread.
	 */
	private static int CHECK_CONNECTION_PAUSE = 500;
	/**
	 * Set once a poll finds the port missing; while it is set, a port that reappears is confirmed
	 * or re-found through PortFinderModel before it counts as connected.
	 */
	private boolean portWasLost = false;
	private boolean printerExistInRegistry = false;
	private boolean usbConnection = true;
	private SystemInfo info = null;
	private String portName = "";
	private CheckConnectionThread checkConnectionThread;
	private ProxyConfig proxyConfig;
	private String ipAdressPPP = "";
	private String modemPortName = "";

	/**
	 * Written by CheckConnectionThread and read by other threads, hence volatile.
	 */
	private volatile boolean fiscalPrinterConnected = false;
	private volatile boolean haveTraffic = false;
	private volatile boolean needChangeMode = false;
	private volatile boolean needReconnect = false;
	private volatile boolean pppStarted = false;
	private List<String> listOfPorts;
	protected volatile boolean updateBuffer = false;
	private PPPConnector pppConnector;
	private String logMark = "";
	/**
	 * Stays true until a loss has been logged, so registry cleanup and the error log run once per
	 * loss instead of on every 500 ms poll; reset when the port is found again.
	 */
	private boolean portLostLogMark = true;
	private String ipAddress = "";
	private String pppPortName = "";
	/**
	 * Makes the first setCheckResult call leave needChangeMode false even if the detected mode
	 * differs from the configured one.
	 */
	private boolean firstStart = true;
	private ProxyModel model;
	
	public boolean isUpdateBuffer() {
		return updateBuffer;
	}

	public void setUpdateBuffer(boolean updateBuffer) {
		this.updateBuffer = updateBuffer;
	}
	
	public HardwareChecker(String portName,ProxyModel model,String ipAddress, String pppPortName) {
		this.portName = portName;
		this.model = model;
		this.logMark = model.getLogMark();
		info = new SystemInfo();
		// A null IP is stored as "" so it can be logged and compared without null checks.
		ipAdressPPP = (ipAddress == null ? "" : ipAddress);
		this.modemPortName = pppPortName;
		listOfPorts = new ArrayList<String>();
		// Renames the thread that builds the object, not the checker thread.
		Thread.currentThread().setName("HardwareChecker");
	}

	/**
	 * model stays null here and logMark stays "", so checkTraffic always returns false for such an
	 * instance.
	 */
	public HardwareChecker(String portName) {
		this.portName = portName;
		info = new SystemInfo();
		this.ipAdressPPP = "";
		listOfPorts = new ArrayList<String>();
		Thread.currentThread().setName("HardwareChecker");
	}

	public void setPppStarted(boolean pppStarted) {
		this.pppStarted = pppStarted;
	}


	public boolean isPppStarted() {
		return pppStarted;
	}

	public boolean isHaveTraffic() {
		return haveTraffic;
	}

	public boolean isFiscalPrinterConnected() {
		return fiscalPrinterConnected;
	}

	public boolean isNeedReconnect() {
		return needReconnect;
	}

	public void setNeedReconnect(boolean needReconnect) {
		this.needReconnect = needReconnect;
	}

	public void setNeedChangeMode(boolean needChangeMode) {
		this.needChangeMode = needChangeMode;
	}
	public boolean isNeedChangeMode() {
		return needChangeMode;
	}

	/**
	 * Builds a new PPPConnector on each call and starts PPP with printer 1's fiscal IP and
	 * outgoing virtual port; failures are only logged.
	 */
	public synchronized void startRemoteAccessService(ProxyConfig proxyConfig) {
		try {
			pppConnector = new PPPConnector(proxyConfig,logMark);
			pppConnector.startPPP(proxyConfig.getFiscalIpAddressPrinter1(), proxyConfig.getVirtualPortPrinter1Out());			
		} catch(Exception e) {
			LOG.error(logMark +" Error startRemoteAccessService {} " , e);
		}
	}


	/**
	 * Acts only in "tcp" mode; proxyConfig must already be set, or the mode lookup throws.
	 */
	public synchronized void stopRemoteAccessService() {
		if (proxyConfig.getQuateRixMode().equals("tcp")){
			if (pppConnector != null){
				pppConnector.stopPPP();
			}
		}	
	}

	public void setProxyConfig(ProxyConfig proxyConfig) {
		this.proxyConfig = proxyConfig;
	}

	public void setUsbConnection(boolean usbConnection) {
		this.usbConnection = usbConnection;
	}

	/**
	 * Saves the config and USB flag for later checks and returns an unstarted task; the caller has
	 * to run it.
	 */
	public FutureTask<Boolean> getTaskCheckTypeHardwareStartUp(ProxyConfig proxyConfig) {
		this.proxyConfig = proxyConfig;
		usbConnection = proxyConfig.isUSBconnectionOfPrinter1();
		Callable<Boolean> checkHardwareTypeStartUp = new CheckHardwareTypeStartUp(proxyConfig);
		return new FutureTask<>(checkHardwareTypeStartUp);
	}

	private boolean doubleCheckConnection(String portName) {

		// On Windows the registry lookup uses the parameter, which can differ from this.portName
		// after a rename.
		if (info.isLinux()) {
			printerExistInRegistry = (new File(portName)).exists();
		} else {
			if (checkWinRegistryPrinterConnection(portName) != null) {
				printerExistInRegistry = true;
			} else {
				printerExistInRegistry = false;
			}
		}
		
		// Refreshed on every poll so it holds the serial ports visible at this moment.
		listOfPorts = new ArrayList<String>(Arrays.asList(SerialPortList.getPortNames())); 

		if (printerExistInRegistry) {
			// A port that was lost is first checked under its old name; if that fails, findPort
			// searches by serial number, and a different name switches this.portName and raises
			// needChangeMode.
			if (portWasLost){
				String tmpPortName = PortFinderModel.getInstance().checkPort(model.getPrinterSerialNumber(),proxyConfig, portName,logMark);
				if (tmpPortName != null){
					LOG.info(logMark + " Port {} found without change name", this.portName);
					portWasLost = false;
					portLostLogMark = true;
					return true;
				} else {
					tmpPortName = PortFinderModel.getInstance().findPort(model.getPrinterSerialNumber(),proxyConfig, logMark);
					if (tmpPortName != null && !tmpPortName.equals(portName)) {
						this.portName = tmpPortName;
						LOG.info(logMark + " Port {} found for name {}", this.portName,model.getPrinterSerialNumber());
						needChangeMode = true;
						portWasLost = false;
						portLostLogMark = true;
						return true;
					} else {
						// Still not found: clean the registry and log only on the first failed
						// poll, then keep PPP stopped.
						if (portLostLogMark){
							WinRegistryData.cleanRegistry(portName);
							LOG.error(logMark + " Port {} not found with exist in registry", this.portName);	
						}
						portLostLogMark = false;
						portWasLost = true;
						stopRemoteAccessService();
						return false;
					}
				}
			}
			return true;

		} else {
			// Port absent: wait before reacting so that a short glitch is not treated as a loss
			// straight away.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// On the first missing poll only, stop PPP, remove stale SERIALCOMM entries and log.
			if( !portWasLost ) {
				if (portLostLogMark){	
					stopRemoteAccessService();
					WinRegistryData.cleanRegistry(portName);
					LOG.error(logMark + " Port {} not found without in registry", this.portName);
				}
			}
			portWasLost = true;
			
			// Searches by serial number; a hit updates the name and clears portWasLost, but this
			// poll still returns false, so the next poll reports connected.
			String tmpPortName = PortFinderModel.getInstance().findPort(model.getPrinterSerialNumber(),proxyConfig, logMark);
			if (tmpPortName != null) {
				if (!tmpPortName.equals(this.portName)) {
					needChangeMode = true;
				}
				this.portName = tmpPortName;
				LOG.info(logMark + " Port {} found for name {} with change id",this.portName, model.getPrinterSerialNumber());
				portWasLost = false;
			}
			return false;
		}
	}

	private synchronized static String checkWinRegistryPrinterConnection(String portName) {
		return WinRegistryData.getWinRegistryFiscalPrinterNumber(portName);
	}

	/**
	 * Non-USB links always count as connected; USB links go through doubleCheckConnection, with
	 * optional Linux PID/VID checks first.
	 */
	private boolean checkConnection() throws Exception {
		if (usbConnection) {

			if (info.isLinux() && proxyConfig.getFindPidVid()) {
				String tmpPortName = LinuxConnectorChecker.chekPiritLinuxConnection();
				//  смена порта связанная с  неверным портом в конфиге
				if (!tmpPortName.equals("") && !tmpPortName.equals(proxyConfig.getVirtualPortPrinter1())) {
					// The detected port replaces the configured physical port in the shared
					// config, and later polls check it.
					proxyConfig.setPhysicalPortPrinter1(tmpPortName);
					this.portName = tmpPortName;
					LOG.error("Set PhysicalPort - {} in QuateRix.ini ", tmpPortName);
				}
			}

			if (info.isLinux() && info.getOsVersion().equals(tinyCoreBorderCheckUsb)) {
				if (LinuxConnectorChecker.checkPidVidPiritLinuxConnection()) {
					return doubleCheckConnection(this.portName);
				} else {
					return false;
				}
			}

			// Passes the field, which the Linux branch above may just have changed.
			return doubleCheckConnection(portName);
		} else {
			return true;
		}
	}
	
	

	/**
	 * Reports the model's tunnel traffic flag, or false when no model was given.
	 */
	private boolean checkTraffic() throws InterruptedException {
		if (model != null)
			return model.isPhysicalTunnelHaveTraffic();
		return false;
		
	}

	public void start(String portName) {
		this.portName  = portName;
		checkConnectionThread = new CheckConnectionThread(portName);
		checkConnectionThread.start();
		LOG.debug(logMark + " Check connection thread start for {} {}", portName, this.ipAdressPPP);
	}

	public void start() {
		checkConnectionThread = new CheckConnectionThread(portName);
		checkConnectionThread.start();
		LOG.error(logMark + " Check connection thread start for {} {}", portName, this.ipAdressPPP);
	}

	/**
	 * The loop ends on its next Thread.interrupted() check, or an interrupted sleep throws and
	 * ends it.
	 */
	public void stop() {
		LOG.info(logMark + " Stop HW checker for {}", portName);
		if (checkConnectionThread != null) {
			checkConnectionThread.interrupt();
		}
	}

	/**
	 * Example: on the first call {"tcp","COM3","115200"} keeps needChangeMode false; a later
	 * result of "com" while the config says "tcp" sets it true; either way the mode, port and both
	 * speeds are copied from the result.
	 */
	private void setCheckResult(String[] result,ProxyConfig proxyConfig ) {

		//NO RESULT
		if (result[0].equals("def")){
			// "def" means detection failed, so fall back to COM mode at 57600 and leave the port
			// unchanged.
			proxyConfig.setQuateRixMode("com");
			proxyConfig.setPhysicalPortPrinter1Speed("57600");
			LOG.error(logMark +" {}", "Service could not check type of hardware");
		} else {	
			
			//CHANGE MODE
			if (firstStart || result[0].equals(proxyConfig.getQuateRixMode())){
				needChangeMode = false;
				
			} else {
				needChangeMode = true;
			}
			
			firstStart = false;

			proxyConfig.setQuateRixMode(result[0]);
			proxyConfig.setPhysicalPortPrinter1(result[1]);
			proxyConfig.setPhysicalPortPrinter1Speed(result[2]);
			proxyConfig.setVirtualPortPrinter1Speed(result[2]);
			LOG.error(logMark +" {}", "Service successful identify type of hardware");
		}
	}


	/**
	 * On an exception returns {"","",""}, which the startup loop takes as a reason to retry.
	 */
	private String[] getResultCheckTypeHardware(ProxyConfig proxyConfig) { 
		CheckHardwareTask checkHardwareTask = new CheckHardwareTask(proxyConfig);  
		String[] result = new String[]{"", "", ""};
		try {
			result =  checkHardwareTask.call();
		} catch (Exception e) {
			LOG.error(logMark +" CheckHardwareTask {}",e);
		}	
		return result;
	}

	/**
	 * Each pass checks the port, then traffic, then sleeps; any exception, including an interrupt,
	 * ends the loop.
	 */
	class CheckConnectionThread extends Thread {

		private String portName;

		CheckConnectionThread(String portName) {
			this.portName = portName;
		}

		public void run() {
			try {
				LOG.info(logMark + " CheckConnectionThread started for {}", portName);
				
				while (!Thread.interrupted()) {
					fiscalPrinterConnected = checkConnection();
					haveTraffic = checkTraffic();
					Thread.sleep(CHECK_CONNECTION_PAUSE);
					// Losing the printer also clears pppStarted, so the PPP link must be started
					// again.
					if (!fiscalPrinterConnected){
						pppStarted = false;
					}
				}
			} catch (Exception e) {
				LOG.error(logMark+" CheckConnectionThread error {} {} " , e.getMessage(),e.getLocalizedMessage());
				Thread.currentThread().interrupt();
			}
			LOG.error(logMark+" CheckConnectionThread stopped for {}", portName);
		}

	}

	/**
	 * Runs once at startup through the FutureTask from getTaskCheckTypeHardwareStartUp.
	 */
	class CheckHardwareTypeStartUp implements Callable<Boolean> {

		ProxyConfig proxyConfig;

		public CheckHardwareTypeStartUp(ProxyConfig proxyConfig) {
			this.proxyConfig = proxyConfig;
		}

		@Override
		public Boolean call() {

			// Picks the USB flag by printer number in logMark; if both digits appear, printer 2's
			// flag wins.
			if( logMark.contains("1") ) {
				usbConnection = proxyConfig.isUSBconnectionOfPrinter1();
			}
			
			if( logMark.contains("2") ) {
				usbConnection = proxyConfig.isUSBconnectionOfPrinter2();
			}

			String[] result = {"","","" };
			// Retries every 2 s until a mode is reported; an interrupt during the sleep is
			// ignored, so the loop goes on.
			while (result[0].equals("")) {
				result = getResultCheckTypeHardware(proxyConfig);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}

			// PPP is started or stopped before setCheckResult, so stopRemoteAccessService still
			// sees the previous mode.
			if (result[0].equals("tcp")){
				
					startRemoteAccessService(proxyConfig);
			
			} else { 
				
					stopRemoteAccessService();
			}
			setCheckResult(result,proxyConfig);
			// Later connection checks use the port that detection wrote into the config.
			portName = proxyConfig.getPhysicalPortPrinter1();

			return true;
		}
	}

}
