/*
 * Holds the program's settings in a java.util.Properties table and exposes them through typed
 * getters with built-in defaults. The first constructor reads a properties file under a home
 * directory; when that file is missing it asks XmlParser for settings text and, if that yields
 * nothing, fills in defaults and writes them out as a new file. The second constructor builds the
 * table from a string instead. Getters read the shared table on every call, so values changed by
 * the setters show at once; numeric ones fall back to the matching DEFAULT_ constant when a key is
 * absent or unparsable. Setters update the table and then persist through storeProp.
 */
package org.quaterix.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.quaterix.SystemInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfig {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyConfig.class);

    /**
     * Each setting for the first device uses the bare key and the second device the same key with
     * a trailing 2, for example virtual_port and virtual_port2.
     */
    private static final String VIRTUAL_BAUDRATE_PROP_F1 = "virtual_port_baudrate";
    private static final String VIRTUAL_BAUDRATE_PROP_F2 = "virtual_port_baudrate2";

    private static final String PHYSICAL_BAUDRATE_PROP_F1 = "physical_port_baudrate";
    private static final String PHYSICAL_BAUDRATE_PROP_F2 = "physical_port_baudrate2";

    private static final String VIRTUAL_PORT_PROP_F1 = "virtual_port";
    private static final String VIRTUAL_PORT_PROP_F2 = "virtual_port2";

    private static final String PHYSICAL_PORT_PROP_F1 = "physical_port";
    private static final String PHYSICAL_PORT_PROP_F2 = "physical_port2";

    private static final String VIRTUAL_PORT_OUT_PROP_F1 = "virtual_port_out";
    private static final String VIRTUAL_PORT_OUT_PROP_F2 = "virtual_port_out2";

    private static final String FR_CONNECTION_TYPE_F1 = "fr_connection_type";
    private static final String FR_CONNECTION_TYPE_F2 = "fr_connection_type2";

    private static final String START_POS_IP_F1 = "start_pos_ip";
    private static final String START_POS_IP_F2 = "start_pos_ip2";

    private static final String POS_TCP_PORT_FR1 = "pos_tcp_port";
    private static final String POS_TCP_PORT_FR2 = "pos_tcp_port2";

    private static final String FR_SERIAL_NUMBER1 = "fr_serial_number";
    private static final String FR_SERIAL_NUMBER2 = "fr_serial_number2";

    public static final String LOG_LEVEL_PROP = "log_level";
    private static final String FIND_PID_VID = "find_pid_vid";
    private static final String MAX_DAY_INDEX_PROP = "max_day_index";
    private static final String CREATE_ZIP_FLAG = "create_zip";
    private static final String START_GUI_FLAG = "start_gui";
    private static final String AUTOUPDATES_FLAG = "auto_update";
    private static final String CHECK_UPDATES_INTERVAL = "check_updates_interval";
    private static final String START_AGENT = "start_agent";
    private static final String FAST_START = "fast_start";
    private static final String CHECK_UPDATES = "check_updates";
    private static final String AGENT_DATA_PORT = "agent_data_port";
    private static final String UPDATE_CMD_TIMEOUT = "update_cmd_timeout";
    private static final String SERIAL_LIB = "serial_lib";
    private static final String USE_DNS_RESOLVING = "use_dns_resolving";
    private static final String DNS_RESOLVING_TIMEOUT = "dns_resolving_timeout";
    private static final String DNS_RESULT_LIFETIME = "dns_result_lifetime";
    private static final String DNS_INVALID_RESULT_LIFETIME = "dns_invalid_result_lifetime";
    private static final String SETTINGS_RESULT_LIFETIME = "settings_result_lifetime";
    private static final String COOL_DOWN_MODE_TIMEOUT = "cool_down_mode_timeout";
    private static final boolean DEFAULT_USE_DNS_RESOLVING = true;
    /**
     * These defaults are counts of seconds: 1, 10800 (3 hours), 180 (3 minutes), 14400 (4 hours)
     * and 300 (5 minutes); a value read from the table is returned as written, with no unit
     * conversion.
     */
    public static final long DEFAULT_DNS_RESOLVING_TIMEOUT = TimeUnit.SECONDS.toSeconds(1L);
    public static final long DEFAULT_DNS_RESULT_LIFETIME = TimeUnit.HOURS.toSeconds(3L);
    public static final long DEFAULT_DNS_INVALID_RESULT_LIFETIME = TimeUnit.MINUTES.toSeconds(3L);
    public static final long DEFAULT_SETTINGS_RESULT_LIFETIME = TimeUnit.HOURS.toSeconds(4L);
    public static final long DEFAULT_COOL_DOWN_MODE_TIMEOUT = TimeUnit.MINUTES.toSeconds(5L);

    /**
     * Evaluated once at class load from the os.name system property, compared case-insensitively;
     * it only picks the default device names below, while winOS is set separately through
     * SystemInfo.
     */
    private static final boolean IS_LINUX = (System.getProperty("os.name").toLowerCase().contains("linux"));

    private static final String DEFAULT_PHYSICAL_PORT_F1 = IS_LINUX ? "/dev/ttyUSB0" : "COM1";
    private static final String DEFAULT_PHYSICAL_PORT_F2 = IS_LINUX ? "/dev/ttyUSB1" : "COM2";
    private static final String DEFAULT_VIRTUAL_PORT_F1 = IS_LINUX ? "/dev/ttyS90" : "COM9";
    private static final String DEFAULT_VIRTUAL_PORT_F2 = IS_LINUX ? "/dev/ttyS100" : "COM11";
    private static final String DEFAULT_VIRTUAL_PORT_OUT_F1 = IS_LINUX ? "/dev/ttyS91" : "COM10";
    private static final String DEFAULT_VIRTUAL_PORT_OUT_F2 = IS_LINUX ? "/dev/ttyS101" : "COM12";
    private static final String DEFAULT_FR_SERIAL_NUMBER1 = "";
    private static final String DEFAULT_FR_SERIAL_NUMBER2 = "";
    private static final boolean DEFAULT_FIND_PID_VID = false;
    private static final boolean DEFAULT_START_AGENT = true;
    private static final boolean DEFAULT_FAST_START = true;
    private static final String DEFAULT_POS_TCP_PORT_FR1 = "50001";
    private static final String DEFAULT_POS_TCP_PORT_FR2 = "50002";
    private static final String DEFAULT_FR_CONNECTION_TYPE_F1 = "USB";
    private static final String DEFAULT_FR_CONNECTION_TYPE_F2 = "USB";
    private static final boolean DEFAULT_START_POS_IP_F1 = false;
    private static final boolean DEFAULT_START_POS_IP_F2 = false;
    private static final int DEFAULT_PHYSICAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_PHYSICAL_BAUDRATE_F2 = 57600;
    private static final int DEFAULT_VIRTUAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_VIRTUAL_BAUDRATE_F2 = 57600;
    private static final long DEFAULT_CHECK_UPDATES_INTERVAL = 180000L;
    private static final Level DEFAULT_LOG_LEVEL = Level.ERROR;
    public static final int DEFAULT_MAX_DAY_INDEX = 4;
    public static final boolean DEFAULT_CREATE_ZIP = true;
    private static final boolean DEFAULT_START_GUI = false;
    private static final boolean DEFAULT_AUTOUPDATES_FLAG = false;
    private static final boolean DEFAULT_CHECK_UPDATES = true;
    private static final int DEFAULT_AGENT_DATA_PORT = 9998;
    private static final int DEFAULT_UPDATE_CMD_TIMEOUT = 40000;
    private static final SerialLib DEFAULT_SERIAL_LIB = SerialLib.DEFAULT;

    /**
     * Parsed from serial_lib by getSerialLibValue after upper-casing; DEFAULT is returned when the
     * key is absent or names no constant.
     */
    public enum SerialLib {
        RXTX, JSSC, DEFAULT
    }

    /**
     * Backing table read by every getter and written by both setters; it holds strings only, so
     * the typed getters parse on each call.
     */
    private Properties prop;
    /**
     * Stays null when the string constructor is used; storeProp returns before reaching it because
     * homePathFile is also null then.
     */
    private XmlParser xmlParser;
    private String homePathFile;
    private String homePath;
    /**
     * True only when the file was missing and XmlParser produced no loadable text; storeProp then
     * sends even empty-name calls to the XML store instead of the file.
     */
    private boolean loadXmlFailed = false;
    /**
     * True when the defaults were generated and written because neither the file nor XmlParser
     * supplied settings.
     */
    private boolean loadXmlDefault = false;
    /**
     * The string constructor never assigns this, so it stays true there and physical port names
     * are upper-cased whatever the platform.
     */
    private boolean winOS = true;

    /**
     * Three load paths: an existing file is read directly; otherwise XmlParser text is loaded; if
     * that is empty, defaults are set and saved to the file so the next start finds it. The XML
     * path writes no file, so each such start parses XML again.
     */
    public ProxyConfig(String homePath, String configFileName) {
        this.homePath = homePath;
        winOS = new SystemInfo().isLinux() ? false : true;
        homePathFile = homePath + File.separator + configFileName;
        prop = new Properties();
        xmlParser = new XmlParser();
        final File file = new File(homePathFile);
        if (file.exists()) {
            try {
               // FileReader decodes with the platform default charset, unlike
               // Properties.load(InputStream), which reads ISO 8859-1.
               prop.load(new FileReader(file));
            } catch (final IOException e) {
                LOG.error("Load config failed", e);
            }
        } else {
            // Set before parsing so it stays true if loading the parsed text throws; it is cleared
            // only after a successful load.
            loadXmlFailed = true;
            final String f = xmlParser.parse();
            if (!f.equals("")) {
                try {
                    prop.load(new InputStreamReader(new ByteArrayInputStream(f.getBytes())));
                    loadXmlFailed = false;
                } catch (final IOException e) {
                    LOG.error("Load config failed", e);
                }
            } else {
                // Filled before logging and storing so the written file contains the full default
                // set.
                addDefaultProperties();
                LOG.error("Load config failed, load default config ");
                loadXmlDefault = true;
                try {
                    prop.store(new FileWriter(file), "QuateRix configuration file");
                } catch (final IOException e) {
                    LOG.error("Save default config failed", e);
                }
            }
        }
    }

    /**
     * The argument is the properties text itself, not a path; its bytes come from the platform
     * default charset and Properties.load(InputStream) reads them as ISO 8859-1.
     */
    public ProxyConfig(String file) {
        prop = new Properties();
        if (file != null) {
            try {
                prop.load(new ByteArrayInputStream(file.getBytes()));
            } catch (final IOException e) {
                LOG.error("Load config failed", e);
            }
        } else {
            // A null argument gives the default set, as in the file constructor's last resort.
            addDefaultProperties();
            try {
                prop.store(new FileWriter(file), "QuateRix configuration file");
            } catch (final IOException e) {
                LOG.error("Save default config failed", e);
            }
        }
    }

    /**
     * Routing depends on itemName: a non-empty name always goes to the XML store, with a full
     * rewrite of the properties file only if that store reports failure; an empty name rewrites
     * the file directly unless loadXmlFailed is set.
     */
    public void storeProp(String itemName, String value) {
        if (homePathFile == null) {
            return; // built from a string: no file to store to, the values stay in memory
        }
        // A null name writes the file here and, since the next condition needs a non-null name,
        // also reaches the XML branch below with a null item.
        if (itemName == null && prop != null) {
            final File file = new File(homePathFile);
            try {
               prop.store(new FileWriter(file), "QuateRix configuration file");

            } catch (final IOException e) {
                LOG.error("Save default config failed", e);
            }
        }
        // The file write takes the whole table, so any pending setProperty changes are saved
        // together, not just one item.
        if (itemName != null && itemName.equals("") && !loadXmlFailed) {
            if (prop != null) {
                final File file = new File(homePathFile);
                try {
                    prop.store(new FileWriter(file), "QuateRix configuration file");

                } catch (final IOException e) {
                    LOG.error("Save default config failed", e);
                }
            }
        } else {
            // A false return is the only failure signal used; the same value already sits in prop,
            // so the file write below saves it too.
            if (!xmlParser.storeValueInXml(itemName, value)) {
                LOG.error("Error save xml config");
                if (prop != null) {
                    final File file = new File(homePathFile);
                    try {
                        prop.store(new FileWriter(file), "QuateRix configuration file");

                    } catch (final IOException e) {
                        LOG.error("Save default config failed", e);
                    }
                }
            }
        }
    }

    /**
     * Keys not set here, such as the serial numbers, TCP ports, start_pos_ip flags,
     * agent_data_port, fast_start, find_pid_vid, update_cmd_timeout, serial_lib and the DNS
     * timings, stay absent, and their getters fall back to the DEFAULT_ constants.
     */
    private void addDefaultProperties() {
        prop.setProperty(PHYSICAL_PORT_PROP_F1, DEFAULT_PHYSICAL_PORT_F1);
        prop.setProperty(PHYSICAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_PHYSICAL_BAUDRATE_F1));
        prop.setProperty(PHYSICAL_PORT_PROP_F2, DEFAULT_PHYSICAL_PORT_F2);
        prop.setProperty(PHYSICAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_PHYSICAL_BAUDRATE_F2));

        prop.setProperty(VIRTUAL_PORT_PROP_F1, DEFAULT_VIRTUAL_PORT_F1);
        prop.setProperty(VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_VIRTUAL_PORT_OUT_F1);
        prop.setProperty(VIRTUAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_VIRTUAL_BAUDRATE_F1));
        prop.setProperty(VIRTUAL_PORT_PROP_F2, DEFAULT_VIRTUAL_PORT_F2);
        prop.setProperty(VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_VIRTUAL_PORT_OUT_F2);
        prop.setProperty(VIRTUAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_VIRTUAL_BAUDRATE_F2));

        prop.setProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1);
        prop.setProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2);

        prop.setProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
        prop.setProperty(MAX_DAY_INDEX_PROP, String.valueOf(DEFAULT_MAX_DAY_INDEX));
        prop.setProperty(CREATE_ZIP_FLAG, String.valueOf(DEFAULT_CREATE_ZIP));
        prop.setProperty(START_GUI_FLAG, String.valueOf(DEFAULT_START_GUI));
        prop.setProperty(AUTOUPDATES_FLAG, String.valueOf(DEFAULT_AUTOUPDATES_FLAG));
        prop.setProperty(CHECK_UPDATES_INTERVAL, String.valueOf(DEFAULT_CHECK_UPDATES_INTERVAL));
        prop.setProperty(START_AGENT, String.valueOf(DEFAULT_START_AGENT));
        prop.setProperty(CHECK_UPDATES, String.valueOf(DEFAULT_CHECK_UPDATES));
        prop.setProperty(CHECK_UPDATES, String.valueOf(DEFAULT_CHECK_UPDATES));
    }

    public boolean isLoadXmlFailed() {
        return loadXmlFailed;
    }

    public boolean isLoadXmlDefault() {
        return loadXmlDefault;
    }

    public String getHomePath() {
        return homePath;
    }

    /**
     * Trims, then upper-cases on Windows only: " com3 " gives "COM3", while "/dev/ttyUSB0" on
     * Linux is returned unchanged.
     */
    public String getPhysicalPortPrinter1() {
        String portName = prop.getProperty(PHYSICAL_PORT_PROP_F1, DEFAULT_PHYSICAL_PORT_F1).trim();
        if (winOS) return portName.toUpperCase();
        return portName;
    }

    public String getPhysicalPortPrinter2() {
        String portName;
        // An absent key yields an empty string rather than DEFAULT_PHYSICAL_PORT_F2, unlike the
        // first device, which falls back to its default.
        if (prop.getProperty(PHYSICAL_PORT_PROP_F2) != null) {
            portName = prop.getProperty(PHYSICAL_PORT_PROP_F2).trim();
        } else {
            portName = "";
        }
        if (winOS) return portName.toUpperCase();
        return portName;
    }


    /**
     * Only trimmed; unlike the physical port, case is left as stored.
     */
    public String getVirtualPortPrinter1() {
        return prop.getProperty(VIRTUAL_PORT_PROP_F1, DEFAULT_VIRTUAL_PORT_F1).trim();
    }

    /**
     * An absent key yields an empty string, not DEFAULT_VIRTUAL_PORT_F2.
     */
    public String getVirtualPortPrinter2() {
        if (prop.getProperty(VIRTUAL_PORT_PROP_F2) != null) {
            return prop.getProperty(VIRTUAL_PORT_PROP_F2).trim();
        } else {
            return "";
        }
    }

    /**
     * Stores the raw argument without trimming; the getter trims and upper-cases it on each read.
     */
    public void setPhysicalPortPrinter1(String physicalPortProp) {
        prop.setProperty(PHYSICAL_PORT_PROP_F1, physicalPortProp);
        storeProp(PHYSICAL_PORT_PROP_F1, physicalPortProp);
    }

    public void setPhysicalPortPrinter2(String physicalPortProp) {
        prop.setProperty(PHYSICAL_PORT_PROP_F2, physicalPortProp);
        storeProp(PHYSICAL_PORT_PROP_F2, physicalPortProp);
    }

    public String getVirtualPortPrinter1Out() {
        return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_VIRTUAL_PORT_OUT_F1).trim();
    }

    public String getVirtualPortPrinter2Out() {
        return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_VIRTUAL_PORT_OUT_F2).trim();
    }

    /**
     * The default is empty and addDefaultProperties never writes these keys, so they come only
     * from a loaded file or XML text.
     */
    public String getPrinterSerialNumber1() {
        return prop.getProperty(FR_SERIAL_NUMBER1, DEFAULT_FR_SERIAL_NUMBER1).trim();
    }

    public String getPrinterSerialNumber2() {
        return prop.getProperty(FR_SERIAL_NUMBER2, DEFAULT_FR_SERIAL_NUMBER2).trim();
    }

    /**
     * A missing key parses the default's string form, so it returns the default; a value that
     * fails Integer.parseInt, such as "abc" or "57600 " with a trailing space, also returns the
     * default, since the value is not trimmed.
     */
    private int getIntProperty(String key, int defaultValue) {
        final String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        }
        catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same rules as getIntProperty with Long.parseLong: "600" gives 600 and "10m" gives the
     * default.
     */
    private long getLongProperty(String key, long defaultValue) {
        final String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Long.parseLong(value);
        }
        catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    private String getConnectionTypeOfPrinter1() {
        return prop.getProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1).trim();
    }

    private String getConnectionTypeOfPrinter2() {
        return prop.getProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2).trim();
    }

    /**
     * Returned as a trimmed string, not parsed, so a non-numeric value reaches the caller
     * unchanged.
     */
    public String getPosTcpPortFr1() {
        return prop.getProperty(POS_TCP_PORT_FR1, DEFAULT_POS_TCP_PORT_FR1).trim();
    }
    public String getPosTcpPortFr2() {
        return prop.getProperty(POS_TCP_PORT_FR2, DEFAULT_POS_TCP_PORT_FR2).trim();
    }

    /**
     * Case-insensitive: "usb" or "USB" gives true, any other value such as "COM" gives false; a
     * missing key uses the default "USB" and so gives true.
     */
    public boolean isUSBconnectionOfPrinter1() {
        return getConnectionTypeOfPrinter1().equalsIgnoreCase("USB") ? true : false;
    }

    public boolean isUSBconnectionOfPrinter2() {
        return getConnectionTypeOfPrinter2().equalsIgnoreCase("USB") ? true : false;
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case and false for everything else,
     * so a misspelled value like "yes" gives false, not the default; the default applies only when
     * the key is absent.
     */
    private boolean getBoolProperty(String key, boolean defaultValue) {
        final String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Boolean.parseBoolean(value);
        }
        catch (final Exception e) {
            return defaultValue;
        }
    }

    public int getPhysicalSpeedPrinter1() {
        return getIntProperty(PHYSICAL_BAUDRATE_PROP_F1, DEFAULT_PHYSICAL_BAUDRATE_F1);
    }

    public int getPhysicalSpeedPrinter2() {
        return getIntProperty(PHYSICAL_BAUDRATE_PROP_F2, DEFAULT_PHYSICAL_BAUDRATE_F2);
    }

    public int getVirtualSpeedPrinter1() {
        return getIntProperty(VIRTUAL_BAUDRATE_PROP_F1, DEFAULT_VIRTUAL_BAUDRATE_F1);
    }

    public int getVirtualSpeedPrinter2() {
        return getIntProperty(VIRTUAL_BAUDRATE_PROP_F2, DEFAULT_VIRTUAL_BAUDRATE_F2);
    }

    public boolean getStartPosIp1() {
        return getBoolProperty(START_POS_IP_F1, DEFAULT_START_POS_IP_F1);
    }

    public boolean getStartPosIp2() {
        return getBoolProperty(START_POS_IP_F2, DEFAULT_START_POS_IP_F2);
    }

    /**
     * Read from a literal key with default 0; this key is not in the default set, so it is 0
     * unless supplied.
     */
    public int getBufferSize() {
        return getIntProperty("buffer_size", 0);
    }

    /**
     * Level.toLevel matches names case-insensitively: "debug" gives DEBUG, and an unknown name
     * like "verbose" gives ERROR.
     */
    public Level getLogLevel() {
        final String logLevel = prop.getProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
        return Level.toLevel(logLevel, Level.ERROR);
    }

    public int getAgentDataPort() {
        return getIntProperty(AGENT_DATA_PORT, DEFAULT_AGENT_DATA_PORT);
    }

    public int getMaxDayIndex() {
        return getIntProperty(MAX_DAY_INDEX_PROP, DEFAULT_MAX_DAY_INDEX);
    }

    public int getTimeOutUpdateCmd() {
        return getIntProperty(UPDATE_CMD_TIMEOUT, DEFAULT_UPDATE_CMD_TIMEOUT);
    }

    public boolean getCreateZip() {
        return getBoolProperty(CREATE_ZIP_FLAG, DEFAULT_CREATE_ZIP);
    }

    public boolean isStartAgent() {
        return getBoolProperty(START_AGENT, DEFAULT_START_AGENT);
    }

    public boolean isFastStart() {
        return getBoolProperty(FAST_START, DEFAULT_FAST_START);
    }

    public boolean getFindPidVid() {
        return getBoolProperty(FIND_PID_VID, DEFAULT_FIND_PID_VID);
    }

    /**
     * Upper-casing lets "jssc" map to JSSC; an unknown name like "foo" is logged and DEFAULT is
     * returned.
     */
    public SerialLib getSerialLibValue() {
        final String serial_libValue = prop.getProperty(SERIAL_LIB, DEFAULT_SERIAL_LIB.toString());
        SerialLib result = DEFAULT_SERIAL_LIB;
        try {
            result = SerialLib.valueOf(serial_libValue.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOG.error("Load param serial_libValue failed. Param is: {}", serial_libValue, e);
        }
        return result;
    }

    public boolean useDnsResolving() {
        return getBoolProperty(USE_DNS_RESOLVING, DEFAULT_USE_DNS_RESOLVING);
    }

    /**
     * With no key set this returns 1, the default in seconds.
     */
    public long getDnsResolvingTimeout() {
        return getLongProperty(DNS_RESOLVING_TIMEOUT, DEFAULT_DNS_RESOLVING_TIMEOUT);
    }

    public long getDnsResultLifetime() {
        return getLongProperty(DNS_RESULT_LIFETIME, DEFAULT_DNS_RESULT_LIFETIME);
    }

    public long getDnsInvalidResultLifetime() {
        return getLongProperty(DNS_INVALID_RESULT_LIFETIME, DEFAULT_DNS_INVALID_RESULT_LIFETIME);
    }

    public long getSettingsResultLifetime() {
        return getLongProperty(SETTINGS_RESULT_LIFETIME, DEFAULT_SETTINGS_RESULT_LIFETIME);
    }

    public long getCoolDownModeTimeout() {
        return getLongProperty(COOL_DOWN_MODE_TIMEOUT, DEFAULT_COOL_DOWN_MODE_TIMEOUT);
    }

    @Override
    public String toString() {
        // Properties.toString gives "{a=1, b=2}"; replacing each ", " puts every entry on its own
        // indented line, and a value that itself contains ", " is split as well.
        return "ProxyConfig: \n " + prop.toString().replace(", ", "\n  ");
    }
}
