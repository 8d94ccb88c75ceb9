/*
 * Shared state for a proxy that relays packets between a physical serial device and virtual, POS,
 * TCP, agent and traffic-monitor endpoints. Producers call the send and add methods to put packets
 * or raw byte arrays on dedicated queues. Worker threads drain those queues through the matching
 * getters, which poll and so return null at once when a queue is empty. Atomic and volatile flags
 * hold the modes those threads route by: TCP read mode, auto answer, TCP send in progress and
 * image sending. makeCommand builds framed command packets: STX, a fixed prefix, packet id, a
 * two-digit hex command code, separator-joined parameters, ETX and a checksum.
 */
package org.quaterix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.quaterix.com.ComConnector;
import org.quaterix.com.tunnel.PhysicalComThreadTunnel;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.ImagePackageReader;
import org.quaterix.reader.PackageReader;
import org.quaterix.tcp.client.agentDataTransfer.commands.IdCounter;
import org.quaterix.tcp.client.agentDataTransfer.socketTraffic.KktTransferStatus;
import org.quaterix.tcp.client.apiUtils.PiritClient;
import org.quaterix.tcp.client.apiUtils.PiritReaderWriter;
import org.quaterix.utils.ComUtils;
import org.quaterix.utils.HardwareChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyModel {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyModel.class);

    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector cashVirtualConnector;
    /**
     * Neither constructor sets this; it stays null until setPosVirtualConnector is called.
     */
    private ComConnector posVirtualConnector;

    private BlockingQueue<ComPacket> virtualQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> clientQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> cashVirtualQueue = new LinkedBlockingQueue<ComPacket>();

    /**
     * A deque rather than a plain queue, so sendFirstCommandToPhysical can put a packet ahead of
     * those already waiting. trySwitchToTCPMode also refuses TCP mode while it is not empty.
     */
    private LinkedBlockingDeque<ComPacket> physicQueue = new LinkedBlockingDeque<ComPacket>();
    private LinkedBlockingDeque<byte[]> posQueue = new LinkedBlockingDeque<byte[]>();
    private LinkedBlockingDeque<byte[]> posTcpQueue = new LinkedBlockingDeque<byte[]>();

    /**
     * The tunnel queues carry raw byte arrays instead of ComPacket objects, and clearQueues
     * empties only these two.
     */
    private BlockingQueue<byte[]> virtualQueueTunnel = new LinkedBlockingQueue<byte[]>();
    private LinkedBlockingDeque<byte[]> physicQueueTunnel = new LinkedBlockingDeque<byte[]>();

    private BlockingQueue<ComPacket> comTcpRequestQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> comTcpResponseQueue = new LinkedBlockingQueue<ComPacket>();

    private BlockingQueue<ComPacket> agentTcpRequestQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> agentTcpResponseQueue = new LinkedBlockingQueue<ComPacket>();

    private BlockingQueue<ComPacket> tcpRequestQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> tcpResponseQueue = new LinkedBlockingQueue<ComPacket>();

    private BlockingQueue<ComPacket> fromAgentQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> toAgentQueue = new LinkedBlockingQueue<ComPacket>();
    
    private BlockingQueue<ComPacket> cashTrafficMonitorQueue = new LinkedBlockingQueue<ComPacket>();
    private BlockingQueue<ComPacket> printerTrafficMonitorQueue = new LinkedBlockingQueue<ComPacket>();

    /**
     * Set by trySwitchToTCPMode and cleared by turnOffTcpReadMode; isTcpReadMode exposes it.
     */
    private AtomicBoolean tcpMode = new AtomicBoolean(false);
    private AtomicBoolean autoAnswer = new AtomicBoolean(false);
    /**
     * While true, trySwitchToTCPMode keeps tcpMode false.
     */
    private AtomicBoolean isTcpSendInProcess = new AtomicBoolean(false);
    /**
     * Both timestamps start at 0, which the matching getters report as "None" rather than a
     * formatted time.
     */
    private AtomicLong lastVirtualInputTime = new AtomicLong();
    private AtomicLong lastPhysicalInputTime = new AtomicLong();
    /**
     * Incremented by tcpFailSend and zeroed by resetTcpFailSendCount, together with the message
     * below.
     */
    private AtomicLong tcpFailSendCount = new AtomicLong(0);
    private String tcpFailMessage = null;

    private String cashIpAddress = "";
    /**
     * Volatile because sendCommandToAgentTCP writes it on the enqueuing thread while
     * getLastPacketId may read it on another.
     */
    private volatile int lastPacketId = 0;
    private int clientPacketId = 0;
    private PhysicalComThreadTunnel physicalComTunnel;

    private AtomicBoolean sendImageMode = new AtomicBoolean(false);
    private AtomicBoolean frReadyForImage = new AtomicBoolean(false);
    private int imageBufferSize;
    /**
     * The full constructor fills this from ImagePackageReader.getInstance(); the image-mode
     * methods read and clear the buffer it holds.
     */
    private volatile ImagePackageReader imagePackageReader;

    /**
     * Milliseconds. It is only exposed through getResetImageModeTimeout, and nothing here compares
     * it with timeTimeout.
     */
    private static final long RESET_IMAGE_MODE_TIMEOUT = 9000L;
    /**
     * Start time stamped by setSendImageMode and restartTimer and read through
     * getStartTimeTimeout.
     */
    private long timeTimeout = 0L;

    private boolean startGui = false;
    private volatile boolean readTaskFiles = false;
    
    private volatile int deviceStatus = 0;
    private volatile int cashDrawerStatus = 0;
    private volatile String kktVersion = "0";

    private IdCounter idCounter;

    private PiritClient piritClient;
    
    private KktTransferStatus kktTransferStatus;
    /**
     * Static, so each constructor replaces the instance every ProxyModel shares, and
     * getPiritReaderWriter returns the one built last.
     */
    private static PiritReaderWriter piritReaderWriter;
    
    private HardwareChecker hardwareChecker;
    
    private String logMark = "";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    
    private ProxyConfig proxyConfig;
    
    private String printerSerialNumber;
    
    private boolean hexData = true; 
    
    private boolean dataMonitor = false;
    
    /**
     * Creates only the id counter, client and reader-writer; connectors, transfer status, image
     * reader and hardware checker remain null.
     */
    public ProxyModel() {
        idCounter = new IdCounter();
        piritClient = new PiritClient(this);
        piritReaderWriter = new PiritReaderWriter(this);
    }

    /**
     * physicalConnector must not be null, because the hardware checker is built from its port
     * name.
     */
    public ProxyModel(ComConnector physicalConnector, ComConnector virtualConnector,
            ComConnector cashVirtualConnector, String ipAddressFr, String modemPort, String logMark, String printerSerialNumber) {
        LOG.info("Create ProxyModel {}", logMark);
        this.physicalConnector = physicalConnector;
        this.virtualConnector = virtualConnector;
        this.cashVirtualConnector = cashVirtualConnector;
        idCounter = new IdCounter();
        this.logMark = logMark;
        this.printerSerialNumber = printerSerialNumber;
        piritClient = new PiritClient(this);
        piritReaderWriter = new PiritReaderWriter(this);
        kktTransferStatus = new KktTransferStatus();
        imagePackageReader = ImagePackageReader.getInstance();
        hardwareChecker = new HardwareChecker(physicalConnector.getPortName(), this, ipAddressFr, modemPort);
    }

    public boolean isDataMonitor() {
        return dataMonitor;
    }

    public void setDataMonitor(boolean dataMonitor) {
        this.dataMonitor = dataMonitor;
    }
    

    /**
     * @return the printerSerialNumber
     */
    public String getPrinterSerialNumber() {
        return printerSerialNumber;
    }

    public KktTransferStatus getKktTransferStatus() {
        return kktTransferStatus;
    }

    public HardwareChecker getHardwareChecker() {
        return hardwareChecker;
    }

    /**
     * Throws a plain Exception if no ProxyModel has been constructed yet, since only the
     * constructors assign the static field.
     */
    public static synchronized PiritReaderWriter getPiritReaderWriter() throws Exception {
        if (piritReaderWriter == null) {
            throw new Exception("Need init piritReaderWriter");
        }
        return piritReaderWriter;
    }

    public PiritClient getPiritClient() {
        return piritClient;
    }

    public IdCounter getIdCounter() {
        return idCounter;
    }

    public void setPhysicalComTunnel(PhysicalComThreadTunnel physicalComTunnel) {
        this.physicalComTunnel = physicalComTunnel;
    }

    public void setPosVirtualConnector(ComConnector posVirtualConnector) {
        this.posVirtualConnector = posVirtualConnector;
    }

    /**
     * Reports false when no tunnel has been set.
     */
    public boolean isPhysicalTunnelHaveTraffic(){
        if (physicalComTunnel != null) {
            return physicalComTunnel.haveTraffic();
        }
        return false;
    }

    public boolean isAutoAnswerMode() {
        return autoAnswer.get();
    }

    public void setAutoAnswerMode(boolean autoAnswer) {
        this.autoAnswer.set(autoAnswer);
    }

    public long getStartTimeTimeout() {
        return timeTimeout;
    }

    public static long getResetImageModeTimeout() {
        return RESET_IMAGE_MODE_TIMEOUT;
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

    public String getKktVersion() {
        return kktVersion;
    }

    public void setKktVersion(String kktVersion) {
        this.kktVersion = kktVersion;
    }

    public boolean isHexData() {
        return hexData;
    }

    public void setHexData(boolean hexData) {
        this.hexData = hexData;
    }

    public int getLastPacketId() {
        return lastPacketId;
    }

    public int getClientPacketId() {
        return clientPacketId;
    }

    public void setClientPacketId(int clientPacketId) {
        this.clientPacketId = clientPacketId;
    }

    public boolean isReadTaskFiles() {
        return readTaskFiles;
    }

    public void setReadTaskFiles(boolean readTaskFiles) {
        this.readTaskFiles = readTaskFiles;
    }

    public ComConnector getPhysicalConnector() {
        return physicalConnector;
    }

    public ComConnector getVirtualConnector() {
        return virtualConnector;
    }

    public ComConnector getCashVirtualConnector() {
        return cashVirtualConnector;
    }

    public ComConnector getPosVirtualConnector() {
        return posVirtualConnector;
    }

    public boolean isSendImageMode() {
        return sendImageMode.get();
    }

    /**
     * The timer is stamped on both entering and leaving image mode, but the buffer is cleared only
     * when leaving and only if it exists.
     */
    public void setSendImageMode(boolean sendImageMode) {
        LOG.info(logMark + " Set send image mode : {}", sendImageMode);
        this.sendImageMode.set(sendImageMode);
        timeTimeout = System.currentTimeMillis();
        // leaving image mode: drop whatever is left in the buffer
        if (imagePackageReader.getImageBuffer() != null && !sendImageMode) {
            imagePackageReader.getImageBuffer().clear();
        }
    }

    public boolean isFrReadyForImage() {
        return frReadyForImage.get();
    }

    public void setFrReadyForImage(boolean frReadyForImage) {
        this.frReadyForImage.set(frReadyForImage);
        LOG.info(logMark + " Set printer ready for load image : {} ", frReadyForImage);
    }

    public void restartTimer() {
        timeTimeout = System.currentTimeMillis();
    }

    /**
     * Turns image mode off like setSendImageMode(false) but without logging or restamping
     * timeTimeout.
     */
    public void resetImageModeTimeOut() {
        sendImageMode.set(false);
        if (imagePackageReader.getImageBuffer() != null) {
            imagePackageReader.getImageBuffer().clear();
        }
    }

    /**
     * Returns the reader's own queue, so anything the caller takes or adds changes the shared
     * buffer.
     */
    public BlockingQueue<Byte[]> getImageBuffer() {
        return imagePackageReader.getImageBuffer();
    }

    /**
     * Logs the size before polling; returns null when the buffer is empty.
     */
    public Byte[] pollImageBuffer() {
        LOG.info(logMark + " PollImageBuffer size: {}", imagePackageReader.getImageBuffer().size());
        return imagePackageReader.getImageBuffer().poll();
    }

    public boolean isStartGui() {
        return startGui;
    }

    public void setStartGui(boolean startGui) {
        this.startGui = startGui;
    }

    public String getCashIpAddress() {
        return cashIpAddress;
    }

    public void setCashIpAddress(String cashIpAddress) {
        this.cashIpAddress = cashIpAddress;
    }

    /**
     * Feeds the queue that getTcpResponsePacket drains.
     */
    public void responseTCP(ComPacket packet) {
        tcpResponseQueue.add(packet);
    }
    public void addResponseComTCP(ComPacket packet){
        comTcpResponseQueue.add(packet);
    }

    /**
     * Example: with isTcpSendInProcess false and one packet waiting in physicQueue, tcpMode is set
     * true, autoAnswer is set true, and then tcpMode is set back to false. autoAnswer stays true,
     * because only the in-process branch leaves it untouched.
     */
    public void trySwitchToTCPMode(){
        // check if proxy not already wait server response
        tcpMode.set(!isTcpSendInProcess.get());

        // into TCP mode
        if (tcpMode.get()) {
            autoAnswer.set(true);
            // check if COM already send commands
            if (!physicQueue.isEmpty()) {
                tcpMode.set(false);
                LOG.info(logMark + " TCP mode off because physicQueue isn`t empty: {}", physicQueue.peek());
            }
        } else {
            LOG.info(logMark + " TCP mode off because isTcpSendInProcess");
        }

    }

    /**
     * The cancel byte is queued behind any packets already waiting for the physical side, not sent
     * directly. Both flags then drop at once. An interrupt during the 100 ms pause is only logged,
     * and the method returns normally.
     */
    public void turnOffTcpReadMode() {
        LOG.info(logMark + " turnOffTcpReadMode");
            sendCommandToPhysical(new ComPacket(new byte[]{PackageReader.CANCEL_DC3}));
            tcpMode.set(false);
            autoAnswer.set(false);
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            LOG.error(logMark + " ", ex);
        }
    }

    /**
     * Only the byte-array tunnel queues are emptied; all ComPacket queues keep their contents.
     */
    public void clearQueues(){
        physicQueueTunnel.clear();
        virtualQueueTunnel.clear();
        LOG.info(logMark + " Clear Queues");
    }
    
    public void sendCommandToPhysical(ComPacket packet) {
        physicQueue.add(packet);
    }

    public void sendCommandToPhysicalTunnel(byte[] buffer) {
        physicQueueTunnel.add(buffer);
    }

    /**
     * Puts the packet at the head, so the next getPacketToPhysic returns it ahead of packets added
     * earlier.
     */
    public void sendFirstCommandToPhysical(ComPacket packet) {
        physicQueue.addFirst(packet);
    }

    public void sendCommandToVirtual(ComPacket packet) {
        virtualQueue.add(packet);
    }

    public void sendCommandToVirtualTunnel(byte[] buffer) {
        virtualQueueTunnel.add(buffer);
    }

    public void sendCommandToCashVirtual(ComPacket packet) {
        cashVirtualQueue.add(packet);
    }

    public void sendCommandToPos(byte[] packet) {
        posQueue.add(packet);
    }

    public void sendCommandToIPCashTcp(byte[] packet){
         posTcpQueue.add(packet);
    
    }
    
    public void sendCommandToTCP(ComPacket packet) {
        tcpRequestQueue.add(packet);
    }

    public void sendCommandToCashTCP(ComPacket packet){
        comTcpRequestQueue.add(packet);
    }

    /**
     * Packets without an id leave lastPacketId at its previous value.
     */
    public void sendCommandToAgentTCP(ComPacket packet){
        if(packet.getPacketId() != null){
            lastPacketId = packet.getPacketId();
        }
        agentTcpRequestQueue.add(packet);
    }

    public ComPacket getPacketToAgentTcp(){
        return agentTcpRequestQueue.poll();
    }

    public void addAgentTcpResponsePacket(ComPacket packet){
        agentTcpResponseQueue.add(packet);
    }

    public ComPacket getAgentTcpResponsePacket(){
        return agentTcpResponseQueue.poll();
    }

    public void addPacketToAgent(ComPacket packet){
        toAgentQueue.add(packet);
    }

    public ComPacket getPacketToAgent(){
        return toAgentQueue.poll();
    }

    public void addPacketFromAgent(ComPacket packet){
        fromAgentQueue.add(packet);
    }

    public ComPacket getPacketFromAgent(){
        return fromAgentQueue.poll();
    }
    
    public void addCashPacketToTrafficMonitor(ComPacket packet){
        cashTrafficMonitorQueue.add(packet);
    }
    public ComPacket getCashPacketToTrafficMonitor(){
        return cashTrafficMonitorQueue.poll();
    }
    public void addPrinterPacketToTrafficMonitor(ComPacket packet){
        printerTrafficMonitorQueue.add(packet);
    }

    public ComPacket getPrinterPacketToTrafficMonitor(){
        return printerTrafficMonitorQueue.poll();
    }
    
    public ComPacket getPacketToPhysic() {
        return physicQueue.poll();
    }

    public byte[] getByteArrayToPhysicTunnel() {
        return physicQueueTunnel.poll();
    }

    public ComPacket getPacketToVirtual() {
        return virtualQueue.poll();
    }
 
    public byte[] getByteArrayToVirtualTunnel(){
        return virtualQueueTunnel.poll();
    }
    
    public ComPacket getPacketToCashVirtual() {
        return cashVirtualQueue.poll();
    }

    public byte[] getCommandToPos() {
        return posQueue.poll();
    }

    public byte[] getCommandToIPCashTcp(){
        return posTcpQueue.poll();
    }


    public void sendCommandToClient(ComPacket packet) {
        clientQueue.add(packet);
    }

    public ComPacket getPacketToClient() {
        return clientQueue.poll();
    }

    public ComPacket getTcpResponsePacket() {
        return tcpResponseQueue.poll();
    }

    public ComPacket getComTcpResponsePacket(){
        return comTcpResponseQueue.poll();
    }

    public ComPacket getPacketToTcp() {
        return tcpRequestQueue.poll();
    }

    public ComPacket getPacketToComTcp(){
        return comTcpRequestQueue.poll();
    }

    public boolean isTcpReadMode() {
        return tcpMode.get();
    }

    /**
     * Both cached packets are static and built lazily on first use, so every ProxyModel instance
     * sends the same objects.
     */
    private static ComPacket errorComPacket = null;

    private static ComPacket checkKKTVerisonPacket = null;

    /**
     * Example: command 2, packet id 1 and one parameter "2" give the bytes STX, "PIRI", the char
     * with code 1, "02", "2" and ETX. The string from ComUtils.createCrc, computed over all those
     * bytes, is then appended. The %02X format pads only up to two digits, so a code above 0xFF
     * would yield three characters. Any exception makes the method return null instead of a
     * packet.
     */
    public static ComPacket makeCommand(int command, byte packetId, ComPacket.STATUS status, String... params) {
        try {
            String commandString = String.format("%02X", command);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(PackageReader.STX);
            writePrefix(baos);
            baos.write(("" + (char) packetId).getBytes());
            baos.write(commandString.getBytes());
            if (params != null && params.length > 0) {
                // The 0x1C separator goes only between parameters, so a single parameter is
                // written with no separator and an empty varargs call writes no parameter bytes.
                StringBuilder sb = new StringBuilder();
                for (String param : params) {
                    if (sb.length() > 0) {
                        sb.append('\u001c');
                    }
                    sb.append(param);
                }
                baos.write(sb.toString().getBytes());
            }
            baos.write(PackageReader.ETX);
            baos.write(ComUtils.createCrc(baos.toByteArray()).getBytes());
            // create packet
            return new ComPacket(baos.toByteArray(), status, packetId, commandString, null);
        } catch (Exception e) {
            return null;
        }
    }

    private static void writePrefix(OutputStream os) throws IOException {
        // ASCII PIRI - Prefix - FC
        os.write("PIRI".getBytes());
    }

    /**
     * The cached packet is the same object each time, so remove matches an earlier copy queued
     * here, and at most one copy sits in physicQueue, always at the tail.
     */
    public void sendCheckKKTVersion() {
        if (checkKKTVerisonPacket == null) {
            checkKKTVerisonPacket = makeGetVersionComPacket();
        }
        physicQueue.remove(checkKKTVerisonPacket); // the start-up query may still wait for the printer: it goes once
        sendCommandToPhysical(checkKKTVerisonPacket);
    }

    private ComPacket makeGetVersionComPacket() {
        return makeCommand(2, (byte) (0x01), ComPacket.STATUS.END, "2");
    }

    public static ComPacket makeGetDevInfoComPacket() {
        return makeCommand(0, (byte) (0x02), ComPacket.STATUS.END, "0");
    }

    /**
     * Marked with TCP status, unlike the END status of the version and device-info packets.
     */
    private static ComPacket makeOFDErrorComPacket() {
        return makeCommand(0x84, (byte) 0x76, ComPacket.STATUS.TCP, "0");
    }

    /**
     * Unlike sendCheckKKTVersion, this appends the cached packet on every call without removing
     * earlier copies, so repeated failures can queue the same object several times.
     */
    public void sendFailTcpCommandToPhysic() {
        if (errorComPacket == null) {
            errorComPacket = makeOFDErrorComPacket();
        }
        sendCommandToPhysical(errorComPacket);
    }

    public void tcpSendInProcess(boolean value) {
        isTcpSendInProcess.set(value);
    }

    public boolean isTcpSendInProcess() {
        return isTcpSendInProcess.get();
    }

    public String getLastVirtualInputTime(){
        Long date = lastVirtualInputTime.get();
        if(date == 0){
            return "None";
        }
        return sdf.format(new Date(date));
    }

    public void setLastVirtualInputTime(){
        lastVirtualInputTime.set(System.currentTimeMillis());
    }

    public String getLastPhysicalInputTime(){
        Long date = lastPhysicalInputTime.get();
        if(date == 0){
            return "None";
        }
        return sdf.format(new Date(date));
    }

    public void setLastPhysicalInputTime(){
        lastPhysicalInputTime.set(System.currentTimeMillis());
    }

    /**
     * Called with no parameters, so the frame has no parameter bytes; a new packet is built on
     * each call.
     */
    public void sendGetUrlCommand() {
        this.sendCommandToPhysical(ProxyModel.makeCommand(0x9E, (byte) 0x76, ComPacket.STATUS.TCP));
    }

    /**
     * The address string becomes the single parameter of the frame.
     */
    public void sendResolvedIp(String ip) {
        this.sendCommandToPhysical(ProxyModel.makeCommand(0x9F, (byte) 0x76, ComPacket.STATUS.TCP, ip));
    }

    /**
     * Overwrites the stored message and returns the new count, so the first failure after a reset
     * returns 1.
     */
    public long tcpFailSend(String message) {
        tcpFailMessage = message;
        return tcpFailSendCount.incrementAndGet();
    }

    public void resetTcpFailSendCount() {
        tcpFailSendCount.set(0);
        tcpFailMessage = null;
    }

    public long getTcpFailSendCount() {
        return tcpFailSendCount.get();
    }

    public String getTcpFailSendMessage() {
        return tcpFailMessage;
    }
}
