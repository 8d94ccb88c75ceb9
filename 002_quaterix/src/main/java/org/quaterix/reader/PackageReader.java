/*
 * Incremental state machine that turns arbitrary chunks of stream bytes into `ComPacket` frames.
 * `write` appends each byte to a running body. In an idle state (`ERROR`, `END` or `ENDTCP`) a
 * byte decides whether an `STX` frame, a single-byte control packet, a TCP-like frame or a stray
 * byte follows. `parsePacket` and `parseTCP` then consume bytes until the frame completes, and
 * `pushPacket` hands it to the listener and clears the per-frame fields. State persists between
 * calls, so one frame may span several chunks; a gap of more than 30 seconds discards any partial
 * data.
 */
package org.quaterix.reader;

import java.io.ByteArrayOutputStream;

import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket.STATUS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageReader {
    private static final Logger LOG = LoggerFactory.getLogger(PackageReader.class);

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;
	public static final byte CANCEL_DC3 = 0x13;
	public static final byte FS = 0x1C;

    public static final byte EOT = 0x04;
    public static final byte ENQ = 0x05;
    public static final byte TCP = 0x45;

    private PackageReaderListener listener;
    /**
     * Starting in `ERROR`, an idle state, makes the first byte ever written act as a frame start.
     */
    private STATUS status = STATUS.ERROR;
    private Byte crc;
    private Integer packetId;
    private String packetCommand = "";
    private boolean isEtx = false;
    /**
     * The first 40 bytes of a TCP-like frame are collected here; once full, they are parsed into
     * `tcpHeader`, whose length decides where the frame ends.
     */
    private byte[] tcpHeaderSource = new byte[40];
    private int tcpHeaderIndex;
    private TcpHeader tcpHeader;

    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * Zero makes the first `write` take the timeout branch; the body is empty then, so only the
     * status is reset.
     */
    private long lastPacketTime = 0;

    private int tcpLen;
    private boolean virtual;
    private String prefix;

    public PackageReader(boolean virtual, PackageReaderListener listener) {
        this.virtual = virtual;
		this.listener = listener;
	}

	/**
	 * Returns a snapshot of the bytes accumulated since the last completed frame, with the current
	 * status, so a caller sees `PACKET` or `TCP` while a frame is still incomplete.
	 */
	public ComPacket write(byte[] stream, int length) {
        // 30 sec without readed packets
        if(System.currentTimeMillis() - lastPacketTime > 30000) {
            status = STATUS.ERROR;

            if (body.size() > 0) {
                LOG.info("Timeout reset stack of readed data, stack was not empty: {}", ByteArrayLog.onlyHex(body.toByteArray()));
                body.reset();
                packetId = null;
                packetCommand = "";
                prefix = "";
            }
        }
        lastPacketTime = System.currentTimeMillis();

		for (int i=0; i<length; i++) {
    		byte b = stream[i];
            // The byte is appended before it is classified, so the byte that completes a frame is
            // included in the pushed packet.
            body.write(b);
    		if (status == STATUS.ERROR || status == STATUS.END || status == STATUS.ENDTCP) {
                // Cleared on each idle byte so a finished TCP frame's header is not attached to
                // the next packet.
                tcpHeader = null;
    			if (b == STX) {
                    tcpHeaderIndex = 0;
    				// start packet
    				isEtx = false;
    				status = STATUS.PACKET;
                }
                else if (b == ENQ || b == ACK) {
                    status = STATUS.END;
                    pushPacket();
    			} else if (likeTcpPacket(stream, b, i, length)) {
                    status = STATUS.TCP;
                    tcpHeaderIndex = 0;
                    tcpHeaderSource[tcpHeaderIndex] = b;
    			} else {
    				// Any other idle byte is pushed at once, normally as a one-byte `ERROR`
    				// packet, because the body was reset by the previous push.
    				status = STATUS.ERROR;
                    pushPacket();
    			}
    		}

    		else if (status == STATUS.PACKET) {
    			parsePacket(b);
            }
    		else if (status == STATUS.TCP) {
                parseTCP(b);
            }
		}
		return new ComPacket(body.toByteArray(), status, packetId, packetCommand, tcpHeader);
	}

    /**
     * TCP packet starts with
     *    \x45\x00... (minimal, single byte)
     *    \x45\x00\x00\x28... (standatd)
     */
    private boolean likeTcpPacket(byte[] stream, byte b, int i, int length) {
        // `&&` binds tighter than `||`: true for a lone `TCP` byte in a one-byte chunk, or when
        // the next byte of the same chunk is zero, e.g. `[0x45, 0x00, ...]` at i = 0.
        return b == TCP && (length == 1 || length >= i + 2 && stream[i+1] == '\0');
    }

    /**
     * Listener failures are logged and swallowed so parsing continues; the reset still happens.
     * The status is left as is, and every status that reaches this method is an idle one.
     */
    private void pushPacket() {
        if (listener != null)
            try {
                listener.command(new ComPacket(body.toByteArray(), status, packetId, packetCommand, tcpHeader));
            } catch (Throwable e) {
                LOG.error("", e);
            }

        packetId = null;
        packetCommand = "";
        prefix = "";
        body.reset();
    }

    /**
     * A frame reads `STX`, header bytes, data, `ETX`, a checksum byte and one more byte, and it is
     * pushed on that last byte. Each `ETX` restarts this tail. In virtual mode the first four
     * bytes after `STX` form the prefix; then one byte gives the packet id and the next two the
     * command. Later data bytes only go into the body.
     */
    private void parsePacket(byte b) {
        if (b == ETX) {
            isEtx = true;
            crc = null;
        }
        else {
            if (isEtx) {
                if (crc == null) {
                    crc = b;
                } else {
                    status = STATUS.END;
                    pushPacket();
                }
            } else if (virtual && prefix == null) {
                prefix = "" + (char) b; // first char is a prefix
            } else if (virtual && prefix.length() < 4) {
                prefix += "" + (char)b; // second, third, and fourth char are a part of prefix (supposing 4 char lenght)
            } else if (packetId == null) {
                // Stored unsigned: a byte of 0xFF becomes 255.
                packetId = b & 0xff;
            } else if (packetCommand == null || packetCommand.isEmpty()) {
                packetCommand = "" + (char) b;
            } else if (packetCommand.length() == 1) {
                packetCommand = packetCommand + "" + (char) b;
            }
        }
    }

    /**
     * Index 0 was filled by `write`, so bytes 1..39 complete the header, which is parsed on the
     * 40th byte. The frame ends at max(40, `tcpLen`) bytes: with `tcpLen` 60, it ends on the 60th
     * byte; with 20, it ends on the 40th. Bytes beyond 40 only go into the body.
     */
    private void parseTCP(byte b) {
        tcpHeaderIndex++;
        if (tcpHeaderIndex < tcpHeaderSource.length) {
            tcpHeaderSource[tcpHeaderIndex] = b;
            if (tcpHeaderIndex == tcpHeaderSource.length-1) {
                tcpHeader = new TcpHeader(tcpHeaderSource);
                tcpLen = tcpHeader.getLen();
            }
        }
        if (tcpHeaderIndex >= tcpHeaderSource.length-1 && tcpHeaderIndex >= tcpLen-1) {
            status = STATUS.ENDTCP;
            pushPacket();
        }
    }

}
