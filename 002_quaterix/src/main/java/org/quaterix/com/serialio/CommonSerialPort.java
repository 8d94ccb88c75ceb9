/*
 * Common contract over the jssc and RXTX port wrappers. Each wrapper throws for calls its library
 * path does not use: jssc offers no streams and RXTX offers no readBytes, so each reader pairs
 * with one wrapper.
 */
package org.quaterix.com.serialio;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Общий интерфейс сериал-обёртки
 */
public interface CommonSerialPort {
    boolean isOpened();

    void closePort() throws Exception;

    void openPort() throws Exception;

    void setParams(int baudRate, int dataBits, int stopBits, int parity) throws Exception;

    void setFlowControlMode(int mask) throws Exception;

    void removeEventListener() throws Exception;

    void writeBytes(byte[] data) throws Exception;

    void purgePort(int flag) throws Exception;

    byte[] readBytes() throws Exception;

    InputStream getInputStream() throws Exception;

    OutputStream getOutputStream() throws Exception;
}
