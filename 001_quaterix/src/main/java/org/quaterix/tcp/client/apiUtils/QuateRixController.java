/*
 * Restarts the QuateRix Windows service by running net stop and then net start through cmd. exec
 * does not wait for the process, so the success log only means the process was launched.
 */
package org.quaterix.tcp.client.apiUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuateRixController {
    private static final Logger LOG = LoggerFactory.getLogger(PacketParser.class);

    public static void restartQuateRix() {
        try {
            LOG.info("Restart QuateRix");
            Runtime.getRuntime().exec(new String[] {"cmd", "/c", "net stop QuateRix & net start QuateRix"});
            LOG.info("Restart QuateRix successful");
        } catch (IOException e) {
            LOG.error("Error restart stopMonitor QuateRix " + e.getMessage());
        }
    }
}
