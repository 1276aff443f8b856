/*
 * Runs an accept loop on a daemon thread and hands each connection to the config's thread pool.
 * For each socket, the loop sets the read timeout, tracks the socket, gets a worker, injects
 * config and logger into a GenericWorker, and calls init. It then wraps the socket in a
 * ServerRequest and ServerResponse whose free leads back to release. stop clears running and
 * closes every tracked socket; rebind swaps the listening socket while the loop keeps running.
 */
package jp.co.bravabex.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import jp.co.bravabex.util.logging.Logger;

/**
 * TCPサーバ。接続毎に設定から新しいワーカーを得て、スレッドプールで実行する。
 */
public final class Server {

  private final ServerConfig config;

  private final Logger logger;

  /**
   * Volatile because the accept thread reads these fields while start, rebind and stop change them
   * from other threads.
   */
  private volatile ServerSocket serverSocket = null;

  private volatile boolean running = false;

  // 処理中の接続
  private final Set<Socket> sockets = new HashSet<Socket>();

  public Server(ServerConfig config, Logger logger) {
    this.config = config;
    this.logger = logger;
  }

  ServerConfig getConfig() {
    return config;
  }

  /**
   * ポートをバインドし、受付スレッドを開始する
   * @throws IOException バインドに失敗した場合 (使用中のポートは BindException)
   */
  public synchronized void start() throws IOException {
    // If binding throws, running stays as it was and no thread starts.
    serverSocket = new ServerSocket(config.getPort(), config.getBacklog());
    running = true;
    Thread acceptor = new Thread(config.getServerName()) {
      public void run() {
        accept();
      }
    };
    // Daemon, so the accept loop does not keep the JVM alive.
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /**
   * ポートが変わった場合、新しいポートで受け付ける
   * @param port ポート
   */
  public synchronized void rebind(int port) throws IOException {
    ServerSocket old = serverSocket;
    // No effect before start, or when already listening on that port.
    if (old == null || old.getLocalPort() == port) {
      return;
    }
    // The new socket is bound before the old is closed, so a bind failure throws and leaves the
    // old one serving. Closing the old socket makes the blocked accept throw, and the loop then
    // picks up the new field.
    serverSocket = new ServerSocket(port, config.getBacklog());
    old.close();
  }

  /**
   * 受付を止め、処理中の接続を閉じる
   */
  public synchronized void stop() {
    // Cleared first so the accept thread, woken by the close below, leaves its loop without
    // logging.
    running = false;
    try {
      if (serverSocket != null) {
        serverSocket.close();
      }
    } catch (IOException e) {
    }
    // Workers still using these sockets get I/O errors after this; their later release calls find
    // nothing left to remove.
    synchronized (sockets) {
      for (Socket s : sockets) {
        try {
          s.close();
        } catch (IOException e) {
        }
      }
      sockets.clear();
    }
  }

  /**
   * Reached from both free methods and from dispatch failures; the socket is dropped from the
   * tracked set and then closed.
   */
  void release(Socket socket) {
    synchronized (sockets) {
      sockets.remove(socket);
    }
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  private void accept() {
    while (running) {
      // The local copy lets the catch tell a rebind (field changed) from a real accept error.
      ServerSocket ss = serverSocket;
      Socket socket;
      try {
        socket = ss.accept();
      } catch (IOException e) {
        // rebind で閉じられた場合は新しいソケットで続ける
        if (running && ss == serverSocket) {
          logger.error("Server#accept: " + e.getMessage());
        }
        continue;
      }
      try {
        // getTimeout is in seconds; 0 leaves reads without a timeout.
        socket.setSoTimeout(config.getTimeout() * 1000);
        synchronized (sockets) {
          sockets.add(socket);
        }
        // setUp and init run here on the accept thread; work runs later on a pool thread.
        final Workable worker = config.getWorker();
        if (worker instanceof GenericWorker) {
          ((GenericWorker) worker).setUp(config, logger);
        }
        worker.init();
        final ServerRequest request = new ServerRequest(this, socket);
        final ServerResponse response = new ServerResponse(this, socket);
        // If the pool rejects the task, the client address is logged and the socket released; any
        // other failure during setup is logged and released too.
        config.getThreadPool().execute(new Runnable() {
          public void run() {
            worker.work(request, response);
          }
        });
      } catch (RejectedExecutionException e) {
        logger.warn("Server#accept: thread pool is full, " + socket.getInetAddress().getHostAddress() + " refused");
        release(socket);
      } catch (Exception e) {
        logger.error("Server#accept: " + e);
        release(socket);
      }
    }
  }
}
