/*
 * Builds the fixed service packets sent to the agent: each wraps ComUtils.makePiritCommand output
 * with a fixed id, a command code from AgentServiceCommands, "00" and "0". AgentIpTrafficServer
 * sends the online and offline packets.
 */
package org.quaterix.tcp.agentIpTransport;

import org.quaterix.reader.ComPacket;
import org.quaterix.utils.ComUtils;

public class AgentUtils {
	/**
	 * Id 20 is used only by the cash info request; the other three packets use 21.
	 */
	private static final int SRV_CMD_ID_20 = 20;
	private static final int SRV_CMD_ID_21 = 21;
	
	/**
	 * Uses STOP_AGENT_TECH_PROCESS, matching the server setting the model's stop flag after
	 * sending it.
	 */
	public static ComPacket getPrinterOfflineStatusCmd() {
        return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_21, AgentServiceCommands.STOP_AGENT_TECH_PROCESS, "00", "0"),
                ComPacket.STATUS.PACKET, SRV_CMD_ID_21, AgentServiceCommands.STOP_AGENT_TECH_PROCESS);

	}
	
	public static ComPacket getPrinterOnlineStatusCmd() {
		return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_21, AgentServiceCommands.START_AGENT_TECH_PROCESS, "00", "0"),
				ComPacket.STATUS.PACKET, SRV_CMD_ID_21, AgentServiceCommands.START_AGENT_TECH_PROCESS);
	}

	public static ComPacket getRequestCounterReportCmd() {
		return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_21, AgentServiceCommands.REQUEST_COUNTER_REPORT_DATA, "00", "0"),
				ComPacket.STATUS.PACKET, SRV_CMD_ID_21, AgentServiceCommands.REQUEST_COUNTER_REPORT_DATA);

	}

	public static ComPacket getRequestCashInfoReportCmd() {
		return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_20, AgentServiceCommands.REQUEST_CASH_INFO_REPORT_DATA, "00", "0"),
				ComPacket.STATUS.PACKET, SRV_CMD_ID_20, AgentServiceCommands.REQUEST_CASH_INFO_REPORT_DATA);
	}
	
	
}
