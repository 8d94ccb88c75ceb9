/*
 * Version entry for this agent, with fixed fields and the version read from Version.getVersion()
 * at construction.
 */
package org.quaterix.tcp.client.vikiAPI.v1.cash_info_report;

import org.quaterix.Version;

public class AgentVersion extends BaseVersion{

    public AgentVersion() {
        type = "AGENT";
        project = "QuateRix";
        remote_updatable = true;
        product = "QuateRixAgent";
        version = Version.getVersion();
    }
}
