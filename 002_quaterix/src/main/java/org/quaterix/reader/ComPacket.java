/*
 * Holds one framed message read from a device stream, together with the status, packet id, command
 * and TCP header that `PackageReader` recorded for it. Its extraction methods each scan the body
 * for the `STX` start byte and an `ETX` or `FS` delimiter, copy the bytes between fixed offsets
 * and decode them as cp866. Three shared constant instances represent single-byte control replies
 * that `testCommand` can match against. Equality and hashing cover the body contents and the frame
 * metadata.
 */
package org.quaterix.reader;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.quaterix.com.ByteArrayLog;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComPacket {

    /**
     * Shared instances; each body is a one-byte array, so `testCommand` on them succeeds only for
     * that one byte.
     */
    public static final ComPacket ACK_PACKET = new ComPacket(new byte[] { PackageReader.ACK });
	public static final ComPacket NAK_PACKET = new ComPacket(new byte[] { PackageReader.NAK });
	public static final ComPacket DC3_PACKET = new ComPacket(new byte[] { PackageReader.CANCEL_DC3 });
    
    protected final transient Logger LOG = LoggerFactory.getLogger(getClass().getName());


    /**
     * `PackageReader` sets these: `PACKET` and `TCP` while a frame is being read, `END` and
     * `ENDTCP` when one is complete, and `ERROR` for stray bytes or after a timeout.
     */
    public enum STATUS {PACKET, END, TCP, ENDTCP, ERROR}

    private ComPacket bodyPacket;
	private byte[] packetBody;
	private STATUS status;
    private Integer packetId;
    private String packetCommand;
    private TcpHeader tcpHeader;

    private int recipientNumber = 1;

    /**
     * Marks the packet as complete (`END`) with no id, command or TCP header.
     */
    public ComPacket(byte[] packetBody) {
    	this(packetBody, STATUS.END, null, null);
	}

	public ComPacket(byte[] packetBody, STATUS status, Integer packetId, String packetCommand) {
	   this(packetBody, status, packetId, packetCommand, null);
	}
	public ComPacket(byte[] packetBody, STATUS status, Integer packetId, String packetCommand, TcpHeader tcpHeader) {
		this.packetBody = packetBody;
		this.status = status;
		this.packetId = packetId;
		this.packetCommand = packetCommand;
		this.tcpHeader = tcpHeader;
	}

    public TcpHeader getTcpHeader() {
        return tcpHeader;
    }

    /**
     * True only for a body of exactly one byte equal to `shortCommand`; longer bodies never match,
     * even if they start with it.
     */
    public boolean testCommand(byte shortCommand) {
        return packetBody.length == 1 && packetBody[0] == shortCommand;
    }

    public void setPacketBody(byte[] packetBody) {
        this.packetBody = packetBody;
    }

    public byte[] getPacketBody() {
        return packetBody;
    }
    public int getRecipientNumber() {
        return recipientNumber;
    }
    public void setRecipientNumber(int recipientNumber) {
        this.recipientNumber = recipientNumber;
    }
    /**
     * `stxIndex` ends as the last `STX` before the first `ETX`/`FS`. The five bytes after it are
     * skipped and the rest up to the delimiter is decoded. With `STX` at 0 and `ETX` at 10, the
     * value has length 10-0-5-1 = 4 and is taken from bytes 6..9. With no delimiter, or the
     * delimiter within five bytes of `STX`, it returns an empty string; with the delimiter exactly
     * six bytes after `STX` it returns an empty string too, because the length is 0.
     */
    public String getPacketValue() {
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        for (int i=0; i<packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.ETX || b == PackageReader.FS) {
                etxIndex = i;
                break;
            }
        }
        int skipFirst = 5;
        if (etxIndex-skipFirst > stxIndex && stxIndex >= 0) {
            byte[] value = new byte[etxIndex-stxIndex-skipFirst-1];
            System.arraycopy(packetBody, stxIndex+skipFirst+1, value, 0, value.length);
    		try {
    		    result = new String(value, "cp866");
            } catch (UnsupportedEncodingException ex) {
            	LOG.error("", ex);
    		}
        }
        return result;
    }
		
    /**
     * Reads a fixed two-byte code that starts four bytes after `STX`: with `STX` at 0, it decodes
     * bytes 4 and 5. It returns "" unless a delimiter lies more than three bytes after `STX`.
     */
    public String getErrorCodeValue() {
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        for (int i=0; i<packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.ETX || b == PackageReader.FS) {
                etxIndex = i;
                break;
            }
        }
        int skipFirst = 3;
        if (etxIndex-skipFirst > stxIndex && stxIndex >= 0) {
            byte[] value = new byte[2];
            System.arraycopy(packetBody, stxIndex+skipFirst+1, value, 0, value.length);
    		try {
                result = new String(value, "cp866");
            } catch (UnsupportedEncodingException ex) {
            	LOG.error("", ex);
    		}
        }
        return result;
    }
	
    // error code 00 in reponse means success response
    public boolean isSuccessResponse() {
        // A body without a recognisable frame yields "", so it counts as not successful.
        return "00".equals(getErrorCodeValue());
    }

    /**
     * Returns the bytes strictly between the first and second `FS` in the body; the `STX` position
     * is recorded but plays no part in the result. With `FS` at 7 and 12, it decodes bytes 8..11.
     */
    public String getSerialNumberValue() {
        String result = "";
        int stxIndex = -1;
        int startFsIndex = -1;
        int endFsIndex = -1;
        for (int i=0; i<packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.FS) {
                startFsIndex = i;
                break;
            }
        }
        for (int i=startFsIndex+1; i<packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.FS) {
                endFsIndex = i;
                break;
            }
        }
        if (endFsIndex < 0) {
            return result; // no field between two separators
        }
        byte[] value = new byte[endFsIndex - startFsIndex - 1];
        System.arraycopy(packetBody, startFsIndex + 1, value, 0, value.length);
        try {
            result = new String(value, "cp866");
        } catch (UnsupportedEncodingException ex) {
            LOG.error("", ex);
        }
        return result;
    }
    
    /**
     * Index 0 delegates to `getPacketValue`. Otherwise it counts `FS` bytes between `STX` and
     * `ETX` and returns the field that ends at the (number+1)-th `FS`. Tracing `STX` at 0, `FS` at
     * 10 and 15, `ETX` at 20, with number 1: at i=10 the positions become (6,10) and the count 1.
     * At i=15 they become (10,15) and the count 2, so bytes 11..14 are copied. It returns "" when
     * no `ETX` is found.
     */
    public String getPacketValueByIndex(int number) {
        if (number == 0)
            return getPacketValue();
        
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        int fsIndexPrevios = 0;
        int fsIndexNext = 6;
        int indexNumber = 0;
        for (int i=0; i<packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.ETX) {
                etxIndex = i;
                break;
            }
        }

        for (int i=stxIndex; i<etxIndex; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.FS) {
            	fsIndexPrevios = fsIndexNext;
            	fsIndexNext = i;
            	indexNumber++;
            }

            if (indexNumber-1 == number) {
				byte[] value = new byte[fsIndexNext - fsIndexPrevios - 1];
				System.arraycopy(packetBody, stxIndex + fsIndexPrevios + 1, value, 0, value.length);
				try {
					result = new String(value, "cp866");
				} catch (UnsupportedEncodingException e) {
					LOG.error("Error get value {} from packet: {}", number, this, e);
				}
			} else if (b == PackageReader.ETX) {
                etxIndex = i;
                break;
            }
        }

        return result;
    }
	
	public STATUS getStatus() {
		return status;
	}
    public Integer getPacketId() {
        return packetId;
    }
    public String getPacketCommand() {
        return packetCommand;
    }
    
    /**
     * Treats byte 10 as the expected checksum. It zeroes bytes 10 and 11 of the body array itself
     * before computing `ComUtils.byteCrc` over the whole body, so after the call those positions
     * no longer hold the received bytes. Bodies that are null or 11 bytes long or shorter pass
     * without checking.
     */
    public boolean checkTcpCrc() {
        boolean result = true;
        if (packetBody != null && packetBody.length > 11) {
            byte lastValue = packetBody[10];
            packetBody[11] = 0;
            packetBody[10] = 0;
            byte crc = ComUtils.byteCrc(packetBody);
            result = lastValue == crc;
        }
        return result;
    }

    public void setBodyPacket(ComPacket bodyPacket) {
        this.bodyPacket = bodyPacket;
    }
    public ComPacket getBodyPacket() {
        return bodyPacket;
    }

    @Override
    public String toString() {
        // Packets carrying a TCP header print their status, the header and a hex dump, before any
        // of the id/command checks below.
        if (tcpHeader != null) {
            return "packet status=" + status + ", " + tcpHeader + ": " + ByteArrayLog.onlyHex(packetBody);
        }
        int id = 0;
        // Masked to 0..255 for display, e.g. a stored id of 200 prints as `#200`.
        if (packetId != null) id = packetId & 0xFF;
        // single-byte packet: ACK, NAK or DC3
        if (id == 0 && (packetCommand == null || packetCommand.isEmpty()) && packetBody.length == 1) {
            return String.format("0x%02X", packetBody[0]);
        }
        // `PackageReader` stores the command as "" rather than null, so its packets reach this
        // branch only when the id is non-zero.
        if (id != 0 || packetCommand != null) {
            return "#"+ id + " " + packetCommand + " " + bodyToString();
        }
        return bodyToString().toString();
    }

    /**
     * TCP frames are shown as plain hex; other statuses use `ByteArrayLog`'s own rendering of the
     * bytes.
     */
    private ByteArrayLog bodyToString() {
        return status == STATUS.ENDTCP || status == STATUS.TCP? ByteArrayLog.onlyHex(packetBody) : new ByteArrayLog(packetBody);
    }

    /**
     * Compares body contents with `Arrays.equals` plus status, id, command and TCP header.
     * `bodyPacket` and `recipientNumber` are ignored, and `hashCode` uses the same five fields, so
     * the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComPacket)) return false;

        ComPacket packet = (ComPacket) o;

        if (!Arrays.equals(packetBody, packet.packetBody)) return false;
        if (status != packet.status) return false;
        if (packetId != null ? !packetId.equals(packet.packetId) : packet.packetId != null) return false;
        if (packetCommand != null ? !packetCommand.equals(packet.packetCommand) : packet.packetCommand != null)
            return false;
        if (tcpHeader != null ? !tcpHeader.equals(packet.tcpHeader) : packet.tcpHeader != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(packetBody);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (packetId != null ? packetId.hashCode() : 0);
        result = 31 * result + (packetCommand != null ? packetCommand.hashCode() : 0);
        result = 31 * result + (tcpHeader != null ? tcpHeader.hashCode() : 0);
        return result;
    }
}
