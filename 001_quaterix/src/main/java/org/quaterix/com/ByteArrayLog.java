/*
 * Wraps a byte array and a count of valid bytes so log messages can render them on demand:
 * toString gives the bytes as ASCII text followed by ComUtils.bytesToHex of the same bytes, and
 * getSimpleString gives only the latter.
 */
package org.quaterix.com;

import java.io.UnsupportedEncodingException;

import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteArrayLog {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private byte[] byteArray;

    private int read;

    public ByteArrayLog(byte[] byteArray) {
        // Treats the whole array as valid; a null array throws NullPointerException here, so the
        // null checks below only matter for the two-argument constructor.
        this(byteArray, byteArray.length);
    }

    public ByteArrayLog(byte[] byteArray, int read) {
        this.byteArray = byteArray;
        this.read = read;
    }

    @Override
    public String toString() {

        try {
            // Only the first read bytes are rendered, so read must not exceed the array length.
            return byteArray == null ? "null" : "|" + new String(byteArray, 0, read, "ASCII") + " | " + ComUtils.bytesToHex(byteArray, read);

        } catch (UnsupportedEncodingException e) {

            return "Error logging of command " + e + " " + ComUtils.bytesToHex(byteArray, read);
        }
    }

    public String getSimpleString() {

        return byteArray == null ? "null" : ComUtils.bytesToHex(byteArray, read);
    }

}
