/*
 * Holds one frame collected by PackageReader: the raw bytes, the reader state at the moment it was
 * built, the frame number and command taken from the header, and an optional TCP header. The text
 * getters scan the raw bytes for the STX, ETX and FS markers defined in PackageReader and decode
 * the chosen slice as cp866. Each getter returns an empty string when the markers are not where it
 * needs them. checkTcpCrc validates a TCP reply, and equals and hashCode cover all six data
 * fields.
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
     * The logger belongs to each instance and is named after the runtime class, so a subclass logs
     * under its own name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * PACKET means inside an STX frame and TCP means a TCP header is being read. END and ENDTCP
     * mean a frame or TCP block has been completed, and ERROR follows an unexpected byte or an
     * idle timeout.
     */
    public static enum STATUS {
        PACKET, END, TCP, ENDTCP, ERROR
    }

    /**
     * These are the raw received bytes with the markers included. They must be non-null for
     * testCommand and for every text getter.
     */
    private byte[] packetBody;

    private STATUS status;

    // номер пакета
    private Byte packetId;
    private String packetCommand;

    private TcpHeader tcpHeader;
    /**
     * Neither constructor sets this, so it stays null until setPauseAfterSend is called. It still
     * takes part in equals and hashCode.
     */
    private Long pauseAfterSend;

    /**
     * Wraps a bare byte array as a finished (END) packet with no id, command or TCP header.
     */
    public ComPacket(byte[] packetBody) {
        this(packetBody, STATUS.END, null, null, null);
    }

    public ComPacket(byte[] packetBody, STATUS status, Byte packetId, String packetCommand, TcpHeader tcpHeader) {
        this.packetBody = packetBody;
        this.status = status;
        this.packetId = packetId;
        this.packetCommand = packetCommand;
        this.tcpHeader = tcpHeader;
    }

    /**
     * True only for a one-byte body equal to the given control byte. For example, body {0x06}
     * matches testCommand(PackageReader.ACK).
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

    /**
     * Scans up to the first ETX or FS, remembering the last STX before it. It then skips the STX
     * plus five service bytes and decodes the rest up to the terminator. Example: STX at 0 and ETX
     * at 10 give a 4-byte value from indices 6 to 9.
     */
    public String getPacketValue() {

        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;

        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.ETX || b == PackageReader.FS) {
                etxIndex = i;
                break;
            }
        }
        // пропускаем служебные байты после STX
        int skipFirst = 5;
        // Needs an STX and a terminator at least six bytes after it; with exactly six the value is
        // empty. Otherwise the empty string is returned.
        if (etxIndex - skipFirst > stxIndex && stxIndex >= 0) {
            byte[] value = new byte[etxIndex - stxIndex - skipFirst - 1];
            System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
            try {
                result = new String(value, "cp866");
            } catch (UnsupportedEncodingException ex) {
                LOG.error("", ex);
            }
        }

        return result;
    }

    /**
     * Returns the two bytes that follow the STX and three service bytes, that is indices stx+4 and
     * stx+5. Example: STX at 0 and ETX at 8 give bytes 4 and 5. The added length check keeps the
     * copy inside the array.
     */
    public String getErrorCodeValue() {
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;

        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.ETX || b == PackageReader.FS) {
                etxIndex = i;
                break;
            }
        }
        // пропускаем первые три
        int skipFirst = 3;
        if (etxIndex - skipFirst > stxIndex && stxIndex >= 0
                && stxIndex + skipFirst + 1 + 2 <= packetBody.length) {
            byte[] value = new byte[2];
            System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
            try {
                result = new String(value, "cp866");
            } catch (UnsupportedEncodingException ex) {
                LOG.error("", ex);
            }
        }

        return result;
    }

    /**
     * Returns the text between the first FS and the next FS, without regard to STX or ETX.
     * Example: FS at 7 and 15 yield bytes 8 to 14. With no second FS the result is empty.
     */
    public String getSerialNumberValue() {
        String result = "";
        int stxIndex = -1;
        int startFsIndex = -1;
        int endFsIndex = -1;
        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.FS) {
                startFsIndex = i;
                break;
            }
        }
        // The startFsIndex >= 0 condition skips this second scan when no FS was found.
        for (int i = startFsIndex + 1; startFsIndex >= 0 && i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.FS) {
                endFsIndex = i;
                break;
            }
        }
        if (startFsIndex >= 0 && endFsIndex > startFsIndex) {
            byte[] value = new byte[endFsIndex - startFsIndex - 1];
            System.arraycopy(packetBody, startFsIndex + 1, value, 0, value.length);
            try {
                result = new String(value, "cp866");
            } catch (UnsupportedEncodingException ex) {
                LOG.error("", ex);
            }
        }

        return result;
    }

    /**
     * Index 0 is handed to getPacketValue. Other indices select FS-delimited pieces between the
     * STX and the first ETX; in this method FS does not end the first scan.
     */
    public String getPacketValueByIndex(int number) {

        if (number == 0) {
            return getPacketValue();
        }

        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        int fsIndexPrevios = 0;
        int fsIndexNext = 6;
        int indexNumber = 0;
        for (int i = 0; i < packetBody.length; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            }
            else if (b == PackageReader.ETX) {
                etxIndex = i;
                break;
            }
        }
        if (stxIndex < 0 || etxIndex < 0) {
            return result;
        }
        // Example with STX at 0 and FS at 10, 15 and 20: for number 1, indexNumber reaches 2 at
        // the FS at 15, giving bytes 11 to 14. A field is read only after the (number+1)-th FS
        // closes it, so a last field ended by ETX instead of FS is not returned.
        for (int i = stxIndex; i < etxIndex; i++) {
            byte b = packetBody[i];
            if (b == PackageReader.FS) {
                fsIndexPrevios = fsIndexNext;
                fsIndexNext = i;
                indexNumber++;
            }
            // This branch stays true for every byte up to the next FS, so the same slice is copied
            // again until indexNumber moves past the requested index.
            if (indexNumber - 1 == number) {
                int valueStart = stxIndex + fsIndexPrevios + 1;
                int valueLength = fsIndexNext - fsIndexPrevios - 1;
                // This guard keeps arraycopy inside the body; if it fails, the result stays empty.
                if (valueLength >= 0 && valueStart >= 0 && valueStart + valueLength <= packetBody.length) {
                    byte[] value = new byte[valueLength];
                    System.arraycopy(packetBody, valueStart, value, 0, value.length);
                    try {
                        result = new String(value, "cp866");
                    } catch (UnsupportedEncodingException e) {
                        LOG.error("Error get value {} from packet: {}", number, this);
                    }
                }
            }
            else if (b == PackageReader.ETX) {
                etxIndex = i;
                return result;
            }
        }
        return result;
    }

    public STATUS getStatus() {
        return status;
    }

    public Byte getPacketId() {
        return packetId;
    }

    public String getPacketCommand() {
        return packetCommand;
    }

    public void setTcpHeader(TcpHeader tcpHeader) {
        this.tcpHeader = tcpHeader;
    }

    public TcpHeader getTcpHeader() {
        return tcpHeader;
    }

    /**
     * Проверка CRC ответа на TCP-запрос
     *
     * @return true - если CRC верный или для проверки не хватает данных, false - если CRC не верный
     */
    public boolean checkTcpCrc() {
        boolean result = true;
        // Byte 10 carries the expected checksum. Bytes 10 and 11 are cleared in place before
        // ComUtils.byteCrc runs over the whole body, so the body keeps those zeros afterwards.
        // Bodies of 11 bytes or fewer count as valid.
        if (packetBody != null && packetBody.length > 11) {
            byte expectedCrc = packetBody[10];
            packetBody[11] = 0;
            packetBody[10] = 0;
            byte actualCrc = ComUtils.byteCrc(packetBody);
            result = expectedCrc == actualCrc;
        }

        return result;
    }

    public Long getPauseAfterSend() {
        return pauseAfterSend;
    }

    public void setPauseAfterSend(Long pauseAfterSend) {
        this.pauseAfterSend = pauseAfterSend;
    }

    @Override
    public String toString() {
        int id = 0;
        if (packetId != null) {
            // The mask shows the id as unsigned, so byte -1 prints as 255; a null id prints as 0.
            id = packetId & 0xFF;
        }
        return "ComPacket{" +
                "Id=" + id +
                ", command=" + packetCommand +
                ", status=" + status +
                ", tcpHeader=" + tcpHeader +
                " - " + new ByteArrayLog(packetBody) +
                '}';
    }

    /**
     * Compares the body by content and the other five fields with null-safe equality, matching
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComPacket)) {
            return false;
        }

        ComPacket packet = (ComPacket) o;

        if (!Arrays.equals(packetBody, packet.packetBody)) {
            return false;
        }
        if (status != packet.status) {
            return false;
        }
        if (packetId != null ? !packetId.equals(packet.packetId) : packet.packetId != null) {
            return false;
        }
        if (packetCommand != null ? !packetCommand.equals(packet.packetCommand) : packet.packetCommand != null) {
            return false;
        }
        if (tcpHeader != null ? !tcpHeader.equals(packet.tcpHeader) : packet.tcpHeader != null) {
            return false;
        }
        return pauseAfterSend != null ? pauseAfterSend.equals(packet.pauseAfterSend) : packet.pauseAfterSend == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals, using the usual multiplier of 31. The body hash
        // depends on its contents, so changing the array through checkTcpCrc or setPacketBody
        // changes the hash.
        int result = Arrays.hashCode(packetBody);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (packetId != null ? packetId.hashCode() : 0);
        result = 31 * result + (packetCommand != null ? packetCommand.hashCode() : 0);
        result = 31 * result + (tcpHeader != null ? tcpHeader.hashCode() : 0);
        result = 31 * result + (pauseAfterSend != null ? pauseAfterSend.hashCode() : 0);
        return result;
    }
}
