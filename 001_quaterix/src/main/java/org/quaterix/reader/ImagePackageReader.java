/*
 * Process-wide holder of one unbounded, thread-safe queue of Byte[] chunks. The nested holder
 * class creates the single instance on the first getInstance call.
 */
package org.quaterix.reader;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ImagePackageReader {

    private static ImagePackageReader instance = null;
    // массив для накопления пакетов
    private BlockingQueue<Byte[]> imageBuffer;

    private ImagePackageReader() {
        imageBuffer = new LinkedBlockingQueue<Byte[]>();
    }

    private static class SingletonHolder {
        private final static ImagePackageReader instance = new ImagePackageReader();
    }

    public synchronized static ImagePackageReader getInstance() {
        return ImagePackageReader.SingletonHolder.instance;
    }

    public BlockingQueue<Byte[]> getImageBuffer() {
        return imageBuffer;
    }

}
