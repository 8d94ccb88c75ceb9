/*
 * Acts as a flush watchdog run periodically by ComConnector's pool. startFlush records the current
 * time, endFlush clears it to 0, and 0 means no flush is in progress. When a recorded flush is
 * older than timeout, run asks the connector to reconnect.
 */
package org.quaterix.com;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComOutputStreamChecker implements Runnable {

    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());
    private ComConnector connector;
    private AtomicLong startFlushTime = new AtomicLong();
    private long timeout;

    public ComOutputStreamChecker(long timeout, ComConnector connector) {
        this.timeout = timeout;
        this.connector = connector;
    }

    @Override
    public void run() {
        try {
            long startFlush = startFlushTime.get();
            if (startFlush != 0) {
                long now = System.currentTimeMillis();
                // With timeout 15000 and a flush started at t=1000, the first check after t=16000
                // triggers the reconnect.
                if (now > startFlush + timeout) {
                    endFlush(); // the stuck flush is dealt with: the next check waits for the next flush
                    connector.reconnect();
                }
            }
        } catch (Exception e) {
            // Exceptions are logged rather than thrown, because a scheduleWithFixedDelay task that
            // throws is not run again.
            LOG.error("", e);
        }
    }

    public void startFlush() {
        startFlushTime.set(System.currentTimeMillis());
    }

    public void endFlush() {
        startFlushTime.set(0);
    };
}
