/*
 * Finds which serial port the device is on and how it communicates. call tries each system port
 * except the four configured virtual ones. On each port it first listens for a text greeting at
 * 115200, then at 57600. Still at 57600, it then sends a device-info request and waits for a
 * reply, which PackageReader parses and passes to command. The first port that passes a check ends
 * the search. The checkResult field links the command callback to the polling loop in
 * checkCOMHardware.
 */
package org.quaterix.config;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckHardwareTask implements Callable, PackageReaderListener {
    private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
// определения COM порта для TCP и RS адаптера
// нужно перебрать все доступные COM порты
// Сначала определить Split adapter Device по скоростям

    // 115200, 8-1-N. - TCP
    // 57600, 8-1-N. - TCP
    // KDS 57600, 8-1-N. - COM
    private ProxyConfig proxyConfig;
    /**
     * Built with this object as listener, so the packets it reports arrive through command.
     */
    private PackageReader packageReader = new PackageReader(false, this);
    private boolean checkResult = false;

    public CheckHardwareTask(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;

    }

    @Override
    public void command(ComPacket result) {
        // Only a packet with id 2 and command "00" counts as a valid reply; any other packet sets
        // the flag back to false.
        if (result.getPacketId().byteValue() == 2 && result.getPacketCommand().equals("00")) {
            checkResult = true;
        } else {
            checkResult = false;
        }
    }


    @Override
    /**
     * Метод возвращает массив который содержит  0 - направление связи COM или TCP
     * 1 - найденное имя COM порта
     * 2 - запомнить рабочую скорость
     */
    public String[] call() throws Exception {
        // Copied into a LinkedList because the list from Arrays.asList has a fixed size and
        // rejects remove; removing a name that is not present changes nothing.
        List<String> ports = new LinkedList<String>(Arrays.asList(SerialPortList.getPortNames()));
        ports.remove(proxyConfig.getVirtualPortPrinter1());
        ports.remove(proxyConfig.getCashVirtualPortPrinter1());
        ports.remove(proxyConfig.getCashVirtualPortPrinter1Out());
        ports.remove(proxyConfig.getVirtualPortPrinter1Out());

        // All three entries start empty, so a caller gets three empty strings when no port
        // matches.
        String result[] = new String[3];
        result[0] = "";
        result[1] = "";
        result[2] = "";

        // Each port costs at least 6 s for the two 3-second listens, plus up to about 1.2 s for
        // the request check, so five silent ports take over 30 s.
        for (String portName : ports) {
            SerialPort serialPort = new SerialPort(portName);
            try {
                // проверяем скорость 115200 - sanfard
                serialPort.openPort();
                // 8 data bits, 1 stop bit and parity 0, which jSSC defines as no parity.
                serialPort.setParams(115200, 8, 1, 0);
                if (checkTCPHardware(serialPort, "115200")) {
                    result[0] = "tcp";
                    result[1] = portName;
                    result[2] = "115200";
                    if (serialPort.isOpened()) {
                        serialPort.closePort();
                    }
                    return result;
                }
                serialPort.closePort();
                serialPort.openPort();
                // проверяем скорость 57600 - Neostra
                serialPort.setParams(57600, 8, 1, 0);
                if (checkTCPHardware(serialPort, "57600")) {
                    result[0] = "tcp";
                    result[1] = portName;
                    result[2] = "57600";
                    // Only this 57600 text-greeting match is also written back to the
                    // configuration as the physical port speed.
                    proxyConfig.setPhysicalPortPrinter1Speed("57600");
                    if (serialPort.isOpened()) {
                        serialPort.closePort();
                    }
                    return result;
                }
                serialPort.closePort();
                serialPort.openPort();
                // проверяем скорость 57600 - KDS
                serialPort.setParams(57600, 8, 1, 0);
                if (checkCOMHardware(serialPort)) {
                    result[0] = "com";
                    result[1] = portName;
                    result[2] = "57600";
                    serialPort.closePort();
                    return result;
                }
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (SerialPortException e) {
                LOG.error("CheckSerialPort {}", e.getMessage());
            } catch (Throwable t) {
                LOG.error("CheckSerialPort {}", t.getMessage());
            } finally {
                try {
                    if (serialPort.isOpened()) {
                        serialPort.closePort();
                    }
                } catch (SerialPortException e) {
                    LOG.error ("Error serialPort closePort {}", e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Passive check: it waits a fixed 3 s for the device to send something, then reads whatever
     * bytes have arrived. It succeeds only if their text, decoded with the platform charset,
     * contains CLIENT. On success it closes the port itself. An interrupt during the wait is only
     * printed.
     */
    private boolean checkTCPHardware(SerialPort serialPort, String portSpeed) throws SerialPortException {
        try {
            LOG.debug("Try check TCP hardware for {} {}", serialPort.getPortName(), portSpeed);
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte[] data = serialPort.readBytes();
        LOG.debug ("{} Data from portFinder:  {} ", serialPort.getPortName(), data);
        if (data != null && data.length > 0) {
            String result = new String(data);
            LOG.debug("CheckTCPHardware : readed data = {}", result);
            if (result.contains("CLIENT")) {
                try {
                    if (serialPort.isOpened()) {
                        serialPort.closePort();
                        LOG.info("SerialPort closed");
                    }
                } catch (SerialPortException e) {
                    LOG.error("CheckTCPHardware error close portFinder : {}", e);
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean checkCOMHardware(SerialPort serialPort) throws SerialPortException {

        LOG.debug("Try check COM hardware for {} ", serialPort.getPortName());

        // отправляем запрос  0200
        SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort, ProxyModel.makeGetDevInfoComPacket().getPacketBody());
        serialWriterThread.start();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (serialWriterThread.isAlive()) {
            serialWriterThread.interrupt();
            return false;
        }

        byte[] data = serialPort.readBytes();

        if (data != null && data.length > 0) {
            LOG.debug("CheckCOMHardware : readed data = {}", new ByteArrayLog(data, data.length));
            // Writing the reply to the packet reader may set checkResult through command; the flag
            // is polled every 100 ms for up to one second, and its value at the end is returned.
            packageReader.write(data, data.length);
            long startTime = System.currentTimeMillis();
            while (startTime + 1000 > System.currentTimeMillis()) {
                if (checkResult) return checkResult;
                else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return checkResult;
        }
        return false;
    }


}
