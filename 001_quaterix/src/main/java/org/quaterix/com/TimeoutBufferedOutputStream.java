/*
 * Buffered stream whose flush is timed by a ComOutputStreamChecker: the start is marked before the
 * real flush and cleared in finally, so a flush that returns or throws never stays marked as
 * stalled.
 */
package org.quaterix.com;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TimeoutBufferedOutputStream extends BufferedOutputStream {

    private ComOutputStreamChecker outputStreamChecker;

    public TimeoutBufferedOutputStream(OutputStream out, ComOutputStreamChecker outputStreamChecker) {
        super(out);
        this.outputStreamChecker = outputStreamChecker;
    }

    @Override
    public synchronized void flush() throws IOException {
        outputStreamChecker.startFlush();
        try {
            super.flush();
        } finally {
            outputStreamChecker.endFlush();
        }
    }

}
