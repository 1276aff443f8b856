/*
 * Thread pool settings read by ThreadPool: minimum and maximum thread counts and the idle thread
 * lifetime in milliseconds.
 */
package jp.co.bravabex.util.pool;

/**
 * スレッドプールの設定
 */
public interface PoolConfig {
  public void setMaxCount(int count);

  public int getMaxCount();

  public void setMinCount(int count);

  public int getMinCount();

  /**
   * @param millisec 待機スレッドの生存時間 (ミリ秒)
   */
  public void setLifeTime(long millisec);

  public long getLifeTime();
}
