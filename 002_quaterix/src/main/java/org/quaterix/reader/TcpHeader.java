/*
 * Parses a 40-byte header block into addresses, ports, a length and two 32-bit counters, and keeps
 * a copy of those bytes so asResponse can rewrite them into a reply header with the endpoints
 * swapped. Multi-byte numbers are read and written low byte first, and each address is four bytes
 * shown as a dotted decimal string.
 */
package org.quaterix.reader;

import java.util.Arrays;

public class TcpHeader {
    private int len;
    private int srcPort;
    private int dstPort;
    private String srcIp;
    private String dstIp;
    private Long seqNo;
    private Long arcNo;

    /**
     * Copy of the first 40 input bytes that this object keeps; asResponse edits this array in
     * place and getBody hands out the same array.
     */
    private byte[] headBody = new byte[40];

    public TcpHeader(byte[] b) {
        // Throws IndexOutOfBoundsException if b holds fewer than 40 bytes; bytes past 40 are not
        // kept.
        System.arraycopy(b, 0, headBody, 0, headBody.length);

        len = readInt(b, 2);
        srcPort = readInt(b, 20);
        dstPort = readInt(b, 22);
        srcIp = readIpAddr(b, 12);
        dstIp = readIpAddr(b, 16);
        seqNo = readLong(b, 24);
        arcNo = readLong(b, 28);
    }

    private int readInt(byte[] source, int addr) {
        // Low byte first: bytes 0x34, 0x12 give 0x1234 = 4660; masking with 0xFF stops negative
        // bytes from sign-extending.
        return (source[addr] & 0xFF) + ((source[addr + 1] & 0xFF) << 8);
    }

    private long readLong(byte[] source, int addr) {
        // The top byte is shifted as a long so values above 0x7FFFFFFF stay positive: bytes FF FF
        // FF FF give 4294967295.
        return (source[addr] & 0xFF) + ((long) (source[addr + 1] & 0xFF) << 8) + ((source[addr + 2] & 0xFF) << 16)
                + ((long) (source[addr + 3] & 0xFF) << 24);
    }

    private void writeInt(byte[] source, int addr, int value) {
        source[addr] = (byte) (value & 0xFF);
        source[addr + 1] = (byte) (value >> 8 & 0xFF);
    }

    private void writeLong(byte[] source, int addr, long value) {
        source[addr] = (byte) (value & 0xFF);
        source[addr + 1] = (byte) (value >> 8 & 0xFF);
        source[addr + 2] = (byte) (value >> 16 & 0xFF);
        source[addr + 3] = (byte) (value >> 24 & 0xFF);
    }

    private String readIpAddr(byte[] source, int addr) {
        return "" + (source[addr] & 0xFF) + '.' + (source[addr + 1] & 0xFF) + '.' + (source[addr + 2] & 0xFF) + '.'
                + (source[addr + 3] & 0xFF);
    }

    public int getLen() {
        return len;
    }

    public Long getSeqNo() {
        return seqNo;
    }

    public Long getArcNo() {
        return arcNo;
    }

    public int getDstPort() {
        return dstPort;
    }

    public String getDstIp() {
        return dstIp;
    }

    public byte[] getBody() {
        return headBody;
    }

    public byte[] asResponse(int length) {
        byte[] result = headBody;
        // All four ranges are copied out before any write, because the writes below overwrite the
        // very ranges being swapped.
        byte[] sourceHost = Arrays.copyOfRange(result, 12, 16);
        byte[] sourcePort = Arrays.copyOfRange(result, 20, 22);
        byte[] destinationHost = Arrays.copyOfRange(result, 16, 20);
        byte[] destinationPort = Arrays.copyOfRange(result, 22, 24);
        System.arraycopy(sourceHost, 0, result, 16, 4);
        System.arraycopy(sourcePort, 0, result, 22, 2);
        System.arraycopy(destinationHost, 0, result, 12, 4);
        System.arraycopy(destinationPort, 0, result, 20, 2);
        // Both counters become 1, written as bytes 01 00 00 00; the parsed fields of this object
        // keep their old values.
        writeLong(result, 24, 1);
        writeLong(result, 28, 1);
        writeInt(result, 2, length);
        return result;
    }

    @Override
    public String toString() {
        return "TcpHeader{" +
                "len=" + len +
                ", srcPort=" + srcPort +
                ", dstPort=" + dstPort +
                ", srcIp=" + srcIp +
                ", dstIp=" + dstIp +
                ", seqNo=" + seqNo +
                ", arcNo=" + arcNo +
                '}';
    }
}
