package org.quaterix.utils;

import java.io.UnsupportedEncodingException;

import javax.xml.bind.DatatypeConverter;

import org.quaterix.config.ProxyConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComUtils {
	private static final Logger LOG = LoggerFactory.getLogger(ComUtils.class);
	private static final String STX = "\u0002";
	private static final String ETX = "\u0003";
	private static final String PASSWORD = "PIRI";
	private static final String encoding = "UTF-8";
	
	public static String bytesToHex(byte[] bytes) {
		return bytesToHex(bytes, bytes.length);
	}

	public static String bytesToHex(byte[] bytes, int read) {
		String result = null;
		String hex;
		if (bytes != null) {
			result = "";
			for (int j = 0; j < read; j++) {
				int v = bytes[j] & 0xFF;
				hex = Integer.toHexString(v);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				result = result + "," + hex;
			}
			if (result.length() > 0) {
				result = result.substring(1, result.length());
			}
		}
		return result;
	}
	


	public static String bytesToHexForOfd(byte[] bytes) {
		return javax.xml.bind.DatatypeConverter.printHexBinary(bytes);
	}

	public static String createCrc(byte[] dataArray) {
		return String.format("%02X", calcCrc(dataArray));
	}

	public static int calcCrc( byte[] dataArray ) {
		int newCrc = 0;

		for( int i=1; i < dataArray.length; i++ ) {
			newCrc = (newCrc ^ dataArray[i])&0xFF;
		}
		return newCrc ;
	}

	public static byte byteCrc( byte[] dataArray ) {
		byte newCrc = 0;

		for( int i=0; i < dataArray.length; i++ ) {
			newCrc = (byte) ((newCrc ^ dataArray[i])&0xFF);
		}
		return newCrc ;
	}


	private static int calculateCrc(String string) throws UnsupportedEncodingException {
		int crc = 0;
		byte[] arr = string.getBytes(encoding);

		for (int i = 1; i < arr.length; i++) {
			crc = (crc ^ arr[i]) & 0xFF;
		}
		return crc;
	}

	public static Byte[] convertToObjects(byte[] bytesPrim) {

		Byte[] bytes = new Byte[bytesPrim.length];

		int i = 0;
		for (byte b : bytesPrim) {
			bytes[i++] = b;
		}
		return bytes;
	}

	public static byte[] convertToPrimitives(Byte[] oBytes) {

		byte[] bytes = new byte[oBytes.length];

		for (int i = 0; i < oBytes.length; i++) {
			bytes[i] = oBytes[i];
		}
		return bytes;
	}

	public static byte[] makePiritCommand(int id, String command, String errorCode, String dataStrParam) {
		byte STX = 0x02;
		byte ETX = 0x03;
		int FS = 0x1C;
		byte[] data = { 0x05 };
		int CRC = 0;
		char chId = (char)(id&0xFF); 
		String dataStr = ""+( char )STX + chId + command +errorCode + dataStrParam + ( char )FS + ( char )ETX ;
		try {
			data = dataStr.getBytes( "cp866" );
			data[1] = (byte) id;
		}catch( Exception e ) {
			System.out.println( "Encoding error" );
		}
		for( int i=1; i < data.length; i++ ) CRC = (CRC ^ data[i])&0xFF;
		dataStr += String.format("%02X",CRC);
		try {
			data = dataStr.getBytes( "cp866" );
			data[1] = (byte) id;
		}catch( Exception e ) {
			System.out.println( "Encoding error" );
		}
		return data; 
	}
	
	
	public static byte[] makePiritRequestCommand(int id ,String cmd, String data) throws UnsupportedEncodingException {
		StringBuilder packet = new StringBuilder();
		char chId = (char)(id&0xFF); 
		packet.append(STX);
		packet.append(PASSWORD);
		packet.append(chId);
		packet.append(cmd);
		packet.append(data);
		packet.append(ETX);
		packet.append(String.format("%02X" ,calculateCrc(packet.toString())));
		return packet.toString().getBytes(encoding);
	}
	
	public static byte[] makePiritAnswerCommand(int id, String command, String errorCode, String dataStrParam) {
		return makePiritCommand(id, command, errorCode, dataStrParam);
	}

	// для ОФД
	public static byte[] makePiritCommandForOFD(int id,String command, String errorCode, String ... dataStrParam) {
		byte STX = 0x02;
		byte ETX = 0x03;
		int FS = 0x1C;
		byte[] data = { 0x05 };
		int CRC = 0;
		char chId = (char)(id&0xFF); 

		String fullDataParams = "";
		for (String s : dataStrParam)
		{
			fullDataParams += s+( char )FS ;
		}
		String dataStr = ""+( char )STX + chId + command +errorCode + fullDataParams + ( char )ETX;
		try {
			data = dataStr.getBytes( "cp866" );
			data[1] = (byte) id;
		}catch( Exception e ) {
			System.out.println( "Encoding error" );
		}

		for( int i=1; i < data.length; i++ ) CRC = (CRC ^ data[i])&0xFF;
		dataStr += String.format("%02X",CRC);
		try {
			data = dataStr.getBytes( "cp866" );
			data[1] = (byte) id;
		}catch( Exception e ) {
			System.out.println( "Encoding error" );
		}
		return data; 
	}

	public static boolean checkConfigForTwoPrinters( ProxyConfig proxyConfig ) {
		if (proxyConfig.getPhysicalPortPrinter2() == null || proxyConfig.getPhysicalPortPrinter2().equals("")) return false;
		if (proxyConfig.getVirtualPortPrinter2() == null	 || proxyConfig.getVirtualPortPrinter2().equals("")) return false;
		return true;
	}
	
}
