/*
 * Holds the program's settings in one java.util.Properties object. At construction it fills that
 * object from a file under a home directory, from text produced by XmlParser, or from built-in
 * defaults, in that order of preference. Getters read keys on demand and fall back to per-key
 * defaults when a key is absent or a number fails to parse. Each setter first updates the
 * in-memory properties and then calls storeProp. For a non-empty key, storeProp tries XmlParser
 * first and writes the whole properties file only when that fails. An instance built from a text
 * string has no file path, so its changes stay in memory.
 */
package org.quaterix.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyConfig {

	private static final Logger LOG = LoggerFactory.getLogger(ProxyConfig.class);
	
	/**
	 * Keys come in pairs. The plain name serves the getters and setters ending in 1 (or with no
	 * number), and the name ending in 2 serves those ending in 2; each key appears exactly as
	 * written here in the properties text.
	 */
	private static final String VIRTUAL_BAUDRATE_PROP_F1 = "virtual_port_baudrate";
    private static final String VIRTUAL_BAUDRATE_PROP_F2 = "virtual_port_baudrate2";
    
    private static final String PHYSICAL_BAUDRATE_PROP_F1 = "physical_port_baudrate";
    private static final String PHYSICAL_BAUDRATE_PROP_F2 = "physical_port_baudrate2";

    private static final String CASH_VIRTUAL_BAUDRATE_PROP_F1 = "cash_virtual_port_baudrate";
    private static final String CASH_VIRTUAL_BAUDRATE_PROP_F2 = "cash_virtual_port_baudrate2";
    
    private static final String VIRTUAL_PORT_PROP_F1 = "virtual_port";
    private static final String VIRTUAL_PORT_PROP_F2 = "virtual_port2";

    private static final String PHYSICAL_PORT_PROP_F1 = "physical_port";
    private static final String PHYSICAL_PORT_PROP_F2 = "physical_port2";

    private static final String VIRTUAL_PORT_OUT_PROP_F1 = "virtual_port_out";
    private static final String VIRTUAL_PORT_OUT_PROP_F2 = "virtual_port_out2";
    
    private static final String CASH_VIRTUAL_PORT_PROP_F1 = "cash_virtual_port";
    private static final String CASH_VIRTUAL_PORT_PROP_F2 = "cash_virtual_port2";
    
    private static final String CASH_VIRTUAL_PORT_OUT_PROP_F1 = "cash_virtual_port_out";
    private static final String CASH_VIRTUAL_PORT_OUT_PROP_F2 = "cash_virtual_port_out2";
    
    private static final String FISCAL_IP_ADDRESS_F1 = "fiscal_ip_address";
    private static final String FISCAL_IP_ADDRESS_F2 = "fiscal_ip_address2";

    private static final String POS_TCP_PORT_FR1 = "pos_tcp_port";
    private static final String POS_TCP_PORT_FR2 = "pos_tcp_port2";
    
    private static final String FISCAL_MODE_F1 = "fiscal_mode";
    private static final String FISCAL_MODE_F2 = "fiscal_mode2";
    
    private static final String FR_CONNECTION_TYPE_F1 = "fr_connection_type";
    private static final String FR_CONNECTION_TYPE_F2 = "fr_connection_type2";
    
    private static final String CASH_CONNECTION_TYPE_F1 = "cash_connection_type";
    private static final String CASH_CONNECTION_TYPE_F2 = "cash_connection_type2";
    
    private static final String START_POS_IP_F1 = "start_pos_ip";
    private static final String START_POS_IP_F2 = "start_pos_ip2";
    
    private static final String FR_SERIAL_NUMBER1 = "fr_serial_number";
    private static final String FR_SERIAL_NUMBER2 = "fr_serial_number2";
    public static final String LOG_LEVEL_PROP = "log_level";
    private static final String LOG_FILE_SIZE_MB_PROP = "log_file_size_mb";
    private static final String MAX_LOG_INDEX_PROP = "max_log_index";
    private static final String FIND_PID_VID = "find_pid_vid";
    private static final String MAX_DAY_INDEX_PROP = "max_day_index";
    private static final String CREATE_ZIP_FLAG = "create_zip";
    private static final String START_GUI_FLAG = "start_gui";
    private static final String AUTOUPDATES_FLAG = "auto_update";
    private static final String CHECK_UPDATES_INTERVAL = "check_updates_interval";
    private static final String START_AGENT = "start_agent";
    private static final String HUB_URL = "hub_url";
    private static final String SERVER_URL = "server_url";
    private static final String FAST_START = "fast_start";
    private static final String CHECK_UPDATES = "check_updates";
    private static final String USE_TEST_URL = "use_test_url";
    private static final String HEX_DATA = "hex_data";
    private static final String DATA_MONITOR = "data_monitor";
    private static final String AGENT_DATA_PORT = "agent_data_port";
    private static final String CONFIG_FILE_NAME = "QuateRix.ini";
    
    // default config values
    private static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().contains("linux");
    /**
     * IS_LINUX is computed once when the class loads, by testing the lowercased os.name system
     * property for linux. It chooses between device-file paths and COM names for every port
     * default below, so each port key gets a fallback that matches the platform.
     */
    private static final String DEFAULT_PHYSICAL_PORT_F1 = IS_LINUX ? "/dev/ttyUSB0" : "COM1";
    private static final String DEFAULT_PHYSICAL_PORT_F2 = IS_LINUX ? "/dev/ttyUSB1" : "COM2";
    private static final String DEFAULT_VIRTUAL_PORT_F1 = IS_LINUX  ? "/dev/ttyS90" : "COM9";
    private static final String DEFAULT_VIRTUAL_PORT_F2 = IS_LINUX  ? "/dev/ttyS100" : "COM11";
    private static final String DEFAULT_VIRTUAL_PORT_OUT_F1 = IS_LINUX  ? "/dev/ttyS91" : "COM10";
    private static final String DEFAULT_VIRTUAL_PORT_OUT_F2 = IS_LINUX  ? "/dev/ttyS101" : "COM12";
    private static final String DEFAULT_FR_SERIAL_NUMBER1 = "";
    private static final String DEFAULT_FR_SERIAL_NUMBER2 = "";
    private static final String DEFAULT_HUB_URL = "";
    private static final String DEFAULT_SERVER_URL = "";

    private static final boolean DEFAULT_FIND_PID_VID = false;
    private static final boolean DEFAULT_USE_TEST_URL = false;
    private static final boolean DEFAULT_START_AGENT = false;
    private static final boolean DEFAULT_FAST_START = false;
    private static final String DEFAULT_CASH_VIRTUAL_PORT_PROP_F1 = IS_LINUX  ? "/dev/ttyS103" : "COM13";
    private static final String DEFAULT_CASH_VIRTUAL_PORT_PROP_F2 = IS_LINUX  ? "/dev/ttyS105" : "COM15";
    private static final String DEFAULT_CASH_VIRTUAL_PORT_OUT_PROP_F1 = IS_LINUX  ? "/dev/ttyUSB104" : "COM14";
    private static final String DEFAULT_CASH_VIRTUAL_PORT_OUT_PROP_F2 = IS_LINUX  ? "/dev/ttyUSB106" : "COM16";
    
    private static final String DEFAULT_FISCAL_IP_ADDRESS_F1 = "172.16.3.211";
    private static final String DEFAULT_FISCAL_IP_ADDRESS_F2 = "172.16.3.221";
    private static final String DEFAULT_POS_TCP_PORT_FR1 = "50001";
    private static final String DEFAULT_POS_TCP_PORT_FR2 = "50002";
    private static final String DEFAULT_FISCAL_MODE_F1 = "com";
    private static final String DEFAULT_FISCAL_MODE_F2 = "com";

    private static final String DEFAULT_FR_CONNECTION_TYPE_F1 = "USB";
    private static final String DEFAULT_FR_CONNECTION_TYPE_F2 = "USB";

    private static final String DEFAULT_CASH_CONNECTION_TYPE_F1 = "COM";
    private static final String DEFAULT_CASH_CONNECTION_TYPE_F2 = "COM";

    private static final boolean DEFAULT_START_POS_IP_F1 = false;
    private static final boolean DEFAULT_START_POS_IP_F2 = false;
    private static final int DEFAULT_PHYSICAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_PHYSICAL_BAUDRATE_F2 = 57600;
    private static final int DEFAULT_VIRTUAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_VIRTUAL_BAUDRATE_F2 = 57600;
    private static final int DEFAULT_CASH_VIRTUAL_BAUDRATE_F1 = 57600;
    private static final int DEFAULT_CASH_VIRTUAL_BAUDRATE_F2 = 57600;
    private static final long DEFAULT_CHECK_UPDATES_INTERVAL = 180000L;
    private static final Level DEFAULT_LOG_LEVEL = Level.TRACE;
    private static final int DEFAULT_LOG_FILE_SIZE_MB = 10;
    private static final int DEFAULT_MAX_LOG_INDEX = 4;
    public static final int DEFAULT_MAX_DAY_INDEX = 4;
    public static final boolean DEFAULT_CREATE_ZIP = true;
    private static final boolean DEFAULT_START_GUI = false;
    private static final boolean DEFAULT_AUTOUPDATES_FLAG = false;
    private static final boolean DEFAULT_CHECK_UPDATES = true;
    private static final boolean DEFAULT_HEX_DATA = true;
    private static final boolean DEFAULT_DATA_MONITOR = false;
    private static final int DEFAULT_AGENT_DATA_PORT = 9998;
    /**
     * Prefixed to the hub and server values by getHubUrl and getServerUrl, so the stored value
     * supplies only what follows the scheme.
     */
    private static final String baseHttps = "https://";
    
    /**
     * Single store of all settings: every getter reads it, and every setter writes to it before
     * any persistence is attempted.
     */
    private Properties prop;
    /**
     * Null when built from a text string; storeProp reaches it only when homePathFile is set, and
     * only the file-based constructor sets that.
     */
    private XmlParser xmlParser;
    /**
     * Home path joined to the given file name with the platform separator; null for the string
     * constructor, which makes storeProp return at once.
     */
    private String homePathFile;
    private String homePath;
    /**
     * Becomes true only in the file-based constructor, when no file exists and the XmlParser text
     * is empty or fails to load; storeProp then sends even an empty key to the XML branch.
     */
    private boolean loadXmlFailed = false;
    /**
     * True only after defaults were generated and an attempt was made to write them to the config
     * file.
     */
    private boolean loadXmlDefault = false;
    
  
    /**
     * Loads the config file if it exists, otherwise the XML config,
     * otherwise writes and uses the default config.
     */
    public ProxyConfig(String homePath, String configFileName) {
    	this.homePath = homePath;
    	homePathFile = homePath + File.separator + configFileName;
    	
    	prop = new Properties();
    	xmlParser = new XmlParser(); 

    	// The properties file takes priority; the XML source is consulted only when the file is
    	// absent, not when it exists but fails to read.
    	File file = new File(homePathFile);
    	if(file.exists()) {
    		try {
    			// On IOException the properties stay empty or partly loaded, and each getter then
    			// supplies its own default.
    			this.prop.load(new FileReader(file));
    		} catch (IOException e) {
    			LOG.error("Load config failed", e);
    		}
    	}else {
    		// Set before the attempt so that it stays true both when the parser returns empty text
    		// and when loading that text throws.
    		loadXmlFailed = true;
    		String f = xmlParser.parse();   		
    		// An empty string from parse() is taken to mean that no XML configuration was found.
    		if(!f.equals("")) {
    			try {
    				// The parser's result is read as properties-format text; getBytes and
    				// InputStreamReader both use the platform default charset, so encoding and
    				// decoding match.
    				prop.load(new InputStreamReader(new ByteArrayInputStream(f.getBytes())));
    				loadXmlFailed = false;
    			} catch (IOException e) {
    				LOG.error("Load config failed", e);
    			}
    		} else {
    			// Defaults are written to the same path, so a later construction finds the file
    			// and takes the first branch; loadXmlFailed remains true for this instance.
    			addDefaultProperties();
    			LOG.error("Load config failed, load default config ");

    			loadXmlDefault = true;
    			try {
    				// If this write fails, the defaults live only in memory and a later
    				// construction looks for the file again.
    				prop.store(new FileWriter(file), "QuateRix configuration file");
    			} catch (IOException e) {
    				LOG.error("Save default config failed", e);
    			}
    		}  			
    	}
    } 
    
    /**
     * Builds settings from properties-format text rather than a file. homePath, homePathFile and
     * xmlParser stay null and both load flags stay false, so getHomePath returns null and setters
     * change only the in-memory values.
     */
    public ProxyConfig(String file) {
    	
    	prop = new Properties();
      	
    	if(file!=null) {
    		try {
				// A load failure is logged and leaves the properties empty or partial, so getters
				// fall back to their defaults.
				prop.load(new ByteArrayInputStream(file.getBytes()));
			} catch (IOException e) {		
				LOG.error("Load config failed", e);	
			} 	
    	}else {
    		// Null text takes the default values.
    		addDefaultProperties();
    		try {
				prop.store(new FileWriter(file), "QuateRix configuration file");
			} catch (IOException e) {
				LOG.error("Save default config failed", e);
			}
    	} 
    }
    
    /**
     * Persists a change after the setter has already updated prop. An empty key writes the whole
     * properties file while loadXmlFailed is false. Any other key, including null, is offered to
     * XmlParser.storeValueInXml with its value, and if that returns false the whole properties
     * file is written instead. A null key also writes the whole file once before it reaches the
     * XML branch.
     */
    public void storeProp(String itemName, String value )
    {
    	if(homePathFile==null) {
    		return; // built from a string: no file to store to, the values stay in memory
    	}
    	if(itemName==null && prop != null) 
    	{
    		File file = new File(homePathFile);
    		try {
				prop.store(new FileWriter(file), "QuateRix configuration file");
			} catch (IOException e) {
				LOG.error("Save default config failed", e);
			}
    	}
    	if((itemName != null && itemName.equals("")) && loadXmlFailed==false) {  		
    		if(prop != null) {
    			File file = new File(homePathFile);
    			try {
    				prop.store(new FileWriter(file), "QuateRix configuration file");
    			} catch (IOException e) {
    				LOG.error("Save default config failed", e);
    			}
    		}
    	} else {
    		// The fallback write includes the new value because each setter calls setProperty
    		// before storeProp.
    		if(!xmlParser.storeValueInXml(itemName, value) ) {
    			LOG.error("Error save xml config");
    	    	if(prop != null) {
    	    		File file = new File(homePathFile);
    	    		try {
    					prop.store(new FileWriter(file), "QuateRix configuration file");
    				} catch (IOException e) {
    					LOG.error("Save default config failed", e);
    				}
    	    	}
    		}    		
    	}
    }
 
    
	/**
	 * Fills prop with per-device ports, baud rates, modes, connection types and addresses, plus
	 * the log level and the zip, gui, agent and update flags; setProperty overwrites existing
	 * entries. Serial numbers, hub and server values, TCP ports, start_pos_ip, log file size and
	 * max log index are not written here, so the saved file omits them and their getters return
	 * the hard-coded defaults.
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
        
        prop.setProperty(CASH_VIRTUAL_PORT_PROP_F1, DEFAULT_CASH_VIRTUAL_PORT_PROP_F1);
        prop.setProperty(CASH_VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_CASH_VIRTUAL_PORT_OUT_PROP_F1);
        prop.setProperty(CASH_VIRTUAL_BAUDRATE_PROP_F1, String.valueOf(DEFAULT_CASH_VIRTUAL_BAUDRATE_F1));
       
        prop.setProperty(CASH_VIRTUAL_PORT_PROP_F2, DEFAULT_CASH_VIRTUAL_PORT_PROP_F2);
        prop.setProperty(CASH_VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_CASH_VIRTUAL_PORT_OUT_PROP_F2);
        prop.setProperty(CASH_VIRTUAL_BAUDRATE_PROP_F2, String.valueOf(DEFAULT_CASH_VIRTUAL_BAUDRATE_F2));

        prop.setProperty(FISCAL_MODE_F1, String.valueOf(DEFAULT_FISCAL_MODE_F1));
        prop.setProperty(FISCAL_MODE_F2, String.valueOf(DEFAULT_FISCAL_MODE_F2));

        prop.setProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1);
        prop.setProperty(CASH_CONNECTION_TYPE_F1, DEFAULT_CASH_CONNECTION_TYPE_F1);
        prop.setProperty(FISCAL_IP_ADDRESS_F1, DEFAULT_FISCAL_IP_ADDRESS_F1);

        prop.setProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2);
        prop.setProperty(CASH_CONNECTION_TYPE_F2, DEFAULT_CASH_CONNECTION_TYPE_F2);
        prop.setProperty(FISCAL_IP_ADDRESS_F2, DEFAULT_FISCAL_IP_ADDRESS_F2);

        // Stored by the level's name so that getLogLevel can parse it back.
        prop.setProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
        prop.setProperty(MAX_DAY_INDEX_PROP, String.valueOf(DEFAULT_MAX_DAY_INDEX));
        prop.setProperty(CREATE_ZIP_FLAG, String.valueOf(DEFAULT_CREATE_ZIP));
        prop.setProperty(START_GUI_FLAG, String.valueOf(DEFAULT_START_GUI));
        prop.setProperty(AUTOUPDATES_FLAG, String.valueOf(DEFAULT_AUTOUPDATES_FLAG));
        prop.setProperty(CHECK_UPDATES_INTERVAL, String.valueOf(DEFAULT_CHECK_UPDATES_INTERVAL));
        prop.setProperty(START_AGENT, String.valueOf(DEFAULT_START_AGENT));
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
     * Trimmed because Properties.load keeps trailing whitespace on a value line; with the key
     * absent the result is the com default.
     */
    public String getQuateRixMode() {
        return prop.getProperty(FISCAL_MODE_F1, DEFAULT_FISCAL_MODE_F1).trim();
    }

    public String getQuateRixMode2() {
        return prop.getProperty(FISCAL_MODE_F2, DEFAULT_FISCAL_MODE_F2).trim();
    }

    /**
     * setProperty must run before storeProp so that a fallback full-file write already carries the
     * new mode.
     */
    public void setQuateRixMode(String quateRixMode){
        prop.setProperty(FISCAL_MODE_F1, quateRixMode);
        storeProp(FISCAL_MODE_F1, quateRixMode);
    }

    public void setQuateRixMode2(String quateRixMode){
        prop.setProperty(FISCAL_MODE_F2, quateRixMode);
        storeProp(FISCAL_MODE_F2, quateRixMode);
    }
    
    public String getPhysicalPortPrinter1() {
        return prop.getProperty(PHYSICAL_PORT_PROP_F1, DEFAULT_PHYSICAL_PORT_F1).trim();
    }
    
    /**
     * Unlike the first device, an absent key yields an empty string instead of a default port, so
     * callers can treat the second device as not configured. The default config does write this
     * key.
     */
    public String getPhysicalPortPrinter2() {
    	if(prop.getProperty(PHYSICAL_PORT_PROP_F2)!=null)
    		return prop.getProperty(PHYSICAL_PORT_PROP_F2).trim();
    	
    	return "";
    }

    public String getVirtualPortPrinter1() {
        return prop.getProperty(VIRTUAL_PORT_PROP_F1, DEFAULT_VIRTUAL_PORT_F1).trim();
    }

    /**
     * Same rule as the second physical port: an absent key yields an empty string, not the default
     * virtual port.
     */
    public String getVirtualPortPrinter2() {
    	if(prop.getProperty(VIRTUAL_PORT_PROP_F2)!=null)
    		return prop.getProperty(VIRTUAL_PORT_PROP_F2).trim();
    	
    	return "";
    }

    public void setPhysicalPortPrinter1(String physicalPortProp) {    	
        prop.setProperty(PHYSICAL_PORT_PROP_F1, physicalPortProp);
        storeProp(PHYSICAL_PORT_PROP_F1, physicalPortProp);        
    }
    
    public void setPhysicalPortPrinter2(String physicalPortProp) {    	
        prop.setProperty(PHYSICAL_PORT_PROP_F2, physicalPortProp);
        storeProp(PHYSICAL_PORT_PROP_F2, physicalPortProp);        
    }

    /**
     * Speed is kept as text; getPhysicalSpeedPrinter1 parses it later and returns 57600 if the
     * text is not a plain integer, for example "fast".
     */
    public void setPhysicalPortPrinter1Speed(String physicalSpeedProp) {    	
        prop.setProperty(PHYSICAL_BAUDRATE_PROP_F1, physicalSpeedProp);
        storeProp(PHYSICAL_BAUDRATE_PROP_F1, physicalSpeedProp);
    }

    public void setPhysicalPortPrinter2Speed(String physicalSpeedProp) {    	
        prop.setProperty(PHYSICAL_BAUDRATE_PROP_F2, physicalSpeedProp);
        storeProp(PHYSICAL_BAUDRATE_PROP_F2, physicalSpeedProp);
    }
    
    public void setVirtualPortPrinter1Speed(String virtualSpeedProp) {    	
        prop.setProperty(VIRTUAL_BAUDRATE_PROP_F1, virtualSpeedProp);
        storeProp(VIRTUAL_BAUDRATE_PROP_F1, virtualSpeedProp);
    }

    public void setVirtualPortPrinter2Speed(String virtualSpeedProp) {    	
        prop.setProperty(VIRTUAL_BAUDRATE_PROP_F2, virtualSpeedProp);
        storeProp(VIRTUAL_BAUDRATE_PROP_F2, virtualSpeedProp);
    }

    public void setCashVirtualPortPrinter1Speed(String cashVirtualSpeedProp) {    	
        prop.setProperty(CASH_VIRTUAL_BAUDRATE_PROP_F1, cashVirtualSpeedProp);
        storeProp(CASH_VIRTUAL_BAUDRATE_PROP_F1, cashVirtualSpeedProp);
    }

    public void setCashVirtualPortPrinter2Speed(String cashVirtualSpeedProp) {    	
        prop.setProperty(CASH_VIRTUAL_BAUDRATE_PROP_F2, cashVirtualSpeedProp);
        storeProp(CASH_VIRTUAL_BAUDRATE_PROP_F2, cashVirtualSpeedProp);
    }

    public String getCashVirtualPortPrinter1() {
        return prop.getProperty(CASH_VIRTUAL_PORT_PROP_F1, DEFAULT_CASH_VIRTUAL_PORT_PROP_F1).trim();
    }

    public String getCashVirtualPortPrinter2() {
        return prop.getProperty(CASH_VIRTUAL_PORT_PROP_F2, DEFAULT_CASH_VIRTUAL_PORT_PROP_F2).trim();
    }


    public String getVirtualPortPrinter1Out() {
        return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_VIRTUAL_PORT_OUT_F1).trim();
    }

    public String getVirtualPortPrinter2Out() {
        return prop.getProperty(VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_VIRTUAL_PORT_OUT_F2).trim();
    }

    public String getCashVirtualPortPrinter1Out() {
        return prop.getProperty(CASH_VIRTUAL_PORT_OUT_PROP_F1, DEFAULT_CASH_VIRTUAL_PORT_OUT_PROP_F1).trim();
    }

    public String getCashVirtualPortPrinter2Out() {
        return prop.getProperty(CASH_VIRTUAL_PORT_OUT_PROP_F2, DEFAULT_CASH_VIRTUAL_PORT_OUT_PROP_F2).trim();
    }

    public String getFiscalIpAddressPrinter1() {
        return prop.getProperty(FISCAL_IP_ADDRESS_F1, DEFAULT_FISCAL_IP_ADDRESS_F1).trim();
    }

    public String getFiscalIpAddressPrinter2() {
        return prop.getProperty(FISCAL_IP_ADDRESS_F2, DEFAULT_FISCAL_IP_ADDRESS_F2).trim();
    }

    /**
     * Joins baseHttps, the trimmed stored value and a trailing slash. A stored value h gives the
     * scheme, then h, then "/"; with the key absent, only the scheme and the slash remain.
     */
    public String getHubUrl() {
        return baseHttps+prop.getProperty(HUB_URL, DEFAULT_HUB_URL).trim()+"/";
    }

    /**
     * Same construction as getHubUrl, using the server_url key.
     */
    public String getServerUrl() {
        return baseHttps+prop.getProperty(SERVER_URL, DEFAULT_SERVER_URL).trim()+"/";
    }    

    public String getPrinterSerialNumber1() {
        return prop.getProperty(FR_SERIAL_NUMBER1, DEFAULT_FR_SERIAL_NUMBER1).trim();
    }
    
    public String getPrinterSerialNumber2() {
        return prop.getProperty(FR_SERIAL_NUMBER2, DEFAULT_FR_SERIAL_NUMBER2).trim();
    }

    /**
     * An absent key parses the default's own text and so returns the default. A value that is not
     * an integer, including one with trailing spaces such as "9600 ", throws NumberFormatException
     * and also yields the default, because this helper does not trim.
     */
    private int getIntProperty(String key, int defaultValue) {
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as getIntProperty, but parsed as a long; it is used for the update-check
     * interval.
     */
    private long getLongProperty(String key, long defaultValue) {
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    /**
     * The connection-type text is compared case-insensitively by the is...connection methods
     * below.
     */
    private String getConnectionTypeOfPrinter1() {
        return prop.getProperty(FR_CONNECTION_TYPE_F1, DEFAULT_FR_CONNECTION_TYPE_F1).trim();
    }

    private String getConnectionTypeOfPrinter2() {
        return prop.getProperty(FR_CONNECTION_TYPE_F2, DEFAULT_FR_CONNECTION_TYPE_F2).trim();
    }

    private String getConnectionTypeOfCashPrinter1() {
        return prop.getProperty(CASH_CONNECTION_TYPE_F1, DEFAULT_CASH_CONNECTION_TYPE_F1).trim();
    }

    private String getConnectionTypeOfCashPrinter2() {
        return prop.getProperty(CASH_CONNECTION_TYPE_F2, DEFAULT_CASH_CONNECTION_TYPE_F2).trim();
    }

    public String getPosTcpPortFr1() {
        return prop.getProperty(POS_TCP_PORT_FR1, DEFAULT_POS_TCP_PORT_FR1).trim();
    }

    public String getPosTcpPortFr2() {
        return prop.getProperty(POS_TCP_PORT_FR2, DEFAULT_POS_TCP_PORT_FR2).trim();
    }

    /**
     * True for "USB" in any letter case. An absent key falls back to the USB default and returns
     * true, while any other text, such as "COM", returns false.
     */
    public boolean isUSBconnectionOfPrinter1() {
        if(getConnectionTypeOfPrinter1().equalsIgnoreCase("USB")){
            return true;
        }
        return false;
    }

    public boolean isUSBconnectionOfPrinter2() {
        if(getConnectionTypeOfPrinter2().equalsIgnoreCase("USB")){
            return true;
        }
        return false;
    }

    /**
     * Only "IP" in any letter case gives true; an absent key falls back to the COM default and
     * returns false.
     */
    public boolean isIPconnectionOfCashPrinter1() {
        if(getConnectionTypeOfCashPrinter1().equalsIgnoreCase("IP")){
            return true;
        }
        return false;
    }

    public boolean isIPconnectionOfCashPrinter2() {
        if(getConnectionTypeOfCashPrinter2().equalsIgnoreCase("IP")){
            return true;
        }
        return false;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" ignoring case, and false for anything else
     * such as "yes" or "1", without throwing. The default therefore applies only when the key is
     * missing, and a value that is present but not recognized reads as false, even where the
     * default is true.
     */
    private boolean getBoolProperty(String key, boolean defaultValue) {
        String value = prop.getProperty(key, String.valueOf(defaultValue));
        try {
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
    public int getPhysicalSpeedPrinter1(){
    	return getIntProperty(PHYSICAL_BAUDRATE_PROP_F1, DEFAULT_PHYSICAL_BAUDRATE_F1);
    }
    
    public int getPhysicalSpeedPrinter2(){
    	return getIntProperty(PHYSICAL_BAUDRATE_PROP_F2, DEFAULT_PHYSICAL_BAUDRATE_F2);
    }
    
    public int getVirtualSpeedPrinter1(){
    	return getIntProperty(VIRTUAL_BAUDRATE_PROP_F1, DEFAULT_VIRTUAL_BAUDRATE_F1);
    }
    
    public int getVirtualSpeedPrinter2(){
    	return getIntProperty(VIRTUAL_BAUDRATE_PROP_F2, DEFAULT_VIRTUAL_BAUDRATE_F2);
    }
    
    public int getCashVirtualSpeedPrinter1(){
    	return getIntProperty(CASH_VIRTUAL_BAUDRATE_PROP_F1, DEFAULT_CASH_VIRTUAL_BAUDRATE_F1);
    }
    
    public int getCashVirtualSpeedPrinter2(){
    	return getIntProperty(CASH_VIRTUAL_BAUDRATE_PROP_F2, DEFAULT_CASH_VIRTUAL_BAUDRATE_F2);
    }
    
    public boolean getStartPosIp1(){
        return getBoolProperty(START_POS_IP_F1, DEFAULT_START_POS_IP_F1);        
    }
    
    public boolean getStartPosIp2(){
        return getBoolProperty(START_POS_IP_F2, DEFAULT_START_POS_IP_F2);        
    }    
    
    public boolean getDataMonitor(){
        return getBoolProperty(DATA_MONITOR, DEFAULT_DATA_MONITOR);        
    }
    
    /**
     * An absent key parses the TRACE default's name. A stored name that Level.toLevel does not
     * recognize, for example "verbose", falls back to ERROR rather than TRACE.
     */
    public Level getLogLevel() {
        String s = prop.getProperty(LOG_LEVEL_PROP, DEFAULT_LOG_LEVEL.toString());
        return Level.toLevel(s, Level.ERROR);
    }
    
    public int getAgentDataPort(){
        return getIntProperty(AGENT_DATA_PORT, DEFAULT_AGENT_DATA_PORT);
    }

    public int getMaxLogIndex() {
        return getIntProperty(MAX_LOG_INDEX_PROP, DEFAULT_MAX_LOG_INDEX);
    }

    public int getMaxDayIndex() {
        return getIntProperty(MAX_DAY_INDEX_PROP, DEFAULT_MAX_DAY_INDEX);
    }

    public int getLogFileSize() {
        return getIntProperty(LOG_FILE_SIZE_MB_PROP, DEFAULT_LOG_FILE_SIZE_MB);
    }
    
    /**
     * The default is true, so create_zip stays on when the key is absent and turns off for any
     * stored text other than true.
     */
    public boolean getCreateZip(){
        return getBoolProperty(CREATE_ZIP_FLAG, DEFAULT_CREATE_ZIP);        
    }
    
    public boolean getStartGui(){
        return getBoolProperty(START_GUI_FLAG, DEFAULT_START_GUI);        
    }

    public boolean getAutoUpdate(){
        return getBoolProperty(AUTOUPDATES_FLAG, DEFAULT_AUTOUPDATES_FLAG);
    }

    public boolean isUseTestUrl() {
        return getBoolProperty(USE_TEST_URL, DEFAULT_USE_TEST_URL);
    }

    public boolean isStartAgent() {
        return getBoolProperty(START_AGENT, DEFAULT_START_AGENT);
    }
    
    public long getCheckUpdInterval(){
        return getLongProperty(CHECK_UPDATES_INTERVAL, DEFAULT_CHECK_UPDATES_INTERVAL);
    }

    public boolean isFastStart(){
        return getBoolProperty(FAST_START, DEFAULT_FAST_START);
    }

    public boolean getFindPidVid(){
        return getBoolProperty(FIND_PID_VID, DEFAULT_FIND_PID_VID);
    }
    
    /**
     * The default is true and is written by addDefaultProperties, so update checks stay on unless
     * the stored text is something other than true.
     */
    public boolean isCheckUpdates(){
        return getBoolProperty(CHECK_UPDATES, DEFAULT_CHECK_UPDATES);
    }

    public boolean getHexData() {
        return getBoolProperty(HEX_DATA, DEFAULT_HEX_DATA);
    }
    
    @Override
	public String toString() {
		// Properties.toString lists entries inside braces, separated by comma-space. Replacing
		// each comma-space with a newline and indent puts one key=value per line, and a value that
		// itself contains a comma-space is split there as well.
		return "ProxyConfig: \n " + prop.toString().replace(", ", "\n  ");
	}

}
