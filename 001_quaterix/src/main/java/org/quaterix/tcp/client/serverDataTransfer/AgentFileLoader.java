/*
 * Copies whatever a URL returns into a local file, replacing any file already there. The stream is
 * closed even on failure, and I/O errors are passed to the caller.
 */
package org.quaterix.tcp.client.serverDataTransfer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class AgentFileLoader {

    public static void load(String url, String fileName) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
