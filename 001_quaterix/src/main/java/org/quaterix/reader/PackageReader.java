package org.quaterix.reader;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A byte-stream state machine that cuts frames. All state lives in the instance and carries over
 * between write calls, so each stream needs its own reader.
 */
public class PackageReader {

    private static final Logger LOG = LoggerFactory.getLogger(PackageReader.class);

    // байт начала пакета
    public static final byte STX = 0x02;
    // байт конца пакета
    public static final byte ETX = 0x03;
    // байт подтверждения
    public static final byte ACK = 0x06;
    // байт неподтверждения
    public static final byte NAK = 0x15;
    //запрос следующего в очереди (конец отправки)
    public static final byte CANCEL_DC3 = 0x13;
    //байт FS разделитель для заголовка ответов
    public static final byte FS = 0x1C;

    //конец принятия данных
    public static final byte EOT = 0x4;
    //QUEUE сформировать запрос на очередь FDSRV...
    public static final byte ENQ = 0x5;

    //TCP header
    public static final byte TCP = 0x45;


    // обработчик очереди пакетов
    private PackageReaderListener listener;
    // тип считанных данных
    private ComPacket.STATUS status = ComPacket.STATUS.ERROR;
    // контрольная сумма пакета
    private Byte crc;
    // номер пакета
    private Byte packetId;
    // команда пакета
    private String packetCommand = "";
    // флаг окончания блока данных
    private boolean isEtx = false;
    // необходимо собрать данные для формирования заголовка ответа
    private byte[] tcpHeaderSource = new byte[40];
    // текущая позиция заполнения
    private int tcpHeaderIndex;
    // заголовок TCP-ответа
    private TcpHeader tcpHeader;

    // массив байт для накопления пакета
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    //информация о последнем пакете для этого канала
    private long lastPacketTime = 0;
    private int tcpLen;

    private boolean virtual;
    private String prefix;

    /**
     * @param virtual  пакеты начинаются с четырёхбайтового префикса
     * @param listener обработчик собранных пакетов
     */
    public PackageReader(boolean virtual, PackageReaderListener listener) {
        this.virtual = virtual;
        this.listener = listener;
    }

    /**
     * Разбирает принятые байты и возвращает текущее состояние пакета
     *
     * @param stream принятые байты
     * @param length количество принятых байт
     */
    public ComPacket write(byte[] stream, int length) {

        //если с последнего пакета прошло более 30 секунд - начнем новый
        if ((System.currentTimeMillis() - lastPacketTime) > 30 * 1000) {
            // lastPacketTime starts at 0, so the very first call also takes this reset.
            status = ComPacket.STATUS.ERROR;
            body.reset();
            packetId = null;
            packetCommand = "";
            prefix = "";
        }
        lastPacketTime = System.currentTimeMillis();

        // A header carries over between calls only while a TCP frame is still being read.
        if (status != ComPacket.STATUS.TCP) {
            tcpHeader = null;
        }

        for (int i = 0; i < length; i++) {

                byte b = stream[i];
                // Every byte, markers included, goes into body before it is classified, so pushed
                // packets start with their STX, 0x45, ENQ or ACK byte.
                body.write(b);

                // если ошибка или конец подряд
                if (status == ComPacket.STATUS.ERROR ||
                        status == ComPacket.STATUS.END ||
                        status == ComPacket.STATUS.ENDTCP) {
                    // если байт начала пакета
                    if (b == STX) {
                        tcpHeader = null;
                        tcpHeaderIndex = 0;
                        isEtx = false;
                        status = ComPacket.STATUS.PACKET;
                    }
                    // конец пакета, дошли до следующего пакета
                    else if (b == ENQ || b == ACK) {
                        status = ComPacket.STATUS.END;
                        pushPacket();
                    }
                    //если начался заголовок TCP
                    else if (b == TCP) {
                        status = ComPacket.STATUS.TCP;
                        tcpHeader = null;
                        tcpHeaderIndex = 0;
                        // The 0x45 byte itself is stored as header byte 0.
                        tcpHeaderSource[tcpHeaderIndex] = b;
                    }
                    // какой-то непонятный байт
                    else {
                        // Any other byte between frames is pushed alone with status ERROR.
                        status = ComPacket.STATUS.ERROR;
                        pushPacket();
                    }
                } else if (status == ComPacket.STATUS.PACKET) {
                    parsePacket(b);
                } else if (status == ComPacket.STATUS.TCP) {
                    parseTCP(b);
                }
        }

        // This is a snapshot. Status PACKET or TCP means the current frame is still incomplete and
        // has not been pushed.
        return new ComPacket(body.toByteArray(), status, packetId, packetCommand, tcpHeader);
    }

    /**
     * Listener failures are logged and swallowed so parsing continues. Status and tcpHeader are
     * left as they are, so the caller must set status before calling.
     */
    private void pushPacket() {
        if (listener != null) {
            try {
                listener.command(new ComPacket(body.toByteArray(), status, packetId, packetCommand, tcpHeader));
            } catch (Throwable e) {
                LOG.error("", e);
            }
        }
        packetId = null;
        packetCommand = "";
        prefix = "";
        body.reset();
    }

    /**
     * Frame layout as read: STX, four prefix bytes when virtual, packet id, two command
     * characters, data, ETX, CRC byte, then one more byte. That last byte closes the frame and is
     * pushed with it. The CRC is stored here but not checked.
     */
    private void parsePacket(byte b) {
        // если байт окончания
        if (b == ETX) {
            // A repeated ETX discards a CRC byte already taken.
            isEtx = true;
            crc = null;
        } else {
            // если после байта окончания
            if (isEtx) {
                if (crc == null) {
                    crc = b;
                } else {
                    status = ComPacket.STATUS.END;
                    pushPacket();
                }
            } else {
                //читаем префикс
                if (virtual && prefix == null) {
                    prefix = "" + ((char) b);
                } else if (virtual && prefix != null && prefix.length() < 4) {
                    prefix = prefix + "" + ((char) b);
                }
                // первый байт этого пакета - это номер пакета
                else if (packetId == null) {
                    packetId = b;
                } else {
                    // в packetCommand записан символ команды (читаем все 2 байта)
                    if (((packetCommand) != null) && !packetCommand.isEmpty()) {
                        if (packetCommand.length() == 1) {
                            packetCommand = packetCommand + "" + ((char) b);
                        }
                    } else {
                        packetCommand = "" + ((char) b);
                    }
                }
            }
        }
    }

    /**
     * Byte 0 (0x45) was stored by write; bytes 1..39 fill the header, which is parsed when byte 39
     * arrives.
     */
    private void parseTCP(byte b) {
        tcpHeaderIndex++;

        if (tcpHeaderIndex < tcpHeaderSource.length) {
            tcpHeaderSource[tcpHeaderIndex] = b;

            if (tcpHeaderIndex == tcpHeaderSource.length - 1) {
                // TcpHeader copies the array, so reusing tcpHeaderSource for the next header
                // leaves this one intact.
                tcpHeader = new TcpHeader(tcpHeaderSource);
                tcpLen = tcpHeader.getLen();
            }
        }
        // The frame ends after len bytes counted from 0x45, but never before all 40 header bytes.
        // For example, len 60 pushes on the 60th byte and len 20 on the 40th. Bytes after index 39
        // go only into body.
        if (tcpHeaderIndex >= tcpHeaderSource.length - 1 && tcpHeaderIndex >= tcpLen - 1) {
            status = ComPacket.STATUS.ENDTCP;
            pushPacket();
        }
    }
}
