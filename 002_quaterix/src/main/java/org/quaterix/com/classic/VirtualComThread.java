/*
 * Serves the virtual serial port used by the cash software. Bytes read here are parsed by a
 * PackageReader (built with true) that calls command(), and each pass also sends packets queued
 * for the virtual side to the port or to an agent client. Incoming requests are answered locally
 * (ENQ, and "04"/"81" from values cached by PhysicalComThread) or forwarded to the physical
 * device. In image mode, raw bytes skip parsing, are counted against restImageSize and are queued
 * into the image buffer that PhysicalComThread writes out.
 */
package org.quaterix.com.classic;

import java.util.Arrays;

import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.tcp.agentIpTransport.AgentUtils;
import org.quaterix.utils.ComUtils;

public class VirtualComThread extends ComThreadBase implements Runnable, PackageReaderListener
{
    /**
     * Packet ids 3 to 0x1F go to the agent client instead of the port.
     */
    private static final int USER_MIN_PACKET_ID = 0x20;
    /**
     * Armed by startTimeOut after command "21". Once timeOutCommand ms have passed, run sends one
     * cash-info request and clears the flag. All three fields are used only from run's thread.
     */
    private boolean waitTimeOut = false;
    private long timeOutCommand; //ms
    private long timePointCommand = 0;
    /**
     * Lets only the first ACK during image mode through to the port as the start signal. It is
     * cleared when the image command response arrives.
     */
    private boolean sendAckForImage = false;

    public VirtualComThread(ProxyModel model)
    {
        this.model = model;

        timeOutCommand = model.getUpdateCommandTimeOut();

        packageReader = new PackageReader(true, this);

        // Renames the thread calling the constructor, not the thread that will later run this
        // Runnable.
        Thread.currentThread().setName(model.getLogMark() + " VirtualComThread");

        init();
    }

    public void sendToClient(ComPacket packet)
    {
        model.addPacketToAgent(packet);
    }

    ComConnector getConnector()
    {
        return model.getVirtualConnector();
    }

    protected void readData(int read, byte[] buffer) throws InterruptedException
    {
        // Example: a "55" image 384 wide and 100 high expects 4800 bytes. A read of 4096 leaves
        // 704, and a following read of 1024 gives -320, which is clamped to 0. All 1024 bytes are
        // still queued, including the 320 surplus.
        if (model.isSendImageMode() && model.getRestImageSize().get() > 0)
        {
            model.resetImageModeTimeOut();
            log.debug("--> <binary data {} bytes>", read);
            //TODO: add check getImageBuffer overflow
            byte[] readBytes = Arrays.copyOf(buffer, read);
            int restBytes = model.getRestImageSize().addAndGet(-readBytes.length);
            log.debug("Rest image bytes: {}", restBytes);
            if (restBytes < 0)
            { // more bytes received than expected
                model.getRestImageSize().set(0);
            }
            model.getImageBuffer().put(new ByteArray(readBytes));
        }
        else
        {
            super.readData(read, buffer);
        }
    }

    @Override
    public void run()
    {
        worker = Thread.currentThread();
        model.setLogMarkMdc();
        log.trace("Virtual started");

        model.sendCheckKKTVersion();

        model.getSettings().requestAll();

        byte[] buffer = new byte[4096];
        while (!Thread.interrupted())
        {
            try
            {
                final ComConnector connector = model.getVirtualConnector();
                // tinyCore comes from ComThreadBase. Once replaced, the 1024-byte buffer is kept
                // for all later passes.
                if (model.isSendImageMode() && tinyCore)
                {
                    buffer = new byte[1024];
                }

                model.waitForFRConnected();
                boolean needPause = readFromConnector(connector, buffer);

                ComPacket packet;
                while (!Thread.currentThread().isInterrupted() && (packet = model.getPacketToVirtual()) != null)
                {
                    String packetCommand = packet.getPacketCommand();

                    // "21" and "23" mark the shift closed and request device info. "58" and "30"
                    // request it only while the shift is not known to be open.
                    if ("21".equals(packetCommand))
                    {
                        model.getSettings().setShiftOpened(false);
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    }
                    else if (!model.getSettings().isShiftOpened()
                            && ("58".equals(packetCommand) || "30".equals(packetCommand)))
                    {
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    }
                    else if ("23".equals(packetCommand))
                    {
                        model.getSettings().setShiftOpened(false);
                        model.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
                    }

                    boolean skipSend = false;
                    // The device's response to an image command ends image mode on this side as
                    // well.
                    if (isImageCommand(packet))
                    {
                        model.setSendImageMode(false);
                        sendAckForImage = false;
                    }

                    if (model.isSendImageMode() && packet.testCommand(PackageReader.ACK) && !sendAckForImage)
                    {
                        sendToConnector(packet);
                        sendAckForImage = true;
                        skipSend = true;
                        log.debug("Service start transmit image");
                    }

                    // The image-start ACK is not passed on again. The packet can still reach
                    // sendToAgent below.
                    if (skipSend)
                    {
                        // do nothing
                    }
                    else if (packet.getPacketId() != null && packet.getPacketId() < USER_MIN_PACKET_ID && packet.getPacketId() > 2)
                    {
                        // If the agent is not started, such packets are dropped.
                        if (model.isStartAgent()) sendToClient(packet);
                    }
                    else
                    {
                        sendToConnector(packet);
                    }
                    if (packet.getPacketCommand() != null)
                    {
                        // Only packets with a command are reported to the agent and count as work
                        // that skips the 10 ms sleep.
                        sendToAgent(packet);
                        needPause = false;
                    }
                }
                if (waitTimeOut && checkTimeOut())
                {
                    waitTimeOut = false;
                    sendToClient(AgentUtils.getRequestCashInfoReportCmd());
                }

                if (needPause)
                {
                    Thread.sleep(10);
                }
            }
            catch (InterruptedException ie)
            {
                break;
            }
            catch (Exception e)
            {
                log.error("", e);
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                    break;
                }
            }
        }
        log.trace("Virtual finished");

    }

    private void sendToAgent(ComPacket packet)
    {
        // Each listed command queues a counter report request for the agent. "60" and "71" also
        // request cash info, and "21" arms the cash-info timeout.
        if (!model.isStartAgent()) return;

        String packetCommand = packet.getPacketCommand();
        if (packetCommand.equals("21"))
        {
            startTimeOut();
            sendToClient(AgentUtils.getRequestCounterReportCmd());
        }
        else if (packetCommand.equals("23"))
        {
            sendToClient(AgentUtils.getRequestCounterReportCmd());
        }
        else if (packetCommand.equals("31"))
        {
            //X
            sendToClient(AgentUtils.getRequestCounterReportCmd());
        }
        else if (packetCommand.equals("32"))
        {
            //Z
            sendToClient(AgentUtils.getRequestCounterReportCmd());
        }
        else if (packetCommand.equals("60"))
        {
            // Внесение наличных
            // Изъятие наличных
            sendToClient(AgentUtils.getRequestCounterReportCmd());
            sendToClient(AgentUtils.getRequestCashInfoReportCmd());
        }
        else if (packetCommand.equals("71"))
        {

            sendToClient(AgentUtils.getRequestCounterReportCmd());
            sendToClient(AgentUtils.getRequestCashInfoReportCmd());
        }
    }

    @Override
    public void command(ComPacket result)
    {
        log.debug("--> {}", result);

        // Process auto answer
        if ((!model.isTcpReadMode() && !model.isCheckMarkMode() && !model.isFnKeyMode() && !model.isFrReadyForImage()) || !sendAutoAnswer(result))
        {

            // Turn off TCP mode (if needed)
            if (model.isTcpReadMode())
            {
                // A real request from the cash software ends TCP read mode.
                model.turnOffTcpReadMode();
            }

            // Process image command
            if (isImageCommand(result))
            {
                // The image byte count is stored before the local ACK, so readData starts treating
                // bytes as image data when the payload follows. TCP is stopped so the device line
                // is free for the transfer.
                model.setSendImageMode(true);
                int expectedImageSize = extractImagesSize(result);
                log.debug("expectedImageSize ({})", expectedImageSize);
                model.getRestImageSize().set(expectedImageSize);
                log.debug("<-- ACK (auto answer on image command)");
                model.sendCommandToVirtual(ComPacket.ACK_PACKET);
                model.sendFirstStopTcp("Image mode");
            }

            model.onNewVirtualCommand(result.getPacketCommand());
            model.getSettings().addUserRequest(result);
            // Send packet from virtual to physical
            model.sendCommandToPhysical(result);
        }
    }


    /**
     * Send auto answer for packet from virtual device
     *
     * @param result packet
     * @return true if auto answer sent
     */
    private boolean sendAutoAnswer(ComPacket result)
    {
        // Process ENQ from virtual
        if (result.testCommand(PackageReader.ENQ))
        {
            try
            {
                // The interrupt is restored rather than thrown, and the ACK is still sent.
                Thread.sleep(100); // short delay before the auto answer
            }
            catch (InterruptedException ignored)
            {
                Thread.currentThread().interrupt();
            }
            log.debug("0x05 (auto answer)");
            model.sendCommandToVirtual(ComPacket.ACK_PACKET);
            return true;
        }

        // Process auto answer
        if (result.getPacketCommand() != null && model.isAutoAnswerMode())
        {
            // Answers come from the cached values without asking the device, built by makeResponse
            // with the request's packet id.
            if (result.getPacketCommand().equals("04"))
            { // GetDeviceStatus
                log.debug("Printer state = {} (auto answer)", model.getDeviceStatus());
                model.sendCommandToVirtual(makeResponse(result, "04", model.getDeviceStatus()));
                return true;
            }
            if (result.getPacketCommand().equals("81"))
            { // ReadCashDrawerStatus
                log.debug("Money drawer state = {} (auto answer)", model.getCashDrawerStatus());
                model.sendCommandToVirtual(makeResponse(result, "81", model.getCashDrawerStatus()));
                return true;
            }
        }
        return false;
    }

    private ComPacket makeResponse(ComPacket result, String command, int state)
    {
        // The reply reuses the request's id, passes "00" and then the state as a decimal string.
        return new ComPacket(ComUtils.makePiritCommand(result.getPacketId(), command, "00", String.valueOf(state)),
                ComPacket.STATUS.PACKET, result.getPacketId(), command);
    }

    /**
     * @param result packet
     * @return size of image in bytes
     */
    private int extractImagesSize(ComPacket result)
    {
        // For "55" and "18", the first value minus its first two characters is the width in pixels
        // and the second is the height. Rows round up to whole bytes, so width 390 and height 10
        // give (48 + 1) * 10 = 490. Other commands carry the byte count directly in the first
        // value.
        if (result.getPacketCommand().equals("55") || result.getPacketCommand().equals("18"))
        {
            int width = Integer.parseInt(result.getPacketValueByIndex(0).substring(2));
            int height = Integer.parseInt(result.getPacketValueByIndex(1));
            int xw = width / 8;
            if (width % 8 == 0)
            {
                return xw * height;
            }
            else
            {
                return (xw + 1) * height;
            }
        }
        return Integer.parseInt(result.getPacketValueByIndex(0).substring(2));
    }

    private void startTimeOut()
    {
        timePointCommand = System.currentTimeMillis();
        waitTimeOut = true;
    }

    private boolean checkTimeOut()
    {
        // The timeout counts as elapsed only once strictly more than timeOutCommand ms have passed
        // since startTimeOut.
        return ((timePointCommand + timeOutCommand) < (System.currentTimeMillis()));
    }
}
