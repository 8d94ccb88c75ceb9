package org.quaterix.tcp.agentIpTransport;

import org.quaterix.reader.ComPacket;
import org.quaterix.utils.ComUtils;

public class AgentUtils {
	private static final int SRV_CMD_ID_20 = 20;
	private static final int SRV_CMD_ID_21 = 21;
	
	public static ComPacket getPrinterOfflineStatusCmd() {
        return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_21, "R1", "00", "0"),
                ComPacket.STATUS.PACKET, SRV_CMD_ID_21, "R1");

	}
	
	public static ComPacket getPrinterOnlineStatusCmd() {
		return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_21, "R2", "00", "0"),
				ComPacket.STATUS.PACKET, SRV_CMD_ID_21, "R2");
	}

	public static ComPacket getRequestCounterReportCmd() {
		return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_21, "C1", "00", "0"),
				ComPacket.STATUS.PACKET, SRV_CMD_ID_21, "C1");

	}

	public static ComPacket getRequestСashInfoReportCmd() {
		return new ComPacket(ComUtils.makePiritCommand(SRV_CMD_ID_20, "C2", "00", "0"),
				ComPacket.STATUS.PACKET, SRV_CMD_ID_20, "C2");
	}
	
	
}
