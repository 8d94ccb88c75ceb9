package org.quaterix.tcp;

import java.io.IOException;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.reader.ComPacket;

/**
 * Поток TCP для обмена с программой Агент <br>
 * 
 * <p>Извлекает данные из очереди и посылает их по протоколу TCP <br>
 * полученные пакеты передаются клиенту <br>   
 * Устанавливает соединение с приложением AgentTCP Server <br>   
 * <br>  
 * Наследует базовый класс BaseTCPThread <br>       
 * 
 */
public class AgentTCPThread extends BaseTCPThread {

  /**
   * Uses port 50004. The address is the one the base constructor takes from the model.
   */
  public AgentTCPThread(ProxyModel model) {
    super(model);
    serverPort = 50004;
    threadName = "Agent TCP Thread";
  }

  @Override
  protected ComPacket getPacketToSend() {
    return model.getPacketToAgentTcp();
  }

  /**
   * This thread never has image data, so the base loop always goes on to read after sending.
   */
  @Override
  boolean sendImageData() throws IOException, SerialPortException {
    return false;
  }

  @Override
  void parseReadedData(byte[] buffer) {
    packageReader.write(buffer, buffer.length ); 
  }

  /**
   * Packets parsed from the agent's replies are forwarded to the client.
   */
  @Override
  protected void sendReadedPacket(ComPacket result) {
    model.sendCommandToClient(result); 
  }

}
