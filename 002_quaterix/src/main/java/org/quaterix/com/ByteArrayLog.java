/*
 * Wraps a byte array for logging so that only its first read bytes are rendered, either as hex
 * alone or as ASCII text followed by a separator and the same bytes in hex. All formatting happens
 * in toString, with fallbacks that still give hex output if the text conversion throws.
 */
package org.quaterix.com;

import org.quaterix.utils.ComUtils;

/**
 * Объект для логирования, пишет только нужное количество значений из массива, остальное не трогает
 *
 */
public class ByteArrayLog {

	private byte[] byteArray;
	/**
	 * Count of leading bytes to render; it is not checked against the array length here.
	 */
	private int read;
	private final boolean onlyHex;

	private ByteArrayLog(byte[] byteArray, int read, boolean onlyHex) {
		this.byteArray = byteArray;
		this.read = read;
		this.onlyHex = onlyHex;
	}

	public ByteArrayLog(byte[] byteArray) {
		this(byteArray, byteArray.length, false);
	}

	public static ByteArrayLog onlyHex(byte[] byteArray, int read) {
		return new ByteArrayLog(byteArray, read, true);
	}

	public static ByteArrayLog onlyHex(byte[] byteArray) {
		return new ByteArrayLog(byteArray, byteArray.length, true);
	}

	@Override
	public String toString() {
		if (byteArray == null) {
			return "null";
		} else if (byteArray.length == 0) {
	        return "";
	    } else if (byteArray.length == 1) {
	        // A one-byte array is always shown as a single hex literal, ignoring read and onlyHex,
	        // so {0x1B} gives "0x1B".
	        return String.format("0x%02X", byteArray[0]);
		} else {
			try {
				if (onlyHex) {
					return ComUtils.bytesToHex(byteArray, read);
				} else {
					return new String(byteArray, 0, read, "ASCII") + " | " + ComUtils.bytesToHex(byteArray, read);
				}
			} catch (Exception e) {
				// If hex of read bytes also throws, the second fallback renders the whole array
				// instead.
				try {
					return "Error logging of command "+e + " " + ComUtils.bytesToHex(byteArray, read);
				} catch (Exception ignored) {
					return "Error logging of command "+ignored + " " + ComUtils.bytesToHex(byteArray, byteArray.length);
				}
			}
		}
	}
}
