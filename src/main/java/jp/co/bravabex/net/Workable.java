/*
 * Server calls init on the accept thread, then work on a pool thread.
 */
package jp.co.bravabex.net;

/**
 * 接続を処理するワーカー
 */
public interface Workable {
  public Workable newInstance();

  /**
   * work の前に呼ばれる
   */
  public void init();

  public void work(ServerRequest request, ServerResponse response);
}
