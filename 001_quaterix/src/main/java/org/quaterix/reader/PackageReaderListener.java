/*
 * Callback that PackageReader calls with each completed packet; the reader logs any exception
 * thrown here.
 */
package org.quaterix.reader;

public interface PackageReaderListener {
    public void command(ComPacket packet);
}
