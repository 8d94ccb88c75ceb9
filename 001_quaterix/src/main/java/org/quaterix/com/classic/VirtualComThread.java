/*
 * Serves the software side through the virtual port. Frames parsed from the software arrive in
 * command(), which forwards most of them to the physical side. In TCP read mode it answers status
 * queries and ENQ itself, using statuses that PhysicalComThread.command() caches in the model.
 * run() drains the packets queued for the virtual side. It removes service replies, marks the
 * printer ready when an ACK arrives in image mode, and sends each remaining packet either to the
 * agent or to the port, depending on its packet id.
 */
package org.quaterix.com.classic;

import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;

/**
 * Класс для общения с программным обеспечением
 */
public class VirtualComThread extends ComThreadBase implements Runnable, PackageReaderListener {
    private String logMark = "";

    public VirtualComThread(ProxyModel model) throws Exception {
        this.model = model;
        logMark = model.getLogMark();
        // Makes this object the listener, so each frame parsed from the software side is passed to
        // command().
        this.packageReader = new PackageReader(true, this);
        logPrefix = " V ";
        init();
    }

    public void sendToClient(ComPacket packet) {
        model.addPacketToAgent(packet);
    }

    @Override
    ComConnector getConnector() { return model.getVirtualConnector(); }

    @Override
    public void run() {
        worker = Thread.currentThread();
        worker.setName(logMark + " VirtualComThread");
        LOG.info(logMark + " Virtual started");
        byte[] buffer = new byte[4096];
        while (true) {
            if (Thread.interrupted()) {
                break;
            }
            try {
                ComConnector connector = model.getVirtualConnector();
                // In image mode a fresh read buffer is allocated every round.
                if (model.isSendImageMode()) {
                    buffer = new byte[4096];
                }
                boolean needPause = readFromConnector(connector, buffer);
                ComPacket packet;
                while (!Thread.currentThread().isInterrupted() && (packet = model.getPacketToVirtual()) != null) {
                    // Replies with command 02 are service traffic and are not delivered. With id
                    // 0x01, value 2 and the model version still 0, the second value is stored as
                    // the version. Any 02 reply with id 0x02 is also dropped. The continue skips
                    // needPause=false, so a service reply on its own does not count as activity.
                    if (packet.getPacketCommand() != null && packet.getPacketCommand().equals("02")) {
                        if (packet.getPacketValue().equals("2") && model.getKktVersion().equals("0") &&
                                packet.getPacketId() == 0x01) {
                            String kktVersion = packet.getPacketValueByIndex(1);
                            model.setKktVersion(kktVersion);
                            LOG.info(logMark + " Set kktVersion: {} to model ", model.getKktVersion());
                            LOG.info(logMark + " Skip service command: {}", packet);
                            continue;
                        } else if (packet.getPacketId() == 0x02) {
                            LOG.info(logMark + " Skip service command: {}", packet);
                            continue;
                        }
                    }
                    // In image mode an ACK marks the printer ready, which lets PhysicalComThread
                    // start sending image chunks; the ACK is also written to the port.
                    if (model.isSendImageMode() && packet.testCommand(PackageReader.ACK)) {
                        model.setFrReadyForImage(true);
                        sendToConnector(model.getVirtualConnector(), new ComPacket(new byte[]{PackageReader.ACK}));
                        LOG.info("V transmit ACK for printer - printer ready load image");
                        LOG.info("Service start transmit image");
                    } else {
                        // Ids 0x01 to 0x1F go to the agent queue. A null id, 0x00, or an id of
                        // 0x20 and above goes to the port; for example, id 0x05 goes to the agent
                        // and 0x20 to the port.
                        if (packet.getPacketId() != null && packet.getPacketId() < 0x20 && packet.getPacketId() > 0x00) {
                            sendToClient(packet);
                        } else {
                            sendToConnector(connector, packet);
                        }
                    }
                    needPause = false;
                }
                // Sleeps only when nothing was read and nothing was delivered; otherwise the
                // activity time is recorded.
                if (needPause) {
                    Thread.sleep(10);
                } else {
                    model.setLastVirtualInputTime();
                }
            }
            catch (InterruptedException ie) {
                break;
            }
            catch (Exception e) {
                LOG.error(logMark + " ", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        LOG.info(logMark + " Virtual finished");
    }

    /**
     * Only non-physical connectors feed the traffic monitor.
     */
    private void sendToTrafficMonitor(ComPacket packet) {
        if (!getConnector().isPhysicalPort()) {
            model.addCashPacketToTrafficMonitor(packet);
        }
    }

    @Override
    public void command(ComPacket result) {
        LOG.info(logMark + " read V --> {}", result);
        LOG.debug(logMark + " V TcpReadMode " + model.isTcpReadMode() + " AutoAnswerMode " + model.isAutoAnswerMode());
        if (model.isDataMonitor()) {
            sendToTrafficMonitor(result);
        }

        // In TCP read mode with auto-answer on, a 04 or 81 request is answered after 100 ms with
        // the cached status, reusing the request's packet id. An ENQ gets an ACK. Any other frame
        // turns TCP read mode off and falls through to normal forwarding, and so does a 04 or 81
        // request when auto-answer is off.
        if (model.isTcpReadMode()) {
            if (model.isAutoAnswerMode() && result.getPacketCommand() != null) {
                if (result.getPacketCommand().equals("04")) {
                    LOG.debug(logMark + " V Auto answer FR status");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    LOG.info(logMark + " V --> FR status {}", String.valueOf(model.getDeviceStatus()));
                    model.sendCommandToVirtual(new ComPacket(
                            ComUtils.makePiritCommand(result.getPacketId(), "04", "00", String.valueOf(model.getDeviceStatus())),
                            ComPacket.STATUS.PACKET, result.getPacketId(), "04", null));
                    return;
                } else if (result.getPacketCommand().equals("81")) {
                    LOG.debug(logMark + " V Auto answer cashDrawer status");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    LOG.info(logMark + " V --> cashDrawer status {}", String.valueOf(model.getCashDrawerStatus()));
                    model.sendCommandToVirtual(new ComPacket(
                            ComUtils.makePiritCommand(result.getPacketId(), "81", "00", String.valueOf(model.getCashDrawerStatus())),
                            ComPacket.STATUS.PACKET, result.getPacketId(), "81", null));
                    return;
                }
            }
            if (result.testCommand(PackageReader.ENQ)) {
                LOG.debug(logMark + " V Auto pong on tcp mode");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                model.sendCommandToVirtual(new ComPacket(new byte[]{PackageReader.ACK}));
                return;
            } else {
                model.turnOffTcpReadMode();
            }
        }
        // An image command from the software turns image mode on before it is forwarded, so the
        // physical loop switches into the image branch.
        if (isImageCommand(result)) {
            model.setSendImageMode(true);
        }
        model.sendCommandToPhysical(result);
    }

}
