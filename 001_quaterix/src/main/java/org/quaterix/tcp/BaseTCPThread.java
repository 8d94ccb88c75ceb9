/*
 * Runs a reconnecting TCP client loop that first waits until the hardware checker reports a
 * connected fiscal printer with traffic. It then connects to address:serverPort, confirms the peer
 * by sending ENQ and expecting ACK, and on each pass writes at most one queued packet and polls
 * for incoming bytes. Subclasses supply four hooks: the packet source (getPacketToSend), optional
 * image streaming (sendImageData), handling of raw received bytes (parseReadedData), and where
 * assembled packets go (sendReadedPacket). Bytes fed to the shared PackageReader come back through
 * command(), which forwards them to sendReadedPacket. The socket and its buffered streams are
 * replaced on every reconnect.
 */
package org.quaterix.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import jssc.SerialPortException;

import org.quaterix.ProxyModel;
import org.quaterix.com.ByteArrayLog;
import org.quaterix.reader.ComPacket;
import org.quaterix.reader.PackageReader;
import org.quaterix.reader.PackageReaderListener;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Базовый поток TCP <br>
 * Устанавливает соединение с приложениями <br>
 * AgentTCP Server <br>
 * Эмулятор ККТ CashTCP <br>
 * <br>
 * 
 */
public abstract class BaseTCPThread implements Runnable, PackageReaderListener {

  /**
   * The logger is named after the runtime class, so each subclass logs under its own name.
   */
  protected final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
  protected ProxyModel model;
  protected PackageReader packageReader;

  /**
   * Subclass constructors overwrite this after super() returns. That still takes effect, because
   * the port is first read in connectSocket, which runs later from run().
   */
  protected int serverPort = 50003; // По умолчанию устанавливаем порт 50003
  protected String address = "127.0.0.1"; // localhost
  /**
   * The constructor closes this unconnected socket, so the first pass of run() sees isClosed() and
   * connects.
   */
  private Socket socket = null;
  private InputStream sin = null;
  private OutputStream sout = null;
  private BufferedInputStream in = null;
  private BufferedOutputStream out = null;

  /**
   * Used as the connect timeout in milliseconds, so one connect attempt blocks for at most 5 s.
   */
  private int readTimeOut = 5000;
  private long closePortTimeOut = 5000;
  private long timePoint = 0;

  /**
   * Stays true after a failed connect, which suppresses the repeated "try connect" and error logs.
   * A successful connection clears it.
   */
  private boolean logSoketError = false;
  /**
   * Set to true once the peer answered ENQ with ACK on the current connection. It is cleared when
   * the hardware drops, so the next connection is pinged again.
   */
  private boolean pinged = false;
  protected boolean readyToGetImage = false;
  protected String threadName = "";

  private String logMark;

  /**
   * Subclass hooks called from run(), read() and command().
   */
  abstract ComPacket getPacketToSend();
  abstract boolean sendImageData() throws IOException, SerialPortException;
  abstract void parseReadedData(byte[] buffer);
  abstract void sendReadedPacket(ComPacket result);

  public BaseTCPThread(ProxyModel model) {
    this.model = model;
    logMark = model.getLogMark();
    address = model.getCashIpAddress();
    socket = new Socket();
    try {
      socket.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // This object is registered as the listener, so packets assembled from parseReadedData input
    // arrive in command().
    packageReader = new PackageReader(false, this);
  }

  public void run() {
    LOG.info(logMark + " {} started", threadName);
    try {
      // Waits 3 s before the first attempt.
      Thread.sleep(3000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    while (!Thread.interrupted()) {
      try {
        // If the printer is gone or has no traffic, the thread clears the ping state, publishes it
        // as the PPP flag, drops the socket, and then polls every 500 ms until both conditions
        // hold again.
        if ((!model.getHardwareChecker().isFiscalPrinterConnected()) || (!model.getHardwareChecker().isHaveTraffic())) {
          pinged = false;
          model.getHardwareChecker().setPppStarted(pinged);
          disconnectSocket();
          LOG.debug(logMark + " {} wait connection... ", threadName);
          while (!model.getHardwareChecker().isFiscalPrinterConnected() || !model.getHardwareChecker().isHaveTraffic()) {
            Thread.sleep(500);
          }
          if (model.getHardwareChecker().isNeedChangeMode()) {
            Thread.sleep(1000);
            // When a mode change is pending, break leaves the main loop and the thread finishes.
            break;
          }
          if (model.getHardwareChecker().isFiscalPrinterConnected()) {
            Thread.sleep(5000);
          }
        }
        //если сокет закрыт пытаемся подключиться
        if (socket.isClosed()) {
          LOG.debug(logMark + " Socket is closed, try connect...");
          connectSocket();
        }
        if (!socket.isClosed()) {
          // The peer is pinged only until it answers. The result is also stored in the hardware
          // checker.
          if (!pinged) {
            pinged = pingKKT();
            model.getHardwareChecker().setPppStarted(pinged);
          }
          if (pinged) {
            ComPacket packet = getPacketToSend();
            if (packet != null && socket.isConnected()) {
              try {
                // On a write failure, repeatedSend reconnects and writes the same packet once
                // more.
                send(out, packet);
              } catch (IOException e) {
                LOG.error(logMark + " Error send data : {}:{} - {}", address, serverPort, e.getMessage());
                try {
                  repeatedSend(packet);
                } catch (IOException eio) {
                  LOG.error(logMark + " Error repeatedSend data : {}:{} - {}", address, serverPort, eio.getMessage());
                }
              }
            }
            // A true result skips the read and also the 5 ms pause at the end of the loop, so
            // image chunks go out back to back.
            if (sendImageData()) {
              continue;
            }
            if (socket.isConnected()) {
              try {
                read(in);
              } catch (IOException e) {
                LOG.error(logMark + " Error read data : {}:{} - {}", address, serverPort, e.getMessage());
              }
            }
          }
        } else {
          Thread.sleep(1000);
          LOG.debug(logMark + " Socket is not connected try connect again..");
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        LOG.error(logMark + " Error : {}:{} - {}", address, serverPort, e.getMessage());
        // Any other failure drops the socket, so the next pass sees isClosed() and reconnects.
        disconnectSocket();
      }

      try {
        // The 5 ms pause between passes. An interrupt here exits the loop at once.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    LOG.info(logMark + " {} finished", threadName);
  }

  /**
   * Установка соединения с сервером TCP
   */
  private void connectSocket() {
    if (!logSoketError) {
      LOG.info(logMark + " Try connect to address: {}:{}", address, serverPort);
    }
    try {
      // Each attempt uses a new Socket, because a closed java.net.Socket cannot be connected
      // again.
      socket = new Socket();
      InetAddress ipAddress = InetAddress.getByName(address);
      SocketAddress socketAddress = new InetSocketAddress(ipAddress, serverPort);

      socket.connect(socketAddress, readTimeOut);
      sin = socket.getInputStream();
      sout = socket.getOutputStream();
      in = new BufferedInputStream(sin);
      out = new BufferedOutputStream(sout);
      LOG.info(logMark + " Connection successful to address: {}:{}", address, serverPort);
      logSoketError = false;
    } catch (Exception x) {
      // Only the first failure in a row is logged and closes the streams. Every failure then waits
      // 1 s, so retries are paced at roughly one per second plus the connect timeout.
      if (!logSoketError) {
        LOG.error(logMark + " Connection error: {}:{} - {}", address, serverPort, x.getMessage());
        logSoketError = true;
        try {
          if (in != null) {
            in.close();
          }
          if (out != null) {
            out.close();
          }
          socket.close();
          LOG.error(logMark + " Socket closed");
        } catch (IOException e) {
          LOG.error(logMark + " Error close socket {}", e.getMessage());
        }
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void disconnectSocket() {
    try {
    } finally {
      // The close sequence runs twice, the second time in a finally block, so the socket ends up
      // closed even if the first attempt throws. Closing an already closed socket does nothing.
      try {
        if (!socket.isClosed()) {
          if (in != null) in.close();
          if (out != null) out.close();
          socket.close();
          LOG.error(logMark + " Disconnect Socket : {}:{} - {}", address, serverPort);
        }
      } catch (IOException e) {
        LOG.error(logMark + " Error read data : {}:{} - {}", address, serverPort, e.getMessage());
      } finally {
        try {
          if (in != null) in.close();
          if (out != null) out.close();
          socket.close();
          LOG.error(logMark + "Socket close : {}:{} - {}", address, serverPort);
        } catch (IOException e) {
          LOG.error(logMark + "Error close socket {}", e.getMessage());
        }
      }

    }
  }

  private void repeatedSend(ComPacket packet) throws IOException {
    LOG.info(logMark + " Try repeat send packet : {}", packet);
    // Reconnects without pinging again; pinged keeps its earlier value. An IOException from the
    // write reaches run(), which logs it.
    disconnectSocket();
    connectSocket();
    if (socket.isConnected()) {
      out.write(packet.getPacketBody());
      out.flush();
      packet = null;
      LOG.info(logMark + " RepeatedSend packet successful: {}", packet);
    }
  }

  protected void send(OutputStream out, ComPacket packet) throws IOException {
    // out is a BufferedOutputStream, so without the flush the bytes could stay in the buffer.
    out.write(packet.getPacketBody());
    out.flush();
    LOG.info(logMark + " Send packet : {}", packet);
  }

  protected void read(InputStream in) throws IOException {
    // Reads only what is already buffered, so this never blocks; a pass with no data returns at
    // once. Each chunk goes to parseReadedData as it arrives.
    if (in.available() > 0) {
      LOG.info(logMark + " Try read packet");
      byte[] data = new byte[in.available()];
      in.read(data);
      byte[] methodBuffer = new byte[data.length];
      System.arraycopy(data, 0, methodBuffer, 0, data.length);
      parseReadedData(methodBuffer);
      LOG.info(logMark + " Read data buffer{}", methodBuffer);
    }
  }

  private void read() {
    TCPReaderThread tcpReaderThread = new TCPReaderThread();
    tcpReaderThread.start();
  }

  /**
   * Converts boxed bytes to primitives, writes and flushes them, and logs the elapsed
   * milliseconds. A null buffer sends nothing.
   */
  protected void sendImageBuffer(Byte[] bufferObj) throws IOException, SerialPortException {
    if (bufferObj != null) {
      byte[] buffer = ComUtils.convertToPrimitives(bufferObj);
      long time = System.currentTimeMillis();
      out.write(buffer);
      out.flush();
      LOG.info("{} IMAGE ({}) <-- {}", threadName, System.currentTimeMillis() - time, new ByteArrayLog(buffer, bufferObj.length));
    }
  }

  /**
   * Пинг Эмулятора
   */
  private boolean pingKKT() throws InterruptedException {
    try {
      pinged = false;
      // Sends ENQ and waits 3 s before looking at the reply. Only the first received byte is
      // checked: a reply starting with ACK gives true, anything else gives false. If no bytes
      // arrived, it returns false and run() pings again on a later pass. An IOException reconnects
      // and returns false.
      out.write(new byte[] { PackageReader.ENQ });
      out.flush();
      LOG.info(logMark + " Send ping : {}", PackageReader.ENQ);
      Thread.sleep(3000);
      if (in.available() > 0) {
        byte[] data = new byte[in.available()];
        in.read(data);
        byte[] methodBuffer = new byte[data.length];
        System.arraycopy(data, 0, methodBuffer, 0, data.length);
        LOG.info(logMark + " Read ping data buffer {}",new ByteArrayLog( methodBuffer));
        if (methodBuffer[0] == PackageReader.ACK) {
          LOG.debug(logMark + " Ping successful");
          return true;
        } else {
          LOG.debug(logMark + " No ping answer...");
          return false;
        }
      }
    } catch (IOException eio) {
      LOG.error(logMark + " Error ping KKT {}", eio.getMessage());
      disconnectSocket();
      connectSocket();
    }
    LOG.debug(logMark + " No ping answer...");
    return false;
  }

  @Override
  public void command(ComPacket result) {
    // Called by PackageReader for each assembled packet. The packet goes to the subclass
    // destination first and is logged afterwards.
    sendReadedPacket(result);
    byte[] buffer = result.getPacketBody();
    LOG.info(logMark + " Read packet data : {}", new ByteArrayLog(buffer));
    LOG.info(logMark + " Read packet : {}", result);
  }

  /**
   * Keeps feeding PackageReader while bytes remain available, and stops as soon as available()
   * reports zero.
   */
  class TCPReaderThread extends Thread {
    @Override
    public void run() {
      try {
        // читает, пока в потоке есть данные
        while (!Thread.interrupted() && socket.isConnected() && in.available() > 0) {
          LOG.info(logMark + " Try read packet");
          byte[] data = new byte[in.available()];
          in.read(data);
          byte[] methodBuffer = new byte[data.length];
          System.arraycopy(data, 0, methodBuffer, 0, data.length);
          ComPacket cp = packageReader.write(methodBuffer, methodBuffer.length);

          LOG.info(logMark + " TCPReaderThread read packet {}", cp);
        }
      } catch (Exception e) {
        LOG.info(logMark + " TCPReaderThread error {}", e.getMessage());
        Thread.currentThread().interrupt();
      }
    }
  }

}
