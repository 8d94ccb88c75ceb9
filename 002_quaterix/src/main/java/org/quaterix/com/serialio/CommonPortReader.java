package org.quaterix.com.serialio;

/**
 * Общий интерфейс для сериал-считывателей (из очереди или потока)
 */
public interface CommonPortReader {
    /**
     * Implementations serve either getBuffer (queued chunks) or readToBuffer (stream reads) and
     * throw on the other.
     */
    boolean isHaveData() throws Exception;
    byte[] getBuffer() throws Exception;
    int readToBuffer(byte[] buffer) throws Exception;
}
