/*
 * Lazily created process-wide singleton exposing one unbounded queue of `ByteArray`, so every
 * caller that obtains it shares the same image data buffer.
 */
package org.quaterix.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ImagePackageReader {

    private static class SingletonHolder {
        private static final ImagePackageReader instance = new ImagePackageReader();
    }
    public static synchronized ImagePackageReader getInstance() {
        return SingletonHolder.instance;
    }

    private BlockingQueue<ByteArray> imageBuffer = new LinkedBlockingQueue<ByteArray>();

    public BlockingQueue<ByteArray> getImageBuffer() {
        return imageBuffer;
    }
}
