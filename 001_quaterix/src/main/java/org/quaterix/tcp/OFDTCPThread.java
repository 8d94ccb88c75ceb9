/*
 * Relays a device's TCP traffic through the model. Packets with command "9E" hold a host name to
 * look up, and the resulting IP goes back via `sendResolvedIp`. Other packets are fragments of one
 * outgoing message: each carries a `TcpHeader` plus payload, and the payloads are appended in
 * `tcpBodyOut` from sequence 1 up to the last number. When the last fragment arrives, the whole
 * message is sent to the header's destination, a 30-byte head plus a body of the length the head
 * gives is read back, and the answer goes to the model in one of two formats. Failures are
 * reported to the model and may trigger a fresh URL request, at most once per `resolveTimeout`.
 */
package org.quaterix.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.TcpHeader;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *TCP сообщение поделено на части, которые находятся в разных пакетах.
Для определения очередности пакетов, в нашем случае, у нас есть 2 поля: номер текущего пакета сообщения(Seq_No) и последнего(Arc_No).
Каждый последующий пакет получает номер на 1 больше, предыдущего(Seq_No +1).
 */
public class OFDTCPThread implements Runnable {

	private final static Logger LOG = LoggerFactory.getLogger(OFDTCPThread.class);
	
	/**
	 * Minimum gap in ms between URL requests caused by send failures.
	 */
	private final static long resolveTimeout = 30000;
	private final static long readAnswerTimeout = 1500;
	/**
	 * Size of the response head; its bytes 24–25 hold the body length.
	 */
	private final static int HEADER_SIZE = 30;

	/**
	 * Devices whose version parses below this value get the plain two-packet response.
	 */
	private final static int PiritVersionBarrier = 563;

	/**
	 * Devices whose version parses above this value also get the plain two-packet response.
	 */
	private final static int fm16VersionBarrier = 600;
	/**
	 * Applied both as the read timeout and as the connect timeout; for both, 0 means no limit.
	 */
	private int socketTimeout = 30000;
	/**
	 * Holds payloads across `exchange` calls until the last fragment; cleared when a fragment with
	 * sequence 1 arrives.
	 */
	private ByteArrayOutputStream tcpBodyOut = new ByteArrayOutputStream();
	/**
	 * Header of the first fragment; supplies the destination in `sendPacket` and the basis of the
	 * response header in `getResponse`.
	 */
	private TcpHeader tcpHeader = null;

	private ProxyModel model;
	
	private String logMark;

	public OFDTCPThread(ProxyModel model) {
		this.model = model;
		this.logMark = model.getLogMark();
	}
	
	public void setTcpHeader(TcpHeader tcpHeader) {
		this.tcpHeader = tcpHeader;
	}

	public void run(){
		LOG.info(logMark + " TCP thread started");
		while(!Thread.interrupted()){
			try{
				
				ComPacket packet = this.model.getPacketToTcp();
				if(packet!=null){
					// Packets with command code "9E" are lookups; all others are message
					// fragments.
					if (packet.getPacketCommand().equals("9E")) {
						resolveHost(packet);
					} else {
						exchange(packet);
					}
				}
				else{
					// Sleeps only when the queue is empty, so queued packets are handled back to
					// back.
					Thread.sleep(10);
				}
			}catch(InterruptedException ie ){
				// Interruption ends the loop without restoring the interrupt flag.
				break;
			}catch(Exception ex){
				// Other errors are logged after a one-second pause, and the loop continues.
				try{
					Thread.sleep(1000);
					LOG.error("", ex);
				}catch(InterruptedException ex1){
					break;
				}
			}
		}
		
		LOG.info(logMark + " TCP finished");
	}

	private void resolveHost(ComPacket packet){
		String host = packet.getPacketValue();
		try {
			try{
				// The in-process flag stays set during the DNS lookup and is cleared in `finally`
				// even if it fails. An unknown host is only logged, and no IP is sent back.
				this.model.tcpSendInProcess(true);
				String ip = InetAddress.getByName(host).getHostAddress();
				LOG.info(logMark + " Resolved ip = {}", ip);
				this.model.sendResolvedIp(ip);
			}catch(UnknownHostException ex){
				LOG.error("", ex);
			}
		} finally {
			this.model.tcpSendInProcess(false);
		}
	}
	
	private void exchange(ComPacket packet) throws IOException{
		TcpHeader header = new TcpHeader(packet.getPacketBody());
		LOG.info(logMark + " [TCP] header: {}", header);
		
		//get body
		byte[] tcpBody = new byte[packet.getPacketBody().length - 40];
		System.arraycopy(packet.getPacketBody(), 40
				, tcpBody, 0, tcpBody.length);
		// Example with last number 3: fragment 1 clears the buffer and stores its header, fragment
		// 2 appends, and fragment 3 appends and triggers the send. A fragment numbered above the
		// last is still appended but only logged.
		if(header.getSeqNo() == 1){
			LOG.info(logMark + " [TCP] start packages");
			tcpBodyOut.reset();
			this.tcpHeader = header;
		}
		tcpBodyOut.write(tcpBody);
		
		if (header.getSeqNo().equals(header.getArcNo())){
			sendPacket();
		}else if (header.getSeqNo() > header.getArcNo()){
			LOG.error(logMark + " [TCP] try write seq = {} of arc = {}", header.getSeqNo(), header.getArcNo());
		}
	}

	private long lastResolveTime = 0;
	
	private void sendPacket() {
		LOG.info(logMark + " [TCP] send");
		
		Socket requestSocket = null;
		
		try{
			try{
				this.model.tcpSendInProcess(true);
				if(this.tcpHeader.getDstIp().equals("0.0.0.0")){
					this.model.sendFailTcpCommandToPhysic();
					resolve();
				}else{
					requestSocket = new Socket();
					if(socketTimeout > 0){
						requestSocket.setSoTimeout(socketTimeout);
					}
					SocketAddress socketAddress = new InetSocketAddress(this.tcpHeader.getDstIp(), this.tcpHeader.getDstPort());
					requestSocket.connect(socketAddress, socketTimeout);
					send(new  BufferedOutputStream(requestSocket.getOutputStream()));
					// Auto-answer is switched off between writing the request and reading the
					// reply.
					this.model.setAutoAnswerMode(false);
					read(new BufferedInputStream(requestSocket.getInputStream()));
				}
				this.model.resetTcpFailSendCount();
			}catch (Exception ex){
				this.model.tcpFailSend(ex.getMessage());
				LOG.error(logMark + " ", ex);
				this.model.sendFailTcpCommandToPhysic();
				// Example: a failure 10 s after the last `resolve()` does not request the URL
				// again; one 31 s after does.
				if(System.currentTimeMillis() - lastResolveTime > resolveTimeout){
					resolve();
				}
			}
		}finally{
			this.model.tcpSendInProcess(false);
			// Closing the socket also closes the streams wrapped around it.
			if(requestSocket!=null){
				try{
					requestSocket.close();
				}catch(IOException ex){
					LOG.error("", ex);
				}
			}
		}
	}

	private void send(OutputStream out) throws IOException {
		LOG.info(logMark + " [TCP] write stream: {}", tcpBodyOut.toByteArray().length);
		out.write(tcpBodyOut.toByteArray());
		out.flush();
	}

	protected void read(InputStream in) throws IOException {

		LOG.info(logMark + " [TCP] read stream");
		// The head is read first because the body length is taken from it.
		byte[] head = readSocketStream(in, HEADER_SIZE , "head");

		int messageLength = getPacketLength(head);
		LOG.info(logMark + " [TCP] Get answer head from Server, message length: {}", messageLength);
		
		byte[] data = readSocketStream(in, messageLength , "body");
		
		LOG.info(logMark + " [TCP] response read end");
		
		ByteArrayOutputStream fullOut = new ByteArrayOutputStream(head.length + data.length);
		fullOut.write(head);
		fullOut.write(data);

		// `Integer.valueOf` throws on a non-numeric version, and the error propagates out of
		// `sendPacket`'s handler.
		boolean piritWithOutHex = Integer.valueOf(model.getKktVersion())<PiritVersionBarrier;
		boolean fm16WithOutHex = Integer.valueOf(model.getKktVersion())>fm16VersionBarrier;

		// The non-short-circuit `|` evaluates all three flags. Example: version 500 gives two
		// plain responses even when hex data is on, while version 580 with hex on gives one hex
		// command.
		if(!model.isHexData() | piritWithOutHex | fm16WithOutHex) {
			this.model.responseTCP(getResponseTcpCommand(fullOut));
			this.model.responseTCP(getResponse(fullOut));
		} else{
			this.model.responseTCP(getResponseNewTcpCommand(fullOut, head.length));
		}
	}

	/**
	 * The payload is the decimal total size, FS, the hex text of the full response, FS, and the
	 * decimal head size. For example, a 30-byte head plus a 12-byte body gives "42", FS, the hex,
	 * FS, "30".
	 */
	private ComPacket getResponseNewTcpCommand(ByteArrayOutputStream response, int headSize)  throws IOException {

		String responceSize = String.valueOf(response.size());
		String ofdHEXdata = ComUtils.bytesToHexForOfd(response.toByteArray());
		String stringHeaderSize = String.valueOf(headSize);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(responceSize.getBytes());
		baos.write(PackageReader.FS);
		baos.write(ofdHEXdata.getBytes());
		baos.write(PackageReader.FS);
		baos.write(stringHeaderSize.getBytes());

		ComPacket result = ProxyModel.makeCommand(119, (byte) 118, ComPacket.STATUS.PACKET,
				baos.toString());
		result.setPauseAfterSend(100L);
		LOG.info("[TCP] response HEX command (size = {}): {}", response.size(),ofdHEXdata);
		return result;
	}

	/**
	 * This command carries only the decimal byte count of the response; `getResponse` supplies the
	 * bytes themselves.
	 */
	private ComPacket getResponseTcpCommand(ByteArrayOutputStream response)  throws IOException{
		ComPacket result = ProxyModel.makeCommand(132, (byte) 118, ComPacket.STATUS.TCP,
				""+response.size());
		result.setPauseAfterSend(100L);
		LOG.info(logMark + " [TCP] response command (size = {}): {}", response.size(),new ByteArrayLog(result.getPacketBody()));
		return result;
	}

	private ComPacket getResponse(ByteArrayOutputStream response)  throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The response header is built from the stored request header and placed before the head
		// and body read from the server.
		TcpHeader responceTcpHeader = new TcpHeader(this.tcpHeader.asResponce());
		baos.write(responceTcpHeader.getBody());
		baos.write(response.toByteArray());

		ComPacket resultBody = new ComPacket(baos.toByteArray(), ComPacket.STATUS.TCP, null, null, null);
		LOG.info(logMark + " [TCP] response body (size = {}): {}", response.size(), new ByteArrayLog(baos.toByteArray()));
		return resultBody;
	}

	/**
	 * Loops until exactly `partSize` bytes are read. End of stream raises an IOException.
	 * Zero-byte reads count toward a 30 s idle limit, and any read that returns data restarts that
	 * timer. A blocked read is also bounded by the socket timeout.
	 */
	private byte[] readSocketStream(InputStream is, int partSize , String description) throws IOException {
		byte[] head = new byte[partSize ];
		int allCount = 0;
		long timeOutStart = System.currentTimeMillis();
		while(is.available() >= 0){
			int read = is.read(head, allCount, partSize - allCount);
			allCount += read;
			if(read ==-1 ){
				throw new IOException(logMark + " read TCP " + description + " fail");
			}else if(read==0){
				if(timeOutStart + 30000 < System.currentTimeMillis()){
					throw new IOException(logMark + " Timeout get answer " + description + " from Server");
				}
			}else{
				timeOutStart = System.currentTimeMillis();
			}
			if(allCount >= partSize){
				break;
			}
		}

		if(allCount == partSize){
			return head;
		}else{
			throw new IOException(logMark + " Can't get answer " + description + " from Server, get " + allCount + " bytes");
		}
	}

	/**
	 * The length is a little-endian unsigned 16-bit value, 0–65535; for example bytes 0x10, 0x02
	 * give 0x0210 = 528.
	 */
	private static int getPacketLength(byte[] buffer){
		return (buffer[24]&0x00FF)|(buffer[25]&0x00FF)<<8;
	}
	
	private void resolve() {
		// The time is recorded before the request, so the limit in `sendPacket` measures from this
		// call.
		lastResolveTime = System.currentTimeMillis();
		this.model.sendGetUrlCommand();
	}
}
