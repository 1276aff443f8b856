/*
 * Gives a worker the receiving side of one accepted socket: the peer address, the input stream and
 * the server's config. free passes the socket to Server.release, which untracks and closes it, so
 * free here or on the paired ServerResponse ends the whole connection.
 */
package jp.co.bravabex.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * 接続の受信側
 */
public final class ServerRequest {

  private final Server server;

  private final Socket socket;

  ServerRequest(Server server, Socket socket) {
    this.server = server;
    this.socket = socket;
  }

  public InetAddress getRemoteAddr() {
    return socket.getInetAddress();
  }

  public InputStream getInputStream() throws IOException {
    return socket.getInputStream();
  }

  public ServerConfig getServerConfig() {
    return server.getConfig();
  }

  /**
   * 接続を解放する
   */
  public void free() {
    server.release(socket);
  }
}
