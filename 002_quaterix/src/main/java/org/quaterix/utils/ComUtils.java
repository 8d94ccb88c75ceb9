/*
 * Static helpers for byte-level serial traffic: hex formatting of byte arrays, XOR checksums,
 * conversion between byte[] and Byte[], building a framed command packet, and a check for whether
 * a second printer is configured. makePiritCommand builds its frame and checksums it by the same
 * rule as calcCrc.
 */
package org.quaterix.utils;

import javax.xml.bind.DatatypeConverter;

import org.quaterix.config.ProxyConfig;

public class ComUtils {
    
    public final static String PASSWORD = "PIRI";

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }

    /**
     * Formats the first read bytes as comma-separated two-digit uppercase hex, so {0x02, 0xAF}
     * with read 2 gives "02,AF"; read 0 gives an empty string and a read past the array end
     * throws.
     */
    public static String bytesToHex(byte[] bytes, int read) {
        if (bytes == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int j = 0; j < read; j++) {
            if (j != 0) {
                result.append(",");
            }
            result.append(String.format("%02X", bytes[j] & 0xff));
        }
        return result.toString();
    }

    public static String bytesToHexForOfd(byte[] bytes) {
        return DatatypeConverter.printHexBinary(bytes);
    }

    public static String createCrc(byte[] dataArray) {
        return String.format("%02X", ComUtils.calcCrc(dataArray));
    }

    // XOR of all bytes except the first (start byte)
    public static int calcCrc(byte[] dataArray) {
        int newCrc = 0;
        for (int i = 1; i < dataArray.length; i++) {
            newCrc = (newCrc ^ dataArray[i]) & 0xff;
        }
        return newCrc;
    }

    /**
     * Unlike calcCrc, this XOR includes the first byte and returns a signed byte.
     */
    public static byte byteCrc(byte[] dataArray) {
        byte newCrc = 0;
        for (byte b : dataArray) {
            newCrc = (byte) ((newCrc ^ b) & 0xff);
        }
        return newCrc;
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

        byte[] data = new byte[]{0x05};
        int CRC = 0; // контрольная сумма (XOR байтов данных)
        int i = 0;

        char chId = (char) (id & 0xFF);

        // The frame is STX, the id as one char, command, errorCode, data, FS and ETX; the checksum
        // is the XOR of every encoded byte after STX, appended as two uppercase hex characters, so
        // an XOR of 0x3A ends the packet with "3A".
        String dataStr = "" + (char) STX + chId + command + errorCode + dataStrParam + (char) FS + (char) ETX;

        try {
            data = dataStr.getBytes("cp866");
            // An id char above 0x7F may not encode to the same byte under cp866, so the raw low
            // byte of id is written back in place.
            data[1] = (byte) id;
        } catch (Exception e) {
            System.out.println("Encoding error");
        }
        // If encoding failed, data is still {0x05}, this loop does not run and the checksum is
        // "00".
        for (i = 1; i < data.length; i++) {
            CRC = (CRC ^ data[i]) & 0xFF;
        }
        dataStr = dataStr + String.format("%02X", CRC);

        try {
            data = dataStr.getBytes("cp866");
            data[1] = (byte) id;
        } catch (Exception e) {
            System.out.println("Encoding error");
        }
        return data;
    }

    /**
     * True only when both the physical and the virtual port of the second printer are non-null and
     * non-empty.
     */
    public static boolean checkConfigForTwoPrinters(ProxyConfig proxyConfig) {
        if (proxyConfig.getPhysicalPortPrinter2() == null || proxyConfig.getPhysicalPortPrinter2().equals("")) {
            return false;
        }
        if (proxyConfig.getVirtualPortPrinter2() == null || proxyConfig.getVirtualPortPrinter2().equals("")) {
            return false;
        }
        return true;
    }

}
