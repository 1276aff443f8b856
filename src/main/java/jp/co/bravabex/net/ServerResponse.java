/*
 * Sending side of one accepted socket; the buffered stream is created once, under the lock, and
 * reused. Callers must flush it before free, because release closes the socket directly.
 */
package jp.co.bravabex.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 接続の送信側
 */
public final class ServerResponse {

  private final Server server;

  private final Socket socket;

  private BufferedOutputStream out = null;

  ServerResponse(Server server, Socket socket) {
    this.server = server;
    this.socket = socket;
  }

  public synchronized BufferedOutputStream getOutputStream() throws IOException {
    if (out == null) {
      out = new BufferedOutputStream(socket.getOutputStream());
    }
    return out;
  }

  /**
   * 接続を解放する
   */
  public void free() {
    server.release(socket);
  }
}
