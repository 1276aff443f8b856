/*
 * Base worker holding the ServerConfig and Logger that Server.accept injects through setUp before
 * init and work run. newInstance calls the subclass's no-argument constructor reflectively, so
 * subclasses need one; failures become IllegalStateException.
 */
package jp.co.bravabex.net;

import jp.co.bravabex.util.logging.Logger;

/**
 * サーバが設定とロガーを渡すワーカー
 */
public abstract class GenericWorker implements Workable {

  private ServerConfig config;

  private Logger logger;

  final void setUp(ServerConfig config, Logger logger) {
    this.config = config;
    this.logger = logger;
  }

  public ServerConfig getServerConfig() {
    return config;
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * @return 同じクラスの新しいインスタンス
   */
  public Workable newInstance() {
    try {
      return getClass().getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public void init() {
  }
}
