package org.quaterix.tcp;

import java.io.IOException;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;

/**
 * Поток TCP для обмена с эмулятором ККТ <br>
 * <br>
 * Извлекает данные из очереди и посылает их по протоколу TCP Эмулятору <br>
 * полученные данные помещает в очередь для отправки на ККТ <br>
 * Устанавливает соединение с приложением CashTCP <br>
 * <br>
 * Наследует базовый класс BaseTCPThread <br>
 * 
 */
public class CashTCPThread extends BaseTCPThread {

    /**
     * Port 50003, the same as the base default.
     */
    public CashTCPThread(ProxyModel model) {
        super(model);
        serverPort = 50003;
        threadName = "Cash TCP Thread";
    }

    @Override
    protected ComPacket getPacketToSend() {
        return model.getPacketToComTcp();
    }

    /**
     * Returning true makes the run loop skip reading on this pass. Example: with a start time of
     * 10000 ms and a timeout of 3000 ms, image mode is reset on any pass after 13000 ms.
     */
    @Override
    boolean sendImageData() throws IOException, SerialPortException {
        if (model.isSendImageMode() && readyToGetImage) {
            if ((model.getStartTimeTimeout() + ProxyModel.getResetImageModeTimeout()) < System.currentTimeMillis()) {
                model.resetImageModeTimeOut();
                LOG.info("END TIMEOUT OF LOAD IMAGE - {} ms", ProxyModel.getResetImageModeTimeout());
                return true;
            }
            // One chunk is sent per loop pass.
            if (!model.getImageBuffer().isEmpty()) {
                model.restartTimer();
                LOG.info("IMAGE TRANSMIT  - : size {}", model.getImageBuffer().size());
                sendImageBuffer(model.pollImageBuffer());
                LOG.info("model.getImageBuffer() size {}", model.getImageBuffer().size());
                return true;
            }
        }
        return false;
    }

    /**
     * In image mode, a buffer that starts with ACK only marks the printer as ready; the rest of
     * that buffer is not parsed.
     */
    @Override
    void parseReadedData(byte[] buffer) {
        if ((model.isSendImageMode()) && (buffer[0] == PackageReader.ACK)) {
            LOG.info("Read 0x06 from FR in image mode");
            readyToGetImage = true;
        } else {
            packageReader.write(buffer, buffer.length);
        }

    }

    @Override
    protected void sendReadedPacket(ComPacket result) {
        model.sendCommandToCashVirtual(result);
    }
}
