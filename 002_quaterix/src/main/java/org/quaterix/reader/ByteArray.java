/*
 * Wraps a byte array without copying it, so changes made through either reference are shared.
 */
package org.quaterix.reader;

public class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
