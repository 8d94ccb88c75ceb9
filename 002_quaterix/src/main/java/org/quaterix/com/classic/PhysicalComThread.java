/*
 * Drives the physical serial device side of the proxy. Each pass reads incoming bytes through the
 * inherited readFromConnector. The PackageReader built here calls back into command() with parsed
 * packets, and command() routes them by status to the regular, TCP, check-mark or fn-key handlers.
 * Outgoing traffic comes from three sources: the model's physical queue (processPacket), chunks
 * from the image buffer, and pending TCP responses. Flags held in ProxyModel (exclusive mode,
 * image mode, TCP send in progress) decide which of these paths run on a pass. When the hardware
 * checker reports the printer lost, the port is closed, the connector is reconnected and init()
 * runs again.
 */
package org.quaterix.com.classic;

import java.util.concurrent.atomic.AtomicReference;

import jssc.SerialPortException;

import org.quaterix.Mode;
import org.quaterix.ProxyModel;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.reader.TcpHeader;

public class PhysicalComThread extends ComThreadBase implements Runnable, PackageReaderListener
{
    /**
     * Cool-down Mode found for the previous TCP packet that reached the cool-down check.
     * onTCPPacket uses it to tell a first hit from a repeat on the same Mode object, and getAndSet
     * swaps old for new in one step.
     */
    private final AtomicReference<Mode> lastCoolDownMode = new AtomicReference<>();

    public PhysicalComThread(ProxyModel model)
    {
        // The model is set before the reader and init() because getConnector() reads it. The
        // reader gets false where VirtualComThread passes true.
        this.model = model;
        packageReader = new PackageReader(false, this);
        init();
    }

    ComConnector getConnector()
    {
        // Looked up on every call, so after reconnect or a port name change the model's current
        // connector is used.
        return model.getPhysicalConnector();
    }


    @Override
    public void run()
    {
        // Keeps the running thread in the inherited worker field.
        worker = Thread.currentThread();
        model.setLogMarkMdc();
        log.trace("Physical started");
        byte[] buffer = new byte[4096];
        // Thread.interrupted() clears the flag as it tests it; an InterruptedException thrown
        // inside the body also ends the loop through the catch below.
        while (!Thread.interrupted())
        {
            try
            {

                model.waitForFRConnected();
                // The returned flag works as an idle flag for the rest of the pass. Later steps
                // set it false when they send something, and it gates the short sleeps below.
                boolean needPause = readFromConnector(getConnector(), buffer);

                // While exclusive mode is active, no queued, image or TCP traffic is sent. The
                // pass only expires modes, sleeps 50 ms if idle, and starts over.
                if (model.isExclusiveModeActive())
                {
                    model.deactivateExpiredModes();
                    if (needPause) Thread.sleep(50);
                    continue;
                }

                if (!model.isExclusiveModeActive() && !model.isTcpSendInProcess() && !model.isSendImageMode())
                {
                    // A packet configured in settings goes out only when no TCP exchange and no
                    // image transfer is running. onNewVirtualCommand records its command as if the
                    // virtual side had sent it.
                    final ComPacket packetToSend = model.getSettings().getPacketToSend();
                    if (packetToSend != null)
                    {
                        model.onNewVirtualCommand(packetToSend.getPacketCommand());
                        model.sendFirstCommandToPhysical(packetToSend);
                    }
                }

                needPause = processPacket(needPause);

                // Image chunks are written only after onRegularPacket has seen the device ACK the
                // image command and set FrReadyForImage. Each pass sends at most one chunk and
                // resets the image timeout. An expired timeout ends image mode instead.
                if (model.isSendImageMode() && model.isFrReadyForImage())
                {
                    if (model.isImageModeExpired())
                    {
                        log.debug("Image mode expired");
                        model.setSendImageMode(false);
                    }
                    else if (!model.getImageBuffer().isEmpty())
                    {
                        final ByteArray bufferObj = model.pollImageBuffer();
                        if (bufferObj != null)
                        {
                            model.resetImageModeTimeOut();
                            log.debug("IMAGE TRANSMIT  - : size {}", model.getImageBuffer().size());
                            sendImageBuffer(bufferObj);
                        }
                    }
                }
                else
                {
                    if (needPause)
                    {
                        // Only on an idle pass, every pending TCP response is forwarded as its
                        // header packet, then a 100 ms pause, then its body packet.
                        ComPacket response;
                        // check for TCP response is available
                        while ((response = model.getTcpResponsePacket()) != null)
                        {
                            sendToConnector(response);
                            Thread.sleep(100);
                            sendToConnector(response.getBodyPacket());
                        }
                        Thread.sleep(10);
                    }
                    // The reconnect path runs only once the checker has started and reports the
                    // printer disconnected. The port is closed if open, the code waits for the
                    // printer, and the version check is queued. The port name is switched when the
                    // checker asks for it, then the connector reconnects and init() sets it up
                    // again.
                    if (!model.getHardwareChecker().isFiscalPrinterConnected() && model.getHardwareChecker().isStarted())
                    {
                        if (getConnector().getSerialPort().isOpened())
                        {
                            try
                            {
                                getConnector().getSerialPort().closePort();
                                log.info("closePort {} ", getConnector().getPortName());
                            }
                            catch (SerialPortException e)
                            {
                                log.error("{} error closePort", getConnector().getPortName(), e);
                            }
                        }

                        model.waitForFRConnected();
                        model.sendCheckKKTVersion();

                        if (model.getHardwareChecker().isNeedChangeMode())
                        {
                            getConnector().setPortName(model.getHardwareChecker().getPortName());
                        }
                        getConnector().reconnect();
                        init();
                    }
                }

            }
            catch (InterruptedException ie)
            {
                // An interrupt during the body stops the thread. Any other exception is logged and
                // followed by a 1 s pause, and an interrupt during that pause also stops it.
                break;
            }
            catch (Exception e)
            {
                log.error("", e);
                try
                {
                    log.debug("sleep 1000");
                    Thread.sleep(1000);
                }
                catch (InterruptedException ignore)
                {
                    break;
                }
            }
        }
        log.debug("Physical finished");
    }

    /**
     * Works through the model's physical queue by peeking and removes a packet only after handling
     * it. The result starts as the caller's idle flag and turns false after each packet handled in
     * the loop. The check-mark and fn-key branches return early with the flag unchanged, so
     * packets behind them wait for the next call.
     */
    private boolean processPacket(boolean needPause) throws Exception
    {
        boolean result = needPause;

        ComPacket packet;
        while (!Thread.currentThread().isInterrupted() && (packet = model.peekPacketToPhysic()) != null)
        {
            boolean consumePacket = true;
            String cmd = packet.getPacketCommand();

            // Before the packet itself, a DC3 stop-TCP packet is sent when the no-TCP timeout has
            // expired and the packet is neither DC3 nor ACK. This also requires that auto-answer
            // mode is off, or that isNotStatusCommand is false for the command.
            if (!packet.testCommand(PackageReader.CANCEL_DC3)
                    && !packet.testCommand(PackageReader.ACK)
                    && model.isNoTcpModeTimeoutExpired()
                    && (!model.isAutoAnswerMode() || !model.isNotStatusCommand(cmd)))
            {
                log.debug("stop TCP");
                sendToConnector(ComPacket.DC3_PACKET);
            }

            // Outside TCP read mode an ACK is dropped, but it is still consumed and counts as work
            // done.
            if (!model.isTcpReadMode() && packet.testCommand(PackageReader.ACK))
            {
                log.debug("skip ACK");
            }
            else if (isImageCommand(packet))
            {
                log.debug("Detected command 0x{} from KKT  - start image mode", cmd);
                model.setSendImageMode(true);
                // restSize is set by VirtualComThread from the image command and reduced as raw
                // image bytes arrive. At 0 all expected bytes have been queued, so the command
                // itself can go to the device.
                int restSize = model.getRestImageSize().get();
                if (restSize == 0)
                {
                    sendToConnector(packet);
                }
                else if (!model.isImageModeExpired())
                {
                    log.debug("Waiting for image loaded {}", restSize);
                    //TODO: контроль таймаута загрузки изображения, слать DC3 и т.п.
                    consumePacket = false;
                    Thread.sleep(100);
                }
                else
                {
                    log.debug("Waiting for image loaded expired {}", restSize);
                    // On expiry, image mode is cleared and the command is consumed without being
                    // sent.
                    model.setSendImageMode(false);
                }
            }
            else if (model.isCheckMarkCommand(packet))
            {
                model.setCheckMarkMode(true, packet.getPacketId());
                sendToConnector(packet);
                model.consumePacketToPhysic();
                return result;
            }
            else if (model.isFnKeyModeCommand(packet))
            {
                // When settings map this packet to a config packet, that packet is pushed first
                // and the original is not consumed here, so it stays queued.
                ComPacket configPacket = model.getSettings().getPacketToSend(packet);
                if (configPacket != null)
                {
                    model.sendFirstCommandToPhysical(configPacket);
                    return result;
                }
                else
                {
                    model.setFnKeyMode(true, packet);
                    sendToConnector(packet);
                    model.consumePacketToPhysic();
                    return result;
                }
            }
            else
            {
                sendToConnector(packet);
            }
            if (consumePacket) model.consumePacketToPhysic();
            result = false;
        }

        return result;
    }

    private void sendImageBuffer(final ByteArray bufferObj) throws Exception
    {
        // Raw bytes go straight to the connector with no packet framing. The log shows how many
        // milliseconds the write took.
        byte[] buffer = bufferObj.getBytes();
        long time = System.currentTimeMillis();
        getConnector().write(buffer);
        log.debug("IMAGE ({}) <-- {} bytes", System.currentTimeMillis() - time, buffer.length);
    }

    @Override
    public void command(ComPacket result)
    {
        // Listener callback from the PackageReader. ENQ is handled before any status check.
        // Statuses other than END and ENDTCP are ignored.
        log.debug("--> {}", result);

        // Process ENQ
        if (result.testCommand(PackageReader.ENQ))
        {
            onENQ();
            return;
        }

        if (result.getStatus() == ComPacket.STATUS.END)
        {
            onRegularPacket(result);
        }
        else if (result.getStatus() == ComPacket.STATUS.ENDTCP)
        {
            onTCPPacket(result);
        }
    }

    private void onTCPPacket(final ComPacket result)
    {
        // Check-mark and fn-key modes take every TCP packet first and refresh their timeouts, so
        // the CRC and cool-down checks below don't apply to them.
        if (model.isCheckMarkMode())
        {
            model.resetCheckMarkTimeout();
            onCheckMarkTCPPacket(result);
            return;
        }
        if (model.isFnKeyMode())
        {
            model.resetFnKeyTimeOut();
            onFnKeyTCPPacket(result);
            return;
        }
        if (!result.checkTcpCrc())
        {
            log.info("tcp crc fail");
            // A bad CRC is answered with NAK. A packet arriving while a TCP send is running is
            // dropped with no reply to the device.
            model.sendCommandToPhysical(ComPacket.NAK_PACKET);
        }
        else if (model.isTcpSendInProcess())
        {
            log.info("skip tcp because tcp already in process");
        }
        else
        {
            final TcpHeader tcpHeader = result.getTcpHeader();
            // getCoolDownMode must return non-null, since isNotExpired is called on the result
            // directly.
            final Mode coolDownMode = model.getModeManager().getCoolDownMode(tcpHeader.getDstIp(), tcpHeader.getDstPort());
            final Mode lastMode = lastCoolDownMode.getAndSet(coolDownMode);
            // Example with a cooling destination. The first packet finds lastMode null and gets
            // DC3 pushed first. A second packet for the same Mode object gets the fail-TCP reply.
            // A packet hitting a different Mode gets the fail-TCP reply if the previous Mode is
            // still live, otherwise DC3 again.
            if (coolDownMode.isNotExpired())
            {
                if (lastMode == null)
                {
                    log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                    model.sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
                }
                else if (lastMode == coolDownMode)
                {
                    log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                    model.sendFailTcpCommandToPhysic();
                }
                else
                {
                    if (lastMode.isNotExpired())
                    {
                        log.debug("skip tcp because of cool down mode for {} and {}", coolDownMode.getModeName(), lastMode.getModeName());
                        model.sendFailTcpCommandToPhysic();
                    }
                    else
                    {
                        log.debug("skip tcp because of cool down mode for {}", coolDownMode.getModeName());
                        model.sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
                    }
                }
            }
            else
            {
                // Without cool-down, the device is ACKed and the packet is handed to the TCP side.
                model.sendCommandToPhysical(ComPacket.ACK_PACKET);
                model.sendCommandToTCP(result);
            }
        }
    }

    private void onCheckMarkTCPPacket(ComPacket result)
    {
        try
        {
            // The ACK goes to the device before the service call. If it fails, check-mark mode is
            // cleared and the service is never called.
            sendToConnector(ComPacket.ACK_PACKET);
        }
        catch (Exception e)
        {
            log.error("Error on send ACK", e);
            model.setCheckMarkMode(false, null);
            return;
        }
        ComPacket response = model.getTcpService().sendToOism(result);
        // The mode is checked again after sendToOism returns. A response that comes back after
        // check-mark mode has ended is dropped with an error log instead of written.
        if (!model.isCheckMarkMode())
        {
            log.error("Not in check mark mode");
        }
        else
        {
            try
            {
                sendToConnector(response);
            }
            catch (Exception e)
            {
                log.error("Error on send TCP response", e);
                model.setCheckMarkMode(false, null);
            }
        }
    }

    private void onFnKeyTCPPacket(ComPacket result)
    {
        try
        {
            // Same sequence as onCheckMarkTCPPacket, but through sendToOkp and fn-key mode.
            sendToConnector(ComPacket.ACK_PACKET);
        }
        catch (Exception e)
        {
            log.error("Error on send ACK", e);
            model.setFnKeyMode(false, null);
            return;
        }
        ComPacket response = model.getTcpService().sendToOkp(result);
        if (!model.isFnKeyMode())
        {
            log.error("Not in fn key mode");
        }
        else
        {
            try
            {
                sendToConnector(response);
            }
            catch (Exception e)
            {
                log.error("Error on send TCP response", e);
                model.setFnKeyMode(false, null);
            }
        }
    }

    private void onRegularPacket(ComPacket result)
    {
        // Exclusive-mode and settings handlers see the response first. Anything they claim goes no
        // further, not even into the auto-answer cache.
        if (model.processResponseOnExclusiveMode(result))
        {
            return;
        }
        if (model.getSettings().processResponse(result))
        {
            return;
        }

        saveAutoAnswerValues(result);

        // Responses to command "84" stay on this side and only a failure is logged.
        if (result.getPacketCommand().equals("84"))
        {
            log.debug("Skip command to virtual");
            if (!result.isSuccessResponse())
            {
                log.error("Error on write TCP response to device ({}):\n{}", result.getErrorCodeValue(), result);
            }
        }
        else if (isImageCommand(result))
        {
            // A failed image command response is held for 500 ms before it is passed on. Either
            // way image mode ends here.
            if (!result.isSuccessResponse())
            {
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException e)
                {
                    // The interrupt is restored, not thrown, so the run loop sees it on its next
                    // check.
                    Thread.currentThread().interrupt();
                }
            }
            model.setSendImageMode(false);
            model.sendCommandToVirtual(result);
        }
        else if (model.isSendImageMode() && result.testCommand(PackageReader.ACK))
        {
            // In image mode, an ACK from the device starts chunk writing in run() and is not
            // forwarded to the virtual side.
            model.setFrReadyForImage(true);
        }
        else
        {
            model.sendCommandToVirtual(result);
        }
    }

    /**
     * process ENQ
     */
    private void onENQ()
    {
        // Precedence: exclusive mode ACKs at once on the port, image mode gives no reply, and a
        // running TCP send gets a stop. Only after these is TCP mode tried.
        if (model.isExclusiveModeActive())
        {
            try
            {
                sendToConnector(ComPacket.ACK_PACKET);
            }
            catch (Exception exception)
            {
                log.error("{}", exception.getMessage());
            }
            return;
        }
        if (model.isSendImageMode())
        {
            log.trace("Ignore ENQ (image mode)");
            return;
        }

        // Check if transfer I/O operation is in progress
        if (model.isTcpSendInProcess())
        {
            model.sendFirstStopTcp("TCP exchange in progress");
            return;
        }
        // Try switch to TCP mode
        model.trySwitchToTCPMode();

        // If TCP mode was not switched on, stop TCP
        if (model.isTcpReadMode())
        {
            // Send ACK and enable auto answer
            model.sendCommandToPhysical(ComPacket.ACK_PACKET);
            // With auto-answer on, VirtualComThread answers "04" and "81" requests itself from the
            // values cached by saveAutoAnswerValues.
            model.setAutoAnswerMode(true);
        }
        else
        {
            model.sendFirstStopTcp("");
        }
    }

    private void saveAutoAnswerValues(ComPacket result)
    {
        // The value is parsed as a decimal int. A non-numeric value throws NumberFormatException
        // out of command().
        if (result.getPacketCommand().equals("04"))
        { // GetDeviceStatus
            int newStatus = Integer.parseInt(result.getPacketValue());
            if (newStatus != model.getDeviceStatus())
            {
                model.setDeviceStatus(newStatus);
                log.debug("deviceStatus set to {}", newStatus);
            }
        }
        if (result.getPacketCommand().equals("81"))
        { // ReadCashDrawerStatus
            int newStatus = Integer.parseInt(result.getPacketValue());
            if (newStatus != model.getCashDrawerStatus())
            {
                model.setCashDrawerStatus(newStatus);
                log.debug("cashDrawerStatus set to {}", newStatus);
            }
        }
    }

}
