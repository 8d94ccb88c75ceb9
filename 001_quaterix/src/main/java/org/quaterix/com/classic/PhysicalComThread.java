/*
 * Runs the worker loop for the physically attached device. Each round it reads from the physical
 * connector, writes out the packets the model has queued for the device, and, while image mode is
 * on, sends chunks from the image buffer. When the round is idle it relays TCP responses, and it
 * closes, waits for and reopens the port when the hardware checker asks for that. Frames parsed by
 * the PackageReader come back through command(), which updates the cached statuses and routes each
 * frame to the virtual side, to TCP, or back to the device. The stopParseCommands flag links the
 * two paths: run() sets it after a delayed command, and while it is set command() ignores ENQ.
 */
package org.quaterix.com.classic;

import java.io.IOException;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.com.ComConnector;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;

/**
 * Класс для общения с физическим (физически подключенным устройством)
 *
 * обрабатыввает только устройства
 */
public class PhysicalComThread extends ComThreadBase implements Runnable, PackageReaderListener {
    /**
     * Set by run() after sending a command that needs a delay and cleared once the one-second
     * window has passed; while it is true, command() drops any ENQ that ends a packet.
     */
    private boolean stopParseCommands = false;
    private String logMark = "";

    public PhysicalComThread(ProxyModel model) throws Exception {
        this.model = model;
        // Registers this object as the listener, so every frame the reader parses from the
        // physical side is handed to command().
        packageReader = new PackageReader(false, this);
        logMark = model.getLogMark();
        logPrefix = " P ";
        init();
    }

    @Override
    ComConnector getConnector() { return model.getPhysicalConnector(); }

    @Override
    public void run() {
        worker = Thread.currentThread();
        worker.setName(logMark + " PhysicalComThread");
        LOG.debug(logMark + " Physical started");
        byte[] buffer = new byte[4096];
        // Time the last delayed command was sent; 0 means no delay window is open.
        long time = 0L;
        while (true) {
            if (Thread.interrupted()) {
                break;
            }
            try {
                // Length of the window after a command during which ENQ is ignored. For example, a
                // command sent at t=5000 keeps stopParseCommands true until the clock passes 6000.
                long delay = 1000L;
                ComConnector connector = model.getPhysicalConnector();
                // needPause is cleared below as soon as any queued packet is sent, so only a round
                // with nothing sent counts as idle.
                boolean needPause = readFromConnector(connector, buffer);
                ComPacket packet;
                // Used to send one CANCEL_DC3 ahead of the first packet of a batch, unless that
                // packet is itself CANCEL_DC3 or ACK; later packets in the same batch get no
                // prefix.
                boolean isFirstCommand = true;
                // Draining stops while the printer is reported disconnected, and the remaining
                // packets stay queued in the model.
                while (!Thread.currentThread().isInterrupted() && model.getHardwareChecker().isFiscalPrinterConnected()
                        && (packet = model.getPacketToPhysic()) != null) {
                    if (!packet.testCommand(PackageReader.CANCEL_DC3) && !packet.testCommand(PackageReader.ACK) && isFirstCommand) {
                        sendToConnector(connector, new ComPacket(new byte[]{PackageReader.CANCEL_DC3}));
                    }
                    isFirstCommand = false;
                    // An ACK is forwarded only in TCP read mode and is dropped otherwise. Every
                    // non-ACK packet is forwarded.
                    if (model.isTcpReadMode() || !packet.testCommand(PackageReader.ACK)) {
                     // ACK от кассы пересылается принтеру только в режиме чтения TCP
                        if (isImageCommand(packet)) {
                            LOG.info(logMark + " P Detected command 0x{} from KKT" +
                                    "  - start image mode", packet.getPacketCommand());
                            model.setSendImageMode(true);
                        }
                        sendToConnector(connector, packet);
                        // Any command other than the listed control and excluded codes opens the
                        // delay window.
                        if (!packet.testCommand(PackageReader.ACK) && !packet.testCommand(PackageReader.CANCEL_DC3) &&
                            !packet.testCommand((byte) 0x9F) && !packet.testCommand((byte) 0x9E) &&
                            !packet.testCommand((byte) 0x84)) { //todo добавить константы для проверки принтерных кодов
                            LOG.debug(logMark + " P delay ");
                            time = System.currentTimeMillis();
                            // после любой команды есть задержка
                            stopParseCommands = true;
                        }
                        // Closes the window from inside the batch once it has run out, so a long
                        // batch does not keep ENQ blocked.
                        if (time + delay < System.currentTimeMillis()) {
                            stopParseCommands = false;
                        }
                    } else {
                        LOG.debug(logMark + " P skip ACK");
                    }
                    needPause = false;
                }
                // Checked again after the batch so the window can close in rounds that send
                // nothing.
                if (time + delay < System.currentTimeMillis()) {
                    stopParseCommands = false;
                }
                // Needs both flags: image mode, set when an image command is sent, and readiness,
                // set by VirtualComThread when an ACK arrives in image mode. If the timeout since
                // the last timer restart has passed, image mode is reset. Otherwise one chunk is
                // sent and the timer is restarted.
                if (model.isSendImageMode() && model.isFrReadyForImage()) {
                    if (model.getStartTimeTimeout() + ProxyModel.getResetImageModeTimeout() < System.currentTimeMillis()) {
                        model.resetImageModeTimeOut();
                        LOG.info(logMark + " P END TIMEOUT OF LOAD IMAGE - {} ms", ProxyModel.getResetImageModeTimeout());
                        // The continue goes straight to the next round and skips the idle sleep,
                        // response relay and connection checks.
                        continue;
                    } else {
                        if (!model.getImageBuffer().isEmpty()) {
                            model.restartTimer();
                            LOG.info(logMark + " P IMAGE TRANSMIT  - " +
                                    ": size {}", model.getImageBuffer().size());
                            // Sends at most one chunk per round; pollImageBuffer takes it from the
                            // model's queue.
                            sendImageBuffer(connector, model.pollImageBuffer());
                        }
                        continue;
                    }
                }
                // In an idle round, every queued TCP response is written to the device, each
                // followed by its own pause if it has one, and then the thread sleeps 10 ms.
                if (needPause) {
                    ComPacket response;
                    while ((response = model.getTcpResponsePacket()) != null) {
                        LOG.info(logMark + " P Response from OFD send to Physical : {}", response);
                        sendToConnector(connector, response);
                        if (response.getPauseAfterSend() != null) {
                            LOG.debug(logMark + " P sleep : {}", response.getPauseAfterSend());
                            Thread.sleep(response.getPauseAfterSend());
                        }
                    }
                    Thread.sleep(10);
                } else {
                    model.setLastPhysicalInputTime();
                }

                // The listener is removed and the port closed in separate try blocks, so a failure
                // in the first step still lets the close be attempted.
                if (!model.getHardwareChecker().isFiscalPrinterConnected()) {
                    if (getConnector().getSerialPort().isOpened()) {
                        try {
                            getConnector().getSerialPort().removeEventListener();
                            LOG.info("{} {} remove EventListener", logMark, getConnector().getPortName());
                        } catch (SerialPortException e) {
                            LOG.error("{} {} error removeEventListener", logMark, getConnector().getPortName());
                        }
                        try{
                            getConnector().getSerialPort().closePort();
                            LOG.info("{} closePort {} ", logMark, getConnector().getPortName());
                        } catch (SerialPortException e) {
                            LOG.error("{} {} error closePort", logMark, getConnector().getPortName());
                        }
                    }
                    LOG.info(logMark + " P wait connection... ");
                    // Polls every 100 ms with no upper limit until the checker reports the printer
                    // connected again.
                    while(!model.getHardwareChecker().isFiscalPrinterConnected()) {
                        Thread.sleep(100);
                    }
                    LOG.info(logMark + " P connected ");
                    model.sendCheckKKTVersion();
                    // When a mode change is needed, the break ends this thread after one second.
                    // Otherwise the port is reopened, init() runs again and any pending reconnect
                    // request is cleared.
                    if (model.getHardwareChecker().isNeedChangeMode()) {
                        Thread.sleep(1000);
                        break;
                    } else {
                        getConnector().reconnect();
                        init();
                        model.getHardwareChecker().setNeedReconnect(false);
                    }
                }

                // Reconnect requests apply only to physical ports. A reconnect that is not handled
                // here stays pending.
                if (model.getHardwareChecker().isNeedReconnect() && getConnector().isPhysicalPort()) {
                    LOG.debug(logMark +" {} C {}", logPrefix, "HardwareChecker");
                    getConnector().close();
                    getConnector().reconnect();
                    model.getHardwareChecker().setNeedReconnect(false);
                }
            }
            catch (InterruptedException ie) {
                break;
            }
            catch (Exception e) {
                LOG.error(logMark +" P {}", e);
                try {
                    LOG.debug(logMark + "P sleep 1000");
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    break;
                }
            }
        }
        LOG.debug(logMark + " Physical finished");
    }

    /**
     * A null argument means the image buffer had nothing to give, and nothing is written. The
     * boxed bytes are converted to a primitive array for the connector, and the log records how
     * many milliseconds the write took.
     */
    private void sendImageBuffer(ComConnector connector, Byte[] bufferObj) throws IOException, SerialPortException {
        if (bufferObj != null) {
            byte[] buffer = ComUtils.convertToPrimitives(bufferObj);
            long time = System.currentTimeMillis();
            connector.write(buffer);
            LOG.info(logMark + " {} IMAGE ({}) <-- {}", logPrefix, (System.currentTimeMillis() - time),
                    new ByteArrayLog(buffer, bufferObj.length).getSimpleString());
        }
    }

    @Override
    public void command(ComPacket result) {
        LOG.info(logMark + " P read --> {}", result);
        // Integer.valueOf throws NumberFormatException if the status value is not a decimal
        // number, and the exception leaves this method.
        if (result.getPacketCommand().equals("04")) {
            model.setDeviceStatus(Integer.valueOf(result.getPacketValue()));
            LOG.info(logMark + " P Set FR status {}", model.getDeviceStatus());
        }
        if (result.getPacketCommand().equals("81")) {
            model.setCashDrawerStatus(Integer.valueOf(result.getPacketValue()));
            LOG.info(logMark + " P Set cashDrawer status  {}", model.getCashDrawerStatus());
        }
        // An ENQ is ignored only when it ends a packet inside the delay window. Outside the
        // window, the model tries to switch to TCP mode. If TCP read mode is then on, the device
        // gets an ACK and auto-answer mode is enabled. If not, a CANCEL_DC3 is queued through
        // sendFirstCommandToPhysical.
        if (result.getStatus() == ComPacket.STATUS.END && result.testCommand(PackageReader.ENQ) && stopParseCommands) {
            LOG.info(logMark + " P skip ENQ");
        } else if (result.getStatus() == ComPacket.STATUS.END &&
                result.testCommand(PackageReader.ENQ)) {
            model.trySwitchToTCPMode();
            if (model.isTcpReadMode()) {
                model.sendCommandToPhysical(new ComPacket(new byte[]{PackageReader.ACK}));
                model.setAutoAnswerMode(true);
            } else {
                LOG.info(logMark + " P Send cancel TCP");
                model.sendFirstCommandToPhysical(new ComPacket(new byte[]{PackageReader.CANCEL_DC3}));
            }
        } else if (result.getStatus() == ComPacket.STATUS.END) {
                // Replies to these three commands are consumed here and never reach the virtual
                // side.
                if (result.getPacketCommand().equals("84") || result.getPacketCommand().equals("77") ||
                        result.getPacketCommand().equals("9F")) {
                    LOG.debug(logMark + " P Skip command to virtual: {}", result);
                } else {
                    // A 9E frame goes to TCP only when no TCP send is in progress; otherwise it is
                    // dropped and not forwarded anywhere.
                    if (result.getPacketCommand().equals("9E")) {
                        if (!model.isTcpSendInProcess()) {
                            model.sendCommandToTCP(result);
                            LOG.info(logMark + " P 9E to tcp: {}", result);
                        } else {
                            LOG.info(logMark + " P skip '9E' because tcp already in process");
                        }
                    } else {
                        // Any reply to an image command ends image mode and clears readiness
                        // before it is forwarded. An error code other than empty or 00 is only
                        // logged.
                        if (isImageCommand(result)) {
                            String errorCode = result.getErrorCodeValue();
                            if(!errorCode.isEmpty() && !errorCode.equals("00")) {
                                LOG.info(logMark + " P check error code in image cmd answer " +
                                        "- {} load image mode off", errorCode);
                            }
                            model.setSendImageMode(false);
                            model.setFrReadyForImage(false);
                            model.sendCommandToVirtual(result);
                        } else {
                            model.sendCommandToVirtual(result);
                        }
                    }
                }
        } else if (result.getStatus() == ComPacket.STATUS.ENDTCP) {
            // A TCP frame with a good CRC is forwarded and acknowledged only when TCP is idle. A
            // busy TCP side drops the frame with neither ACK nor NAK, and a bad CRC is answered
            // with NAK.
            if (result.checkTcpCrc()) {
                if (!model.isTcpSendInProcess()) {
                    LOG.info(logMark + " P to tcp - {}", result);
                    model.sendCommandToTCP(result);
                    model.sendCommandToPhysical(new ComPacket(new byte[]{PackageReader.ACK}));
                } else {
                    LOG.info(logMark + " P skip tcp because tcp already in process");
                }
            } else {
                LOG.info(logMark + " P tcp crc fail - {}", result);
                model.sendCommandToPhysical(new ComPacket(new byte[]{PackageReader.NAK}));
            }
        }
    }

}
