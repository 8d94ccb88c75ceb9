/*
 * Starts and stops a PPP link by running external commands, choosing the Windows or Linux path
 * through SystemInfo. The public startPPP and stopPPP calls catch and log every exception, so
 * callers never see a failure. On Linux, a shell script under the home path gets a derived network
 * address, a peer address one below the given IP, the IP itself and the port. On Windows, either
 * the RemoteAccess service is started or two per-architecture programs are run in turn. The shell
 * chosen during a Linux start is kept in a static field and reused by later stops.
 */
package org.quaterix.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.quaterix.SystemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PPPConnector {
    private SystemInfo systemInfo;
    private ProxyConfig proxyConfig;
    private String logMark = "";
    private static final Logger LOG = LoggerFactory.getLogger(PPPConnector.class);
    private static final String pppShFilename = "PPP.sh";
    private static final String checkLinuxVersionFile = "/etc/os-release";

    /**
     * Static, so a switch to bash made by any instance's Linux start stays in effect for every
     * instance and for stopLinuxPPP; before any start it is sh.
     */
    private static String linuxCommander = "sh";

    /**
     * logMark is prefixed to most log lines, so instances can be told apart in the log.
     */
    public PPPConnector(ProxyConfig proxyConfig, String logMark) {
        this.logMark = logMark;
        this.systemInfo = new SystemInfo();
        this.proxyConfig = proxyConfig;
    }

    /**
     * Errors from either platform path are only logged, so a failed start looks the same to the
     * caller as a successful one.
     */
    public void startPPP(String ipAdressPPP, String ModemPortName) {
        try {
            if (systemInfo.isLinux()) {
                startLinuxPPP(ipAdressPPP, ModemPortName);
            } else {
                startWinPPP(ipAdressPPP, ModemPortName);
            }
        } catch (Exception e) {
            LOG.error (logMark + " Error start PPP {}", e.getMessage());
        }
    }

    public void stopPPP() {
        try {
            if (systemInfo.isLinux()) {
                stopLinuxPPP();
            } else {
                stopWinPPP();
            }
        } catch (Exception e) {
            LOG.error (logMark + " Error stopMonitor PPP {}", e.getMessage());
        }
    }

    /**
     * Any exception inside the body is caught and logged here, so in practice only a failure
     * before the try can leave this method.
     */
    private void startWinPPP (String ipAdressPPP, String ModemPortName)
            throws IOException, InterruptedException {
        Process p;

        LOG.debug("Try start Windows PPP connection for " + ModemPortName + " " + ipAdressPPP);

        try {
            SystemInfo systemInfo = new SystemInfo();
            // When both arguments already match the configured printer 1 values, only the
            // RemoteAccess service is started; no programs are run.
            if (proxyConfig.getFiscalIpAddressPrinter1().equals(ipAdressPPP) &&
                    proxyConfig.getVirtualPortPrinter1Out().equals(ModemPortName)) {
                // This has its own try, so a failure to set the start mode is logged and the
                // service start below is still attempted.
                try {
                    Runtime.getRuntime().exec("sc config RemoteAccess start=demand");
                } catch (Exception e) {
                    LOG.error("Error startRemoteAccessService {} ", e);
                }
                Runtime.getRuntime().exec("net start RemoteAccess");
                LOG.debug (logMark + " PPP start successful");
            } else {
                // The arguments are replaced by the configured printer 1 values, so whatever the
                // caller passed, this branch always sets up printer 1's port and address.
                ipAdressPPP = proxyConfig.getFiscalIpAddressPrinter1();
                ModemPortName = proxyConfig.getVirtualPortPrinter1Out();

                LOG.debug ("Try start PPP connection for " + ModemPortName + "... ");
                // The two branches are identical except for the x64 or x86 subfolder holding the
                // programs.
                if(systemInfo.isIs64BitOS()) { //64bit
                    LOG.debug ("Setup and start modem for x64 - portFinder name: " + ModemPortName);
                    ProcessBuilder builder = new ProcessBuilder(proxyConfig.getHomePath()
                            + File.separator + "ppp" + File.separator + "x64" + File.separator+"PNPC031.exe", ModemPortName);
                    p = builder.start();
                    // Waiting here makes the modem setup for the port finish before RRAS is
                    // started with the address.
                    p.waitFor();
                    LOG.debug ("Start modem for x64 - portFinder name: " + ModemPortName + " successful");

                    builder = new ProcessBuilder(proxyConfig.getHomePath()
                            + File.separator + "ppp" + File.separator + "x64" + File.separator + "RRAS", ipAdressPPP);
                    LOG.debug ("Try start PPP successful for x64");
                    p = builder.start();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = "";
                    // The lines are thrown away; reading until end of stream keeps the child from
                    // blocking on a full output pipe before waitFor.
                    while ((line = reader.readLine()) != null) {}
                    p.waitFor();
                    LOG.debug ("PPP setup and start successful for x64");
                } else { //32bit
                    LOG.debug ("Setup and start modem for x86 - portFinder name: " + ModemPortName);
                    ProcessBuilder builder = new ProcessBuilder(proxyConfig.getHomePath()
                            + File.separator + "ppp" + File.separator + "x86" + File.separator+"PNPC031.exe", ModemPortName);
                    p = builder.start();
                    p.waitFor();
                    LOG.debug ("Start modem for x86 - portFinder name: " + ModemPortName + " successful");

                    builder = new ProcessBuilder(proxyConfig.getHomePath()
                            + File.separator + "ppp" + File.separator + "x86" + File.separator + "RRAS", ipAdressPPP);
                    LOG.debug ("Try start PPP successful for x86");
                    p = builder.start();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = "";
                    while ((line = reader.readLine()) != null) {}
                    p.waitFor();
                    LOG.debug ("PPP setup and start successful for x86");
                }
                // Fixed 500 ms pause after setup, before returning to the caller.
                Thread.sleep(500);
            }

        } catch (Exception e) {
            LOG.error (logMark + " Error startRemoteAccessService {} ", e);
        }

    }

    private void stopWinPPP() throws IOException, InterruptedException {
        // exec does not wait for the command, so the success message only means the command was
        // launched.
        Runtime.getRuntime().exec("net stop RemoteAccess");
        LOG.debug (logMark + " " + "PPP stopMonitor successful for Windows");
    }

    /**
     * Reads /etc/os-release first, and any line containing ubuntu or UBUNTU switches the shared
     * shell to bash; a missing file leaves the current shell unchanged.
     */
    private void startLinuxPPP(String ipAdressPPP2, String ModemPortName) throws IOException, InterruptedException {
        Process p;

        File osVersion = new File(checkLinuxVersionFile);
        if(osVersion.exists()) {
            LOG.debug(logMark + " " + checkLinuxVersionFile + " is exist");
            InputStream is = new FileInputStream(osVersion);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                LOG.debug(logMark + " Linux version info: " + line);
                if (line.contains("ubuntu") || line.contains("UBUNTU")) {
                    linuxCommander = "bash";
                }
            }
            reader.close();

        } else {
            LOG.debug(logMark + " " + checkLinuxVersionFile + " is not exist");
        }

        LOG.debug(logMark + " Try start Linux PPP connection for " + ModemPortName + " " + ipAdressPPP2);

        String natIP = getNatIP(ipAdressPPP2);
        String ipAdressPPP1 = getLowIP(ipAdressPPP2);
        String sep = File.separator;
        String currentDir = getCurrentDir();

        LOG.debug(logMark + " PPP currentDir : " + currentDir);
        LOG.debug(logMark + " Params for connection : " + linuxCommander + " " +
                "nat IP: " + natIP + "  ipAdressPPP1: " + ipAdressPPP1 + "  ipAdressPPP2: " + ipAdressPPP2 +
                "  ModemPortName: " + ModemPortName);

        // The script receives its arguments in this fixed order: start, network address, lower
        // address, given address, port name.
        ProcessBuilder builder = new ProcessBuilder(linuxCommander,
                currentDir + sep + "ppp" + sep + "linux" + sep + pppShFilename,
                "start",
                natIP,
                ipAdressPPP1,
                ipAdressPPP2,
                ModemPortName);

        p = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = "";
        // Each output line of the script is logged, and reading to the end also drains the pipe
        // before waitFor.
        while ((line = reader.readLine()) != null) {
            LOG.debug(logMark + " PPP starter: " + line);
        }
        p.waitFor();
        reader.close();
        LOG.debug(logMark + " PPP setup and start successful for Linux");
    }

    private void stopLinuxPPP() throws IOException, InterruptedException {
        Process p;

        LOG.debug(logMark + " Try stopMonitor Linux PPP connection");
        String sep = File.separator;
        String currentDir = getCurrentDir();

        // Uses whichever shell the last Linux start chose, or sh if none ran in this JVM.
        ProcessBuilder builder = new ProcessBuilder(linuxCommander,
                currentDir + sep + "ppp" + sep + "linux" + sep + pppShFilename,
                "stop");

        p = builder.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = "";
        while ((line = reader.readLine()) != null) {
            LOG.debug(logMark + " PPP stopped: " + line);
        }
        p.waitFor();
        reader.close();
        LOG.debug(logMark + " PPP stopMonitor successful");
    }

    private static String getNatIP(String ip) throws IOException {
        try {
            int netIndex = ip.indexOf(".");
            int nodeIndex = ip.indexOf(".", netIndex + 1);
            int subnetIndex = ip.indexOf(".", nodeIndex + 1);
            // Each substring after the first starts at a dot, so the dots are carried over without
            // being added again.
            return ip.substring(0, netIndex) + ip.substring(netIndex, nodeIndex) +
                    ip.substring(nodeIndex, subnetIndex) + ".0";
        } catch (Exception e) {
            // Fewer than three dots makes indexOf return -1 and substring throw, which ends up
            // here as an IOException.
            throw new IOException("Error get LocalHost address " + ip + " " + e.getMessage());
        }
    }

    private static String getLowIP(String HighIP) throws IOException {

        String ip = HighIP;

        try {
            int netIndex = ip.indexOf(".");
            int nodeIndex = ip.indexOf(".", netIndex + 1);
            int subnetIndex = ip.indexOf(".", nodeIndex + 1);

            // Everything after the third dot is taken as the last octet.
            String lowIPstr = ip.substring(subnetIndex + 1);
            // A non-numeric last octet throws NumberFormatException here, which is rethrown below
            // as IOException.
            Integer lowIP = Integer.valueOf(lowIPstr) - 1;

            return ip.substring(0, netIndex) + ip.substring(netIndex, nodeIndex) +
                    ip.substring(nodeIndex, subnetIndex) + "." + lowIP;

        } catch(Exception e) {
            throw new IOException("Error get low IP address " + ip + " "+ e.getMessage());
        }
    }

    /**
     * The script path for both start and stop is built from the configured home path, not the
     * process working directory.
     */
    private String getCurrentDir () {
        return proxyConfig.getHomePath().toString();
    }
}
