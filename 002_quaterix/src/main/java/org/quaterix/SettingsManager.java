/*
 * Drives reading and writing of a fixed set of cash register settings, one packet at a time.
 * Callers take outgoing packets from getPacketToSend and pass every answer to processResponse.
 * Reads are drained from the toRead queue before any write is tried. Each request is recorded in
 * queuedToRead or queuedToSet under its packet id, and the matching answer removes that entry and
 * updates the setting's value, validity or support flag. Values to write are computed from values
 * read earlier, such as a host resolved to an IP, and are sent only when they differ from the
 * register's value.
 */
package org.quaterix;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.quaterix.reader.ComPacket;
import org.quaterix.tcp.BackgroundHostResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управляет настройками ккт.
 * Возвращает пакеты настроек для отправки в коробку.
 * Отслеживает клиентские пакеты на чтение и установку настроек.
 */
@SuppressWarnings("Duplicates")
public class SettingsManager {

    private static final Logger log = LoggerFactory.getLogger(SettingsManager.class);

    /**
     * Ids of packets the register answers with; processResponse checks answers with these ids
     * against internal requests.
     */
    public static final int INTERNAL_STATUS_PACKET_ID = 0xE0;
    public static final int INTERNAL_TCP_RESULT_PACKET_ID = 0x76;
    public static final int INTERNAL_GET_VERSION_PACKET_ID = 0xE3;
    public static final int INTERNAL_GET_SERIAL_NUMBER_PACKET_ID = 0xE4;

    /**
     * IP ККТ
     */
    private static final int KKT_IP = 0x49;
    /**
     * Хост ОФД
     */
    private static final int OFD_HOST = 0x4D;
    /**
     * IP ОФД
     */
    private static final int OFD_IP = 0x4B;
    /**
     * Хост ОИСМ
     */
    private static final int OISM_HOST = 0xCB;
    /**
     * IP ОИСМ
     */
    private static final int OISM_IP = 0xC9;
    /**
     * Таймаут ОИСМ
     */
    private static final int OISM_TIMEOUT = 0xCC;
    /**
     * Url ОКП
     */
    private static final int OKP_HOST = 0x5D;
    /**
     * IP ОКП
     */
    private static final int OKP_IP = 0x5B;
    /**
     * Порт ОКП
     */
    private static final int OKP_PORT = 0x5C;
    /**
     * Таймаут ОКП
     */
    private static final int OKP_TIMEOUT = 0x5E;

    private final BackgroundHostResolver hostResolver;

    /**
     * Время жизни результата настройки
     */
    private final long settingsResultLifetime;

    /**
     * Set to true by status answers and changed only through setShiftOpened, which logs each real
     * change.
     */
    private AtomicBoolean shiftOpened = new AtomicBoolean(false);

    /**
     * Поколение кассы. Определяется по ответу на запрос получения версии.
     */
    private Integer kktVersion;

    /**
     * Настройки, запрошенные на чтение. Формируется при отправке.
     */
    private Map<Integer, SettingValue> queuedToRead = Collections.synchronizedMap(new HashMap<>());
    /**
     * Настройки, запрошенные на запись. Формируется при отправке.
     */
    private Map<Integer, WritableSetting> queuedToSet = Collections.synchronizedMap(new HashMap<>());
    /**
     * Пакеты настроек, отправленные клиентами. Ответы на них не обрабатываются как ответы на внутренние запросы.
     */
    private Map<Integer, ComPacket> userQueuedToReadAndSet = Collections.synchronizedMap(new HashMap<>());

    /**
     * Адрес ОФД, хранимый на коробке
     */
    private final SettingValue ofdHost;
    /**
     * Адрес ОИСМ, хранимый на коробке
     */
    private final SettingValue oismHost;
    /**
     * Адрес ОКП, хранимый на коробке
     */
    private final SettingValue okpUrl;

    /**
     * Таймаут ОИСМ
     */
    private final SettingValue oismTimeout;
    /**
     * Таймаут ОКП
     */
    private final SettingValue okpTimeout;

    /**
     * Адрес ОФД, по которому будет взаимодействовать ККТ. Вычисляется на основании {@link SettingsManager#ofdHost}
     */
    private final WritableSetting ofdIP;
    /**
     * Адрес ОИСМ, по которому будет взаимодействовать ККТ. Вычисляется на основании {@link SettingsManager#oismHost}
     */
    private final WritableSetting oismIP;
    /**
     * IP ККТ
     */
    private final WritableSetting kktIP;
    /**
     * Адрес ОКП, по которому будет взаимодействовать ККТ. Вычисляется на основании {@link SettingsManager#okpUrl}
     */
    private final WritableSetting okpIP;
    /**
     * Порт ОКП, по которому будет взаимодействовать ККТ. Вычисляется на основании {@link SettingsManager#okpUrl}
     */
    private final WritableSetting okpPort;

    /**
     * Настройки, требующие чтения с ККТ
     */
    private BlockingQueue<SettingValue> toRead = new LinkedBlockingQueue<>();
    /**
     * Настройки, требующие записи на ККТ
     */
    private BlockingQueue<WritableSetting> toWrite = new LinkedBlockingQueue<>();

    /**
     * Пакет открытия смены. При его смене все настройки запрашиваются заново.
     */
    private ComPacket openShiftPacket;

    /**
     * Шаблон для разбора url
     */
    private Pattern urlPattern = Pattern.compile("(?:[A-z]+?://)?(?<host>.+?):(?<port>\\d+)");

    /**
     * Each setting gets its own packet id, so an answer can be matched to its request by id alone.
     * The ids are 0xE1, 0xE2 and 0xE5 to 0xEC, leaving 0xE3 and 0xE4 to the version and serial
     * number packets. All of them lie in the 0xE0 to 0xEF range that isConfigPacket accepts.
     */
    SettingsManager(BackgroundHostResolver hostResolver, long settingsResultLifetime) {
        this.hostResolver = hostResolver;
        this.settingsResultLifetime = settingsResultLifetime;

        ofdHost = new SettingValue(OFD_HOST, INTERNAL_STATUS_PACKET_ID + 1);
        oismHost = new SettingValue(OISM_HOST, INTERNAL_STATUS_PACKET_ID + 2);
        okpUrl = new SettingValue(OKP_HOST, INTERNAL_STATUS_PACKET_ID + 5);

        oismTimeout = new SettingValue(OISM_TIMEOUT, INTERNAL_STATUS_PACKET_ID + 6);
        okpTimeout = new SettingValue(OKP_TIMEOUT, INTERNAL_STATUS_PACKET_ID + 7);

        // The register's own IP depends on no value read from the register, so its compute
        // receives null and reads the local network interfaces instead.
        kktIP = new WritableSetting(
                KKT_IP, INTERNAL_STATUS_PACKET_ID + 8,
                null, new ComputableValue() {
            @Override
            public String compute(String relatedValue) {
                return getLocalIp();
            }
        });
        // The OFD and OISM IPs come from the host read from the register, trimmed and passed to
        // the background resolver. A blank or missing host yields null, which leaves nothing to
        // write.
        ofdIP = new WritableSetting(
                OFD_IP, INTERNAL_STATUS_PACKET_ID + 9,
                ofdHost, new ComputableValue() {
            @Override
            public String compute(String relatedValue) {
                return resolveHost(relatedValue);
            }
        });
        oismIP = new WritableSetting(
                OISM_IP, INTERNAL_STATUS_PACKET_ID + 10,
                oismHost, new ComputableValue() {
            @Override
            public String compute(String relatedValue) {
                return resolveHost(relatedValue);
            }
        });
        okpIP = new WritableSetting(
                OKP_IP, INTERNAL_STATUS_PACKET_ID + 11,
                okpUrl, new ComputableValue() {
            @Override
            public String compute(String rawUrl) {
                if (rawUrl == null) {
                    return null;
                }
                try {
                    // matches() must cover the whole string, so the lazy host group extends up to
                    // the last colon that is followed only by digits. For name:7777, group 1 is
                    // name and group 2 is 7777, and an optional scheme prefix ending in :// is
                    // dropped. A value without a port does not match and gives null.
                    Matcher matcher = urlPattern.matcher(rawUrl);
                    if (!matcher.matches()) {
                        return null;
                    }
                    return resolveHost(matcher.group(1));
                } catch (Exception e) {
                    log.debug("Invalid url {}: {}", rawUrl, e.getMessage());
                    return null;
                }
            }
        });
        // The port is derived from the same OKP url as okpIP.
        okpPort = new WritableSetting(
                OKP_PORT, INTERNAL_STATUS_PACKET_ID + 12,
                okpUrl, new ComputableValue() {
            @Override
            public String compute(String rawUrl) {
                if (rawUrl == null) {
                    return null;
                }
                try {
                    Matcher matcher = urlPattern.matcher(rawUrl);
                    if (!matcher.matches()) {
                        return null;
                    }
                    // The port is reported only when the host also resolves, so no port is written
                    // for a url whose address could not be obtained.
                    String host = resolveHost(matcher.group(1));
                    if (host == null) {
                        return null;
                    }
                    return matcher.group(2);
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }

    /**
     * Возвращает адрес сетевого интерфейса, который подключен к сети
     * @return ip адрес
     */
    private String getLocalIp() {
        // Interfaces are taken in the order the platform enumerates them. The first IPv4 address
        // of the first interface that passes every filter is returned; no match, or any exception,
        // gives null.
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback()) {
                    continue;
                }
                if (networkInterface.isVirtual()) {
                    continue;
                }
                if (!networkInterface.isUp()) {
                    continue;
                }
                if (networkInterface.isPointToPoint()) {
                    continue;
                }
                // Besides the checks above, interfaces are also skipped by these display name
                // prefixes.
                String displayName = networkInterface.getDisplayName();
                if (displayName != null && (
                        displayName.startsWith("VirtualBox")
                                || displayName.startsWith("VMware")
                )) {
                    continue;
                }

                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (inetAddress instanceof Inet6Address) {
                        continue;
                    }
                    return inetAddress.getHostAddress();
                }

            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private String resolveHost(String rawHost) {
        // trimToNull turns null, empty and whitespace-only input into null, so the resolver is
        // called only with a non-blank host.
        String host = StringUtils.trimToNull(rawHost);
        if (host == null) {
            return null;
        }
        return hostResolver.resolve(host);
    }

    private Map<Integer, SettingValue> getQueuedToRead() {
        return queuedToRead;
    }

    private Map<Integer, WritableSetting> getQueuedToSet() {
        return queuedToSet;
    }

    private BlockingQueue<SettingValue> getToRead() {
        return toRead;
    }

    private BlockingQueue<WritableSetting> getToWrite() {
        return toWrite;
    }

    public SettingValue getOismTimeout() {
        return oismTimeout;
    }

    public SettingValue getOkpTimeout() {
        return okpTimeout;
    }

    public WritableSetting getOfdIP() {
        return ofdIP;
    }

    public WritableSetting getOismIP() {
        return oismIP;
    }

    public WritableSetting getOkpIP() {
        return okpIP;
    }

    /**
     * All fifteen values are marked invalid before they are queued, so no write can be built from
     * a value read before this round.
     */
    public void requestAll() {
        ofdHost.setValid(false);
        oismHost.setValid(false);
        oismTimeout.setValid(false);
        okpTimeout.setValid(false);
        okpUrl.setValid(false);
        ofdIP.getKktValue().setValid(false);
        oismIP.getKktValue().setValid(false);
        kktIP.getKktValue().setValid(false);
        okpIP.getKktValue().setValid(false);
        okpPort.getKktValue().setValid(false);
        ofdIP.getCurrentValue().setValid(false);
        oismIP.getCurrentValue().setValid(false);
        kktIP.getCurrentValue().setValid(false);
        okpIP.getCurrentValue().setValid(false);
        okpPort.getCurrentValue().setValid(false);


        // Reads of unsupported settings are not queued. The register's IP values are read as well,
        // so each computed value can be compared with what the register currently holds.
        toRead(ofdHost);
        toRead(oismHost);
        toRead(oismTimeout);
        toRead(okpTimeout);
        toRead(okpUrl);
        toRead(ofdIP.getKktValue());
        toRead(oismIP.getKktValue());
        toRead(kktIP.getKktValue());
        toRead(okpIP.getKktValue());
        toRead(okpPort.getKktValue());

        // сначала запрашиваем адреса ресурсов на ккт
        // после получения парсим их и получаем соответствующие IP адреса.
        // Если извлеченные IP-адреса ресурсов не совпадают с записанными в ККТ, отправляем пакеты на их установку

        toWrite(ofdIP);
        toWrite(oismIP);
        toWrite(kktIP);
        toWrite(okpIP);
        toWrite(okpPort);
    }

    /**
     * A setting is queued for writing only while its register value, and its related value if it
     * has one, have not been marked unsupported by an error 03 answer.
     */
    private void toWrite(WritableSetting writableSetting) {
        if (writableSetting.getKktValue().isSupported()
                && (writableSetting.getKktRelatedValue() == null || writableSetting.getKktRelatedValue().isSupported())) {
            getToWrite().offer(writableSetting);
        }
    }

    private void toRead(SettingValue readOnlyValue) {
        if (readOnlyValue.isSupported()) {
            getToRead().offer(readOnlyValue);
        }
    }

    /**
     * Возвращает пакет для запуска/продолжения установки настроек
     *
     * @param openShiftPacket пакет на открытие смены
     * @return пакет
     */
    public ComPacket getPacketToSend(ComPacket openShiftPacket) {
        // Packets are compared by reference. Any different object, even one with equal content,
        // starts a full new round through requestAll, and so does null after a packet. Passing the
        // same object again just continues the queues.
        if (this.openShiftPacket != openShiftPacket) {
            this.openShiftPacket = openShiftPacket;
            requestAll();
        }
        return getPacketToSend();
    }

    /**
     * Возвращает пакет для запуска/продолжения установки настроек
     *
     * @return пакет
     */
    public ComPacket getPacketToSend() {
        // сначала отправляем запросы на чтение, затем на запись
        ComPacket readPacket = putReadPacketToSend();
        // Writes start only once the read queue is empty. A null result means nothing can be sent
        // now: either both queues are empty or a write is still waiting for its values.
        if (readPacket != null) {
            return readPacket;
        }
        ComPacket writePacket = putWritePacketToSend();
        if (writePacket != null) {
            return writePacket;
        }
        return null;
    }

    private boolean isInternalStatusPacket(ComPacket packet) {
        // Status answers carry command 00; only those with id 0xE0 count as the internal status
        // packet.
        return packet.getPacketId() == INTERNAL_STATUS_PACKET_ID && "00".equals(packet.getPacketCommand());
    }

    private boolean isInternalGetVersionPacket(ComPacket packet, String value) {
        // The version and serial number checks also require a given first value. Requests are
        // matched with 022 and 021 in isInternalPacket, and answers with 2 and 1 in
        // processResponse.
        return packet.getPacketId() == INTERNAL_GET_VERSION_PACKET_ID && "02".equals(packet.getPacketCommand()) && packet.getPacketValueByIndex(0).equals(value);
    }

    private boolean isInternalGetSerialNumberPacket(ComPacket packet, String value) {
        return packet.getPacketId() == INTERNAL_GET_SERIAL_NUMBER_PACKET_ID && "02".equals(packet.getPacketCommand()) && packet.getPacketValueByIndex(0).equals(value);
    }

    public boolean isShiftOpened() {
        return shiftOpened.get();
    }

    public void setShiftOpened(boolean opened) {
        // compareAndSet succeeds only if the flag held the opposite value, so repeated calls with
        // the same state log nothing.
        if (shiftOpened.compareAndSet(!opened, opened)) {
            log.debug("Shift state is changed to " + (opened ? "opened" : "closed"));
        }
    }

    public Integer getKktVersion() {
        return kktVersion;
    }

    /**
     * Запоминает пакет клиента на чтение/установку настроек, чтобы ответ на него не обрабатывался
     * как ответ на внутренний запрос.
     *
     * @param packet пакет настройки
     */
    public void addUserRequest(ComPacket packet) {
        // Only packets that could be mistaken for internal ones are remembered. One packet is kept
        // per id, so a later client packet with the same id replaces the earlier one.
        if (packet.getPacketId() == null) {
            return;
        }
        if (isInternalPacket(packet) || isInternalStatusPacket(packet)) {
            userQueuedToReadAndSet.put(packet.getPacketId(), packet);
        }
    }

    /**
     * Пакет настройки или ошибка кассы в ответ на нее
     *
     * @param packet пакет
     * @return пакет относится к настройке
     */
    private boolean isConfigPacket(ComPacket packet) {
        Integer id = packet.getPacketId();
        String command = packet.getPacketCommand();
        // Any id from 0xE0 to 0xEF with command 11 or 12 counts, whether or not this class sent
        // the request.
        return
                id >= INTERNAL_STATUS_PACKET_ID && id <= 0xEF &&
                        ("11".equals(command) || "12".equals(command));
    }

    private boolean removeUserPacket(ComPacket packet) {
        ComPacket userQueuedPacket = userQueuedToReadAndSet.get(packet.getPacketId());
        // An answer is the client's only if both its id and its command match the remembered
        // packet. The entry is then removed, so the next answer with that id is handled as
        // internal again.
        if (userQueuedPacket != null && userQueuedPacket.getPacketCommand().equals(packet.getPacketCommand())) {
            userQueuedToReadAndSet.remove(packet.getPacketId());
            log.debug("Ignore answer to user queued packet #{} {}", packet.getPacketId(), packet.getPacketCommand());
            return true;
        }
        return false;
    }

    private ComPacket makeWritePacket(int packetId, int index, String value) {
        // 18 and 17 equal hex 12 and 11, the command strings that processResponse treats as write
        // and read answers. The index is the setting number and value is the text to set.
        return ProxyModel.makeCommand(
                18,
                packetId, ComPacket.STATUS.END, String.valueOf(index), "0", value);
    }

    private ComPacket makeReadPacket(int packetId, int index) {
        return ProxyModel.makeCommand(
                17,
                packetId, ComPacket.STATUS.END, String.valueOf(index), "0");
    }

    private ComPacket putReadPacketToSend() {
        // The setting is registered under its packet id before the packet goes out, so
        // processResponse can find it when the answer with that id arrives.
        SettingValue toRead = getToRead().poll();
        if (toRead == null) {
            return null;
        }
        log.debug("Requested to read {}", toRead);
        getQueuedToRead().put(toRead.getPacketId(), toRead);
        return makeReadPacket(toRead.getPacketId(), toRead.getIndex());
    }

    private ComPacket putWritePacketToSend() {
        WritableSetting toWrite = getToWrite().poll();
        if (toWrite == null) {
            return null;
        }

        // The setting goes back to the tail of the queue and null is returned. This call sends
        // nothing even if later settings are ready, and the setting is retried on a later call.
        if (!toWrite.getKktValue().isValid()) {
            // ещё не пришло сообщение с текущим значением
            toWrite(toWrite);
            return null;
        }

        SettingValue kktRelatedValue = toWrite.getKktRelatedValue();
        if (kktRelatedValue != null && !kktRelatedValue.isValid()) {
            // пока не пришло сообщение, из которого извлечем актуальное значение
            toWrite(toWrite);
            return null;
        }

        // If the value is still invalid after computing, for example because compute returned
        // null, the setting is dropped from the queue and the next one is tried. It comes back
        // only when it is queued again.
        if (!toWrite.getCurrentValue().isValid()) {
            toWrite.computeValue();
            if (!toWrite.getCurrentValue().isValid()) {
                return putWritePacketToSend();
            }
        }

        String valueToWrite = toWrite.getCurrentValue().getValue();
        // The computed value is compared with the last value read or written. If the register
        // holds X and the computation gives X, nothing is sent.
        if (valueToWrite == null || valueToWrite.equals(toWrite.getKktValue().getValue())) {
            // записывать нечего, либо значение на ккт уже соответствует текущему значению настройки
            return putWritePacketToSend();
        }
        // The pending value is kept on the setting so that a successful write answer can copy it
        // into the register value.
        toWrite.setValueToWrite(valueToWrite);
        log.debug("Requested to write {}", toWrite);
        getQueuedToSet().put(toWrite.getKktValue().getPacketId(), toWrite);
        return makeWritePacket(toWrite.getKktValue().getPacketId(), toWrite.getKktValue().getIndex(), toWrite.getValueToWrite());
    }

    /**
     * Обрабатывает ответ на пакет. Если обнаружен пакет, относящийся к внутренним запросам настроек, возвращает true.
     *
     * @param response пакет-ответ
     * @return true - обнаружен пакет, относящийся к настройкам
     */
    public boolean processResponse(ComPacket response) {
        // An answer without an id is never treated as a settings answer.
        Integer packetId = response.getPacketId();
        if (packetId == null) {
            return false;
        }
        String packetCommand = response.getPacketCommand();
        // Bit 4 of the second value flags an open shift. A value of 6 gives 6 & 4 = 4 and sets the
        // flag, while 2 leaves it unchanged; nothing here clears the flag.
        if ("00".equals(packetCommand)) {
            int packetValueByIndex = Integer.parseInt(response.getPacketValueByIndex(1));
            if ((packetValueByIndex & 4) == 4) {
                setShiftOpened(true);
            }
            // A status answer counts as internal only for id 0xE0, and only when no client status
            // request is waiting for it.
            if (packetId == INTERNAL_STATUS_PACKET_ID) {
                return !removeUserPacket(response);
            }
            return false;
        }
        if (isInternalGetVersionPacket(response, "2")) {
            // Only the first version answer is kept. Later ones are consumed but do not change the
            // stored generation.
            if (kktVersion == null) {
                kktVersion = Integer.parseInt(response.getPacketValueByIndex(1));
                log.debug("Set kktVersion: {} to model ", kktVersion);
            }
            return !removeUserPacket(response);
        } else if (isConfigPacket(response) || isInternalGetSerialNumberPacket(response, "1")) {
            // An answer to a client packet is passed through, and the false result tells the
            // caller it is not internal.
            if (removeUserPacket(response)) {
                return false;
            }
            if (packetCommand.equals("11")) {
                // The lookup is by id. An answer to a request this class never sent, or one
                // already answered, changes nothing but is still reported as a settings packet.
                SettingValue requested = getQueuedToRead().remove(packetId);
                if (requested == null) {
                    return true;
                }
                // ответ получен, значение (в том числе пустое при ошибке) считается актуальным
                requested.setValid(true);

                // The setting is marked valid even on error, so writes waiting on it are not
                // blocked. Error code 03 also marks it unsupported, which stops toRead, and
                // toWrite for settings that depend on it, from queuing it again.
                if (response.isSuccessResponse()) {
                    requested.setValue(response.getPacketValue());
                    log.debug("Read setting {}", requested);
                } else {
                    requested.setValue(null);
                    if ("03".equals(response.getErrorCodeValue())) {
                        requested.setSupported(false);
                        log.debug("Unsupported setting {}", requested);
                    } else {
                        log.debug("Read setting error {}", requested);
                    }
                }
                return true;
            } else if (packetCommand.equals("12")) {
                WritableSetting requested = getQueuedToSet().remove(packetId);
                if (requested == null) {
                    return true;
                }
                // On success the written value becomes the known register value, so the next
                // comparison sees no difference. A failed write keeps the old register value and
                // is not retried until the setting is queued again.
                if (response.isSuccessResponse()) {
                    requested.getKktValue().setValue(requested.getValueToWrite());
                    requested.getKktValue().setValid(true);
                    requested.setValueToWrite(null);
                    log.debug("Written setting {}", requested);
                }
                return true;
            }
            // Serial number answers end here and are consumed as internal.
            return true;
        }
        return false;
    }

    private boolean isInternalPacket(ComPacket response) {
        // Used for client requests, whose version and serial number packets carry 022 and 021 as
        // first value instead of the 2 and 1 seen in answers.
        return isConfigPacket(response)
                || isInternalGetVersionPacket(response, "022")
                || isInternalGetSerialNumberPacket(response, "021");

    }

    /**
     * Инициирует получение значения настройки, если время ее актуальности вышло.
     *
     * @param readOnlyValue настройка
     */
    public void refreshIfExpired(SettingValue readOnlyValue) {
        // The age is measured in milliseconds from System.currentTimeMillis and compared with the
        // configured lifetime.
        if ((System.currentTimeMillis() - readOnlyValue.getLastValidTime()) > settingsResultLifetime) {
            refresh(readOnlyValue);
        }
    }

    /**
     * Инициирует вычисление значения для установки на ккт, если время ее актуальности вышло.
     *
     * @param writableSetting настройка
     */
    public void refreshIfExpired(WritableSetting writableSetting) {
        // lastComputedTime stays 0 until a computation gives a non-null value, so a setting that
        // has never been computed always counts as expired. With a lifetime of 60000 and a last
        // computation 70000 ms ago, a refresh is triggered.
        if ((System.currentTimeMillis() - writableSetting.getLastComputedTime()) > settingsResultLifetime) {
            refresh(writableSetting);
        }
    }

    /**
     * Запрашивает значение доступной для чтения настройки.
     *
     * @param readOnlyValue настройка
     */
    private void refresh(SettingValue readOnlyValue) {
        // The value is invalidated first, so writes that depend on it hold back until a fresh
        // answer arrives.
        readOnlyValue.setValid(false);
        toRead(readOnlyValue);
    }

    /**
     * Запрашивает значение на ккт и вычисляет значение для записи.
     *
     * @param writableSetting настройка
     */
    public void refresh(WritableSetting writableSetting) {
        // The register value, the computed value and the related value are all invalidated before
        // the reads and the write are queued, so the write uses only freshly read values.
        writableSetting.invalidateAll();
        requestAll(writableSetting);
    }

    /**
     * Запрашивает значение на ккт.
     *
     * @param writableSetting настройка
     */
    private void requestAll(WritableSetting writableSetting) {
        // The related value is queued first, so its answer can arrive before the write is built.
        // The write waits in putWritePacketToSend until both values are valid.
        if (writableSetting.getKktRelatedValue() != null) {
            toRead(writableSetting.getKktRelatedValue());
        }
        toRead(writableSetting.getKktValue());
        toWrite(writableSetting);
    }
}
