/*
 * Holds the four agent service command codes and tests membership; AgentIpTrafficWriter uses the
 * test to pause after sending one.
 */
package org.quaterix.tcp.agentIpTransport;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AgentServiceCommands {
	public static final String STOP_AGENT_TECH_PROCESS = "R1";
	public static final String START_AGENT_TECH_PROCESS = "R2";
	public static final String REQUEST_COUNTER_REPORT_DATA = "C1";
	public static final String REQUEST_CASH_INFO_REPORT_DATA = "C2";

	private static final Set<String> agentServiceCommands = new HashSet<>(
			Arrays.asList(STOP_AGENT_TECH_PROCESS, START_AGENT_TECH_PROCESS, REQUEST_COUNTER_REPORT_DATA,
					REQUEST_CASH_INFO_REPORT_DATA));

	/**
	 * Null returns false instead of reaching the set lookup.
	 */
	public static boolean isAgentServiceCommand(String cmd) {
		return cmd != null && agentServiceCommands.contains(cmd);
	}

}
