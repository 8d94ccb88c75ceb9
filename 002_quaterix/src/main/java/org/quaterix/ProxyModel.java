/*
 * Holds the shared state for one proxy that links a physical port, a virtual port and TCP.
 * Producer threads fill a set of queues through the send and add methods, and consumer threads
 * drain them through the poll and peek methods. Atomic flags track the TCP read, auto-answer,
 * image, check-mark and fn-key modes, and they change only by compareAndSet, so a set to the
 * current value does nothing. Expiry checks compare System.nanoTime against per-mode timestamps.
 * Static makeCommand builds the framed packets used for internal requests and for the TCP error
 * reply.
 */
package org.quaterix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.quaterix.com.ComConnector;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ByteArray;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.ImagePackageReader;
import org.quaterix.reader.PackageReader;
import org.quaterix.tcp.BackgroundHostResolver;
import org.quaterix.tcp.TCPService;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.HardwareChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ProxyModel {
    private static final Logger log = LoggerFactory.getLogger(ProxyModel.class);

    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector posVirtualConnector;
    private TCPService tcpService;

    private BlockingQueue<ComPacket> virtualQueue = new LinkedBlockingQueue<>();
    /**
     * Only bounded queue: its capacity is set in the constructor, so put blocks producers once the
     * physical side falls behind, while the other queues accept add without limit.
     */
    private final LinkedBlockingDeque<ComPacket> physicQueue;
    private LinkedBlockingDeque<byte[]> posQueue = new LinkedBlockingDeque<>();
    private LinkedBlockingDeque<byte[]> posTcpQueue = new LinkedBlockingDeque<>();
    private BlockingQueue<ComPacket> tcpRequestQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<ComPacket> tcpResponseQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<ComPacket> toAgentQueue = new LinkedBlockingQueue<>();

    private AtomicBoolean tcpMode = new AtomicBoolean(false);
    private AtomicBoolean autoAnswer = new AtomicBoolean(false);
    private AtomicBoolean isTcpSendInProcess = new AtomicBoolean(false);

    private AtomicBoolean sendImageMode = new AtomicBoolean(false);
    private AtomicInteger restImageSize = new AtomicInteger(0);
    private AtomicBoolean frReadyForImage = new AtomicBoolean(false);

    private AtomicBoolean checkMarkMode = new AtomicBoolean(false);
    /**
     * Stays null until a check-mark command registers its packet id, and an isCheckMarkResponse
     * check fails while it is null.
     */
    private AtomicReference<Integer> checkMarkCommandPacketId = new AtomicReference<>(null);

    private AtomicBoolean fnKeyMode = new AtomicBoolean(false);
    private AtomicReference<String> fnKeyCommand = new AtomicReference<>(null);
    private AtomicReference<Integer> fnKeyPacketId = new AtomicReference<>(null);

    private ImagePackageReader imagePackageReader;

    /**
     * All mode windows are in nanoseconds, so they compare directly against System.nanoTime
     * differences.
     */
    private static final long RESET_IMAGE_MODE_TIMEOUT = TimeUnit.SECONDS.toNanos(5);
    private static final long RESET_CHECK_MARK_TIMEOUT = TimeUnit.SECONDS.toNanos(5);
    private static final long RESET_FN_KEY_TIMEOUT = TimeUnit.SECONDS.toNanos(35);

    private boolean startAgent;

    private volatile int deviceStatus;
    private volatile int cashDrawerStatus;
    private HardwareChecker hardwareChecker;

    private String logMark;
    private String printerSerialNumber;

    private long updateCommandTimeOut = 30000;
    private int instanceNumber;

    /**
     * Starts true, so the tech process counts as stopped until something sets it false.
     */
    private AtomicBoolean stopAgentTechProcess = new AtomicBoolean(true);

    private final SettingsManager settings;

    /**
     * Lowest KKT version that counts as supporting the agent; isAgentSupportedByKkt accepts this
     * value itself.
     */
    private static final int PiritAgentVersionBarrier = 565;
    public static final long NO_TCP_MODE_TIMEOUT = TimeUnit.SECONDS.toNanos(2);
    public static final long NO_TCP_MODE_NON_STATUS_TIMEOUT = TimeUnit.SECONDS.toNanos(5);
    /**
     * Every timer starts one window in the past, so each expiry check is true right after
     * construction; for example, lastCommandTime = now - 2 s makes isNoTcpModeTimeoutExpired true
     * at once.
     */
    private final AtomicLong lastCommandTime = new AtomicLong(System.nanoTime() - NO_TCP_MODE_TIMEOUT);
    private final AtomicLong lastNonStatusCommandTime = new AtomicLong(System.nanoTime() - NO_TCP_MODE_NON_STATUS_TIMEOUT);
    private final AtomicLong imgModeTime = new AtomicLong(System.nanoTime() - RESET_IMAGE_MODE_TIMEOUT);
    private final AtomicLong checkMarkTime = new AtomicLong(System.nanoTime() - RESET_CHECK_MARK_TIMEOUT);
    private final AtomicLong fnKeyTime = new AtomicLong(System.nanoTime() - RESET_FN_KEY_TIMEOUT);

    private final ModeManager modeManager;

    public ProxyModel(ComConnector physicalConnector, ComConnector virtualConnector, String logMark, String printerSerialNumber, BackgroundHostResolver hostResolver, ProxyConfig proxyConfig) {
        log.debug("Create ProxyModel {}", logMark);
        // A missing config or a buffer size of zero or less gives physicQueue a capacity of
        // Integer.MAX_VALUE, which in practice is unbounded.
        int bufferSize = proxyConfig != null && proxyConfig.getBufferSize() > 0 ? proxyConfig.getBufferSize() : Integer.MAX_VALUE;
        // The lifetime is configured in seconds and handed to SettingsManager in milliseconds.
        long settingsResultLifetime = TimeUnit.SECONDS.toMillis(proxyConfig != null ? proxyConfig.getSettingsResultLifetime() : ProxyConfig.DEFAULT_SETTINGS_RESULT_LIFETIME);
        settings = new SettingsManager(hostResolver, settingsResultLifetime);
        // settings must exist before this line, because ModeManager receives it.
        modeManager = new ModeManager(proxyConfig, settings);
        physicQueue = new LinkedBlockingDeque<>(bufferSize);
        this.physicalConnector = physicalConnector;
        this.virtualConnector = virtualConnector;
        this.logMark = logMark;
        this.printerSerialNumber = printerSerialNumber;
        imagePackageReader = ImagePackageReader.getInstance();
        // physicalConnector must be non-null, since its port name is read here.
        hardwareChecker = new HardwareChecker(physicalConnector.getPortName(), this);
    }

    public ModeManager getModeManager() {
        return modeManager;
    }

    /**
     * Stamps the arrival time of each virtual-side command; these stamps gate trySwitchToTCPMode,
     * and status commands refresh only the first of them.
     */
    public void onNewVirtualCommand(String packetCommand) {
        this.lastCommandTime.lazySet(System.nanoTime());
        if (isNotStatusCommand(packetCommand)) {
            this.lastNonStatusCommandTime.lazySet(System.nanoTime());
        }
    }

    public boolean isNotStatusCommand(String packetCommand) {
        // Only 81 and 04 count as status commands, so a null command counts as non-status.
        return !"81".equals(packetCommand) && !"04".equals(packetCommand);
    }

    public boolean isNoTcpModeTimeoutOrStatusOnlyExpired() {
        // True after 2 s with no command, or after 5 s with only status commands; for example, an
        // 81 poll every second keeps the first timer fresh but lets this turn true 5 s after the
        // last non-status command.
        return isNoTcpModeTimeoutExpired() || (System.nanoTime() - this.lastNonStatusCommandTime.get()) >= NO_TCP_MODE_NON_STATUS_TIMEOUT;
    }

    public boolean isNoTcpModeTimeoutExpired() {
        long now = System.nanoTime();
        return (now - this.lastCommandTime.get()) >= NO_TCP_MODE_TIMEOUT;
    }

    public boolean isStopAgentTechProcess() {
        return this.stopAgentTechProcess.get();
    }

    public void setStopAgentTechProcess(boolean stopAgentTechProcess) {
        this.stopAgentTechProcess.set(stopAgentTechProcess);
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public String getPrinterSerialNumber() {
        return printerSerialNumber;
    }

    public HardwareChecker getHardwareChecker() {
        return hardwareChecker;
    }

    public void setPosVirtualConnector(ComConnector posVirtualConnector) {
        this.posVirtualConnector = posVirtualConnector;
    }

    /**
     * Returns null while the KKT version is unknown, which gives callers three states; otherwise
     * the version is compared against 565.
     */
    public Boolean isAgentSupportedByKkt() {
        if (settings.getKktVersion() == null) {
            return null;
        }

        return settings.getKktVersion() >= PiritAgentVersionBarrier;
    }

    public boolean isAutoAnswerMode() {
        return autoAnswer.get();
    }

    public void setAutoAnswerMode(boolean autoAnswer) {
        // compareAndSet(!v, v) succeeds only when the value really changes, so the log line marks
        // transitions only.
        if (this.autoAnswer.compareAndSet(!autoAnswer, autoAnswer)) {
            log.debug("autoAnswer set to {}", autoAnswer);
        }
    }

    public boolean isImageModeExpired() {
        return System.nanoTime() - imgModeTime.get() >= RESET_IMAGE_MODE_TIMEOUT;
    }

    public boolean isCheckMarkModeExpired() {
        return System.nanoTime() - checkMarkTime.get() >= RESET_CHECK_MARK_TIMEOUT;
    }

    public boolean isFnKeyModeExpired() {
        return System.nanoTime() - fnKeyTime.get() >= RESET_FN_KEY_TIMEOUT;
    }

    public String getLogMark() {
        return logMark;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public int getCashDrawerStatus() {
        return cashDrawerStatus;
    }

    public void setCashDrawerStatus(int cashDrawerStatus) {
        this.cashDrawerStatus = cashDrawerStatus;
    }

    public Integer getKktVersion() {
        return settings.getKktVersion();
    }

    public ComConnector getPhysicalConnector() {
        return physicalConnector;
    }

    public ComConnector getVirtualConnector() {
        return virtualConnector;
    }

    public ComConnector getPosVirtualConnector() {
        return posVirtualConnector;
    }

    /**
     * A call that does not change the mode is ignored, which keeps the packet id from the
     * activation. Turning the mode off stores the given id, which is null on the expiry and
     * response paths. The 5 s timer restarts only when the mode is switched on.
     */
    public void setCheckMarkMode(boolean mode, Integer packetId) {
        if (!checkMarkMode.compareAndSet(!mode, mode)) {
            return;
        }
        log.debug("Set checkMarkMode to {}", mode);
        checkMarkCommandPacketId.set(packetId);
        if (mode) {
            checkMarkTime.set(System.nanoTime());
        }
    }

    public boolean isCheckMarkCommand(ComPacket packet) {
        return "79".equals(packet.getPacketCommand()) && "791".equals(packet.getPacketValue());
    }

    public boolean isCheckMarkResponse(ComPacket packet) {
        // The incoming packet id must be non-null, because equals is called on it; a null stored
        // id makes the result false.
        return "79".equals(packet.getPacketCommand()) && packet.getPacketId().equals(checkMarkCommandPacketId.get());
    }

    public boolean isCheckMarkMode() {
        return checkMarkMode.get();
    }

    /**
     * A null packet leaves the stored command and id in place, so after the mode ends they still
     * hold the values from the last activation. The 35 s timer restarts only when the mode is
     * switched on.
     */
    public void setFnKeyMode(boolean mode, ComPacket packet) {
        if (!fnKeyMode.compareAndSet(!mode, mode)) {
            return;
        }
        log.debug("Set fn key mode to {}", mode);
        if (packet != null) {
            fnKeyCommand.set(packet.getPacketCommand());
            fnKeyPacketId.set(packet.getPacketId());
        }
        if (mode) {
            resetFnKeyTimeOut();
        }
    }

    public boolean isFnKeyModeCommand(ComPacket packet) {
        String cmd = packet.getPacketCommand();
        // Command 23, any shift-opening document, or command 79 with value 7953 starts fn-key
        // mode.
        return "23".equals(cmd) || isShiftOpenerDocument(packet) || ("79".equals(cmd) && "7953".equals(packet.getPacketValue()));
    }

    public boolean isShiftOpenerDocument(ComPacket packet) {
        // Applies only while the shift is closed.
        if (getSettings().isShiftOpened()) {
            return false;
        }
        String cmd = packet.getPacketCommand();

        if (cmd == null) {
            return false;
        }
        if (cmd.equals("58")) {
            return true;
        } else if (cmd.equals("30")) {
            // The first value minus its first two characters is parsed as decimal and masked to
            // its low four bits; a tail of "18" gives 18 & 0xF = 2, which qualifies. A non-numeric
            // tail throws NumberFormatException.
            int docType = Integer.parseInt(packet.getPacketValueByIndex(0).substring(2)) & 0xF;
            return docType == 2 || docType == 3 || docType == 6 || docType == 7;
        }
        return false;
    }

    public boolean isFnKeyResponse(ComPacket packet) {
        // The incoming command must be non-null, because equals is called on it.
        return packet.getPacketCommand().equals(fnKeyCommand.get()) && packet.getPacketId().equals(fnKeyPacketId.get());
    }

    public boolean isFnKeyMode() {
        return fnKeyMode.get();
    }

    public boolean isSendImageMode() {
        return sendImageMode.get();
    }

    public void setSendImageMode(boolean sendImageMode) {
        // Turning off always clears the shared image buffer and the readiness flag, even when the
        // mode is already off. Only a real switch to on restarts the 5 s image timer.
        if (!sendImageMode) {
            imagePackageReader.getImageBuffer().clear();
            setFrReadyForImage(false);
        }
        if (!this.sendImageMode.compareAndSet(!sendImageMode, sendImageMode)) {
            return;
        }
        log.debug("Set sendImageMode to {}", sendImageMode);
        if (sendImageMode) {
            resetImageModeTimeOut();
        }
    }

    /**
     * Returns the live counter, so callers change the remaining size in place.
     */
    public AtomicInteger getRestImageSize() {
        return restImageSize;
    }

    public boolean isFrReadyForImage() {
        return frReadyForImage.get();
    }

    public void setFrReadyForImage(boolean frReadyForImage) {
        if (this.frReadyForImage.compareAndSet(!frReadyForImage, frReadyForImage)) {
            log.debug("Set frReadyForImage to {}", frReadyForImage);
        }
    }

    public long getUpdateCommandTimeOut() {
        return updateCommandTimeOut;
    }

    public void setUpdateCommandTimeOut(long updateCommandTimeOut) {
        this.updateCommandTimeOut = updateCommandTimeOut;
    }

    public void resetImageModeTimeOut() {
        imgModeTime.set(System.nanoTime());
    }

    public void resetFnKeyTimeOut() {
        fnKeyTime.set(System.nanoTime());
    }

    public void resetCheckMarkTimeout() {
        checkMarkTime.set(System.nanoTime());
    }

    public BlockingQueue<ByteArray> getImageBuffer() {
        // The buffer belongs to the ImagePackageReader instance, not to this model, so clearing it
        // affects every holder of that reader.
        return imagePackageReader.getImageBuffer();
    }

    public ByteArray pollImageBuffer() {
        log.debug("PollImageBuffer size: {}", imagePackageReader.getImageBuffer().size());
        return imagePackageReader.getImageBuffer().poll();
    }

    public boolean isStartAgent() {
        return startAgent;
    }

    public void setStartAgent(boolean startAgent) {
        this.startAgent = startAgent;
    }

    public void responseTCP(ComPacket packet) {
        tcpResponseQueue.add(packet);
    }

    public void trySwitchToTCPMode() {
        // TCP mode turns on only when the virtual side is quiet and nothing waits for the physical
        // port, and turning it on also enables auto-answer. Either of the other conditions forces
        // TCP mode off instead.
        if (!isNoTcpModeTimeoutOrStatusOnlyExpired()) {
            setTcpMode(false);
            log.info("TCP mode off because last command timer not expired");
        } else {
            if (!physicQueue.isEmpty()) {
                setTcpMode(false);
                log.info("TCP mode off because physicQueue isn`t empty: {}", physicQueue.peek());
            } else {
                setAutoAnswerMode(true);
                setTcpMode(true);
            }
        }
    }

    public void turnOffTcpReadMode() {
        log.debug("turnOffTcpReadMode");
        // DC3 goes to the tail of physicQueue before the flags drop, and unread TCP responses are
        // then discarded. An interrupt during the 100 ms pause is logged and re-flagged rather
        // than thrown.
        sendStopTcp();
        setTcpMode(false);
        setAutoAnswerMode(false);
        if (!tcpResponseQueue.isEmpty()) {
            log.debug("tcpResponseQueue cleared {}", tcpResponseQueue.size());
            tcpResponseQueue.clear();
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            log.error("", ex);
            Thread.currentThread().interrupt();
        }
    }

    private void setTcpMode(boolean newValue) {
        if (tcpMode.compareAndSet(!newValue, newValue)) {
            log.debug("tcpMode set to {}", newValue);
            // Switching on rewinds lastCommandTime by one window, so isNoTcpModeTimeoutExpired
            // stays true right after the switch.
            if (newValue) {
                this.lastCommandTime.set(System.nanoTime() - NO_TCP_MODE_TIMEOUT);
            }
        }
    }

    public void sendCommandToPhysical(ComPacket packet) {
        try {
            // Blocks while the bounded physicQueue is full; an interrupt is re-flagged and
            // rethrown as an unchecked exception.
            physicQueue.put(packet);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void sendStopTcp() {
        log.debug("SendStopTcp");
        sendCommandToPhysical(ComPacket.DC3_PACKET);
    }

    public void sendFirstStopTcp(String reason) {
        log.debug("Ignore new TCP requests: {}", reason);
        // putFirst places DC3 ahead of every queued command, unlike sendStopTcp, which appends it.
        sendFirstCommandToPhysical(ComPacket.DC3_PACKET);
    }

    public void sendFirstCommandToPhysical(ComPacket packet) {
        try {
            physicQueue.putFirst(packet);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public void sendCommandToVirtual(ComPacket packet) {
        virtualQueue.add(packet);
    }

    public void sendCommandToPos(byte[] packet) {
        posQueue.add(packet);
    }

    public void sendCommandToIPCashTcp(byte[] packet) {
        posTcpQueue.add(packet);
    }

    public void sendCommandToTCP(ComPacket packet) {
        tcpRequestQueue.add(packet);
    }

    public void addPacketToAgent(ComPacket packet) {
        toAgentQueue.add(packet);
    }

    public int getQueueToAgentSize() {
        return toAgentQueue.size();
    }

    public ComPacket getPacketToAgent() {
        return toAgentQueue.poll();
    }

    public void consumePacketToPhysic() {
        // Removes the head that peekPacketToPhysic returned, so a packet stays queued until the
        // consumer has handled it.
        physicQueue.poll();
    }

    public ComPacket peekPacketToPhysic() {
        return physicQueue.peek();
    }

    public ComPacket getPacketToVirtual() {
        return virtualQueue.poll();
    }

    public byte[] getCommandToPos() {
        return posQueue.poll();
    }

    public byte[] getCommandToIPCashTcp() {
        return posTcpQueue.poll();
    }

    public ComPacket getTcpResponsePacket() {
        return tcpResponseQueue.poll();
    }

    public ComPacket getPacketToTcp() throws InterruptedException {
        // Waits up to one minute and returns null if nothing arrives.
        return tcpRequestQueue.poll(1, TimeUnit.MINUTES);
    }

    public boolean isTcpReadMode() {
        return tcpMode.get();
    }

    /**
     * Shared by all instances and built on first use, then reused.
     */
    private static ComPacket errorComPacket = null;
    private static ComPacket checkKKTVerisonPacket = null;

    /**
     * The frame is STX, the password prefix, one id byte, the command as two uppercase hex digits,
     * the parameters joined by FS, ETX, then the CRC text over every byte before it. For example,
     * id 257 writes byte 1, and command 0x84 writes "84". Strings are encoded with the platform
     * default charset.
     */
    public static ComPacket makeCommand(int command, int packetId,
                                        ComPacket.STATUS status, String... params) {
        try {
            String commandString = String.format("%02X", command);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(PackageReader.STX);
            writePrefix(baos);
            baos.write(packetId & 0xFF);
            baos.write(commandString.getBytes());
            // With no parameters nothing is written between the command and ETX.
            if (params != null && params.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String param : params) {
                    if (sb.length() > 0) {
                        sb.append((char) PackageReader.FS);
                    }
                    sb.append(param);
                }
                baos.write(sb.toString().getBytes());
            }
            baos.write(PackageReader.ETX);
            baos.write(ComUtils.createCrc(baos.toByteArray()).getBytes());
            return new ComPacket(baos.toByteArray(), status,
                    Integer.valueOf(packetId), commandString);
        } catch (IOException ex) {
            throw new IllegalStateException(
                    "Unexpected IO exception on ByteArrayOutputStream", ex);
        }

    }

    private static void writePrefix(OutputStream os) throws IOException {
        os.write(ComUtils.PASSWORD.getBytes());
    }

    public void sendCheckKKTVersion() {
        // The version request is built once and reused, while the device info request is rebuilt
        // on each call; both are appended, version first.
        if (checkKKTVerisonPacket == null) {
            checkKKTVerisonPacket = makeGetVersionComPacket();
        }
        sendCommandToPhysical(checkKKTVerisonPacket);
        sendCommandToPhysical(makeGetDevInfoComPacket());
    }

    private ComPacket makeGetVersionComPacket() {
        return makeCommand(2, SettingsManager.INTERNAL_GET_VERSION_PACKET_ID,
                ComPacket.STATUS.END, "2");
    }

    public static ComPacket makeGetDevInfoComPacket() {
        return makeCommand(0, SettingsManager.INTERNAL_STATUS_PACKET_ID,
                ComPacket.STATUS.END);
    }

    private static ComPacket makeOFDErrorComPacket() {
        return makeCommand(0x84, SettingsManager.INTERNAL_TCP_RESULT_PACKET_ID, ComPacket.STATUS.TCP,
                "0");
    }

    public void sendFailTcpCommandToPhysic() {
        // Sends the TCP error reply only in TCP read mode and only when neither exclusive mode is
        // active.
        if (!isCheckMarkMode() && !isFnKeyMode()) {
            if (isTcpReadMode()) {
                sendCommandToPhysical(getTcpErrorPacket());
            }
        }
    }

    private static ComPacket getTcpErrorPacket() {
        if (errorComPacket == null) {
            errorComPacket = makeOFDErrorComPacket();
        }
        return errorComPacket;
    }

    public void tcpSendInProcess(boolean value) {
        isTcpSendInProcess.set(value);
    }

    public boolean isTcpSendInProcess() {
        return isTcpSendInProcess.get();
    }

    /**
     * Tags log lines from the current thread under the MDC key MARK.
     */
    public void setLogMarkMdc() {
        MDC.put("MARK", logMark);
    }

    public void setLogMarkMdc(String suffix) {
        MDC.put("MARK", logMark + suffix);
    }

    /**
     * Polls every 200 ms with no upper limit; it returns at once if the device is already
     * connected.
     */
    public void waitForFRConnected() throws InterruptedException {
        if (getHardwareChecker().isFiscalPrinterConnected()) {
            return;
        }
        log.debug("Wait for device connected... ");
        while (!getHardwareChecker().isFiscalPrinterConnected()) {
            Thread.sleep(200);
        }
        log.debug("Device connected");
    }

    public void setTcpService(TCPService tcpService) {
        this.tcpService = tcpService;
    }

    public TCPService getTcpService() {
        return tcpService;
    }

    public void deactivateExpiredModes() {
        // Clears at most one mode per call. Check-mark is tested first, so while it is active and
        // expired an expired fn-key mode waits for the next call.
        if (isCheckMarkMode() && isCheckMarkModeExpired()) {
            log.debug("checkMarkMode expired");
            setCheckMarkMode(false, null);
        } else if (isFnKeyMode() && isFnKeyModeExpired()) {
            log.debug("fn key mode expired");
            setFnKeyMode(false, null);
        }
    }

    public boolean isExclusiveModeActive() {
        return isCheckMarkMode() || isFnKeyMode();
    }

    public boolean processResponseOnExclusiveMode(ComPacket result) {
        // A response that closes the active exclusive mode ends that mode and goes to the virtual
        // queue, and the method returns true. Any other response returns false and is left for the
        // caller to route.
        if (isCheckMarkMode() && isCheckMarkResponse(result)) {
            setCheckMarkMode(false, null);
            sendCommandToVirtual(result);
            return true;
        } else if (isFnKeyMode() && isFnKeyResponse(result)) {
            setFnKeyMode(false, null);
            sendCommandToVirtual(result);
            return true;
        }
        return false;
    }

    public SettingsManager getSettings() {
        return settings;
    }
}
