/*
 * Maps a COM port name to Windows registry entries through WinRegistry, reading HKEY_LOCAL_MACHINE
 * only. getWinRegistryFiscalPrinterNumber first lists the subkeys of one USB device key and finds
 * the one whose Device Parameters PortName equals the port. It then scans the usbser driver's Enum
 * values "0", "1", … for the entry that ends with that subkey and returns that index as a string.
 * Every miss or read error yields null. cleanRegistry deletes the SERIALCOMM values that point at
 * a given port, on Windows versions from 10 up.
 */
package org.quaterix.utils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinRegistryData {
	private static final Logger LOG = LoggerFactory.getLogger(WinRegistryData.class);
    private final static String registryKeyUsbList = "SYSTEM\\ControlSet001\\Enum\\USB\\VID_0483&PID_5740\\";
	private static final String driverKeyPath = "SYSTEM\\CurrentControlSet\\services\\usbser\\Enum";
	private static final String portNameField = "PortName"; 
	private static final String portNameRegistryPath = "HARDWARE\\DEVICEMAP\\SERIALCOMM\\";
	/**
	 * Prefix of the SERIALCOMM value names; cleanRegistry appends a two-digit index to it.
	 */
	private static final String data = "\\Device\\USBSER0";
	private static final String deviceParametersField = "Device Parameters"; 
	private static final String registryDelimeter = 	"\\";
    
    /**
     * Returns null when no device subkey has this PortName, or when the driver's Enum list holds
     * no entry for it.
     */
    public static String getWinRegistryFiscalPrinterNumber(String portName) {
		String id = getIdForComPortName(portName);
		
		if ( id != null) {
			return getRegistryNumberPrinterById(id);
		}
		
		return null;
	}
    

	/**
	 * A null or empty name throws before the try block, so the exception reaches the caller;
	 * registry errors are logged and give null.
	 */
	private synchronized static String getIdForComPortName(String comPortName) { 
		
		if ( (comPortName == null) || (comPortName.isEmpty()) ) {
			throw new IllegalArgumentException("'IdKey' null or empty");
		}
					
			try {			
				int hkey = WinRegistry.HKEY_LOCAL_MACHINE;

				List<String> idList = getListUsbPidVid(registryKeyUsbList);
				String portName = null;
				
				// Returns the first subkey whose PortName matches exactly; subkeys without a
				// PortName are skipped.
				for(String id : idList) {
					portName = getPortNameForId(id);
					if(portName != null) {
						if (portName.equals(comPortName)) {
							return id;
						}
					}
				}
			}  catch(Exception ex) {
				LOG.error( ex.getMessage() );
			}
			
		return null;
	}

	private synchronized static String getPortNameForId(String IdKey) { 
		
		if ((IdKey == null) || (IdKey.isEmpty())) {
			throw new IllegalArgumentException("'IdKey' null or empty");
		}
				
			try {
				int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
				// Example: id "X" gives registryKeyUsbList + "X\\Device Parameters", and the
				// PortName value is read from it.
				String devParamsPath = registryKeyUsbList + IdKey +registryDelimeter+deviceParametersField;
				return 	WinRegistry.readString(hkey, devParamsPath, portNameField);
			} catch(Exception ex) {
				LOG.error( ex.getMessage() );
			}
		
			return null;
	}
	
	//Vid_0483&PID_5740\ 
	private synchronized static List<String> getListUsbPidVid(String registryKey) { 
		
		if ((registryKey == null) || (registryKey.isEmpty())) {
			throw new IllegalArgumentException("'registryKey' null or empty");
		}
		
		
			try {
				int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
				return WinRegistry.readStringSubKeys(hkey, registryKey);
			} catch(Exception ex) {
				LOG.error( ex.getMessage() );
			}
		
			return null;
	}
   
    
    /**
     * Returns at once when os.version does not parse as a number or is below 10; "6.1" stops here,
     * while "10.0" goes on.
     */
    public static void cleanRegistry(String portName) {
    	
    	try {
			String winVersion = System.getProperty("os.version");
			try {
				Float version = Float.valueOf(winVersion);
				if (version<10) return;
			} catch (Exception e) {
				LOG.error("Error get Win version {}",winVersion);
				return;
			}
			
			LOG.info("Clean Registry for {} win version {}",portName,winVersion);
			
			int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
			Map <String,String> portRegistryMap = new HashMap<String,String>();
			
			// Probes names with suffixes 00 to 98: i=5 gives suffix "05", i=12 gives "12"; missing
			// values are skipped.
			for (int i = 0; i<99; i++){
				String key;
				if (i<10){
					key = data+"0"+i;
				} else {
					key = data+i;
				}
				
				String value = WinRegistry.readString(hkey, portNameRegistryPath,key);
				if (value != null) {
					portRegistryMap.put(key, value);
				}
			}	
			
			// Every value that equals the port is deleted, so duplicate mappings are all removed.
			for (Map.Entry<String,String> entry : portRegistryMap.entrySet()) {
				if (entry.getValue().equals(portName)){
					WinRegistry.deleteValue(hkey,portNameRegistryPath,entry.getKey());
				}
			}
			
		} catch(IllegalAccessException e) {
			e.printStackTrace();			
		} catch(InvocationTargetException e) {
			e.printStackTrace();
		}  
		
    }
    
/**
 * Reads one string value under the key and returns null after logging any read error.
 */
private synchronized static String getFriendlyName(String registryKey, String value) { 
		
		if ((registryKey == null) || (registryKey.isEmpty())) {
			throw new IllegalArgumentException("'registryKey' null or empty");
		}
			try {
				int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
				return WinRegistry.readString(hkey, registryKey, value);
				
			} catch(Exception ex) {
				LOG.error( ex.getMessage() );
			}
		
			return null;
	}
    
    
	/**
	 * Scans values "0", "1", … in order and stops at the first one that is missing, so a gap ends
	 * the search.
	 */
	private synchronized static String getRegistryNumberPrinterById(String id) {	
		if ((id == null) || (id.isEmpty())) {
			throw new IllegalArgumentException("'registryKey' null or empty");
		}

		try {
			int hkey = WinRegistry.HKEY_LOCAL_MACHINE;
			
			String tempId = null;
			int i = 0;
			while ( true )
			{
				tempId = WinRegistry.readString(hkey, driverKeyPath, String.valueOf( i )); 
					  
				if (tempId == null) {  
					return null;
					} else {
						// Keeps the text after the last backslash; a value of "A\\B\\id7" becomes
						// "id7" and is compared with the device subkey name.
						tempId = tempId.substring( tempId.lastIndexOf(registryDelimeter) + 1 );  
						if( tempId.equals( id ) ) {
							return String.valueOf( i );
						}

					}
				i++; 
			}
		}  catch ( Exception ex ) {

			LOG.error( ex.getMessage() );
		}

		return null;
	}
 
  
}
