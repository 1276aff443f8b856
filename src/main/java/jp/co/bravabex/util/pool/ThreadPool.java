/*
 * Wraps a ThreadPoolExecutor whose SynchronousQueue holds no tasks, so execute hands each task to
 * an idle thread, starts one up to the maximum, or is rejected. The config is kept so configure
 * can reread it and resize the running executor.
 */
package jp.co.bravabex.util.pool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * スレッドプール。最大数のスレッドがすべて実行中の場合、execute は
 * RejectedExecutionException を投げる。
 */
public final class ThreadPool {

  private final PoolConfig config;

  private final ThreadPoolExecutor executor;

  /**
   * @param config 設定 (最小数、最大数、生存時間)
   */
  public ThreadPool(PoolConfig config) {
    this.config = config;
    int min = config.getMinCount();
    // Math.max turns min 5 max 3 into 5 and 5, since the constructor rejects a maximum below the
    // core size.
    executor = new ThreadPoolExecutor(min, Math.max(min, config.getMaxCount()),
        config.getLifeTime(), TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
  }

  /**
   * 設定を読み直す
   */
  public synchronized void configure() {
    int min = config.getMinCount();
    int max = Math.max(min, config.getMaxCount());
    // 最小数が最大数を超えないように、縮める場合は最小数から変更する
    if (max < executor.getCorePoolSize()) {
      // Shrinking, e.g. core 8 to min 2 max 4: setting the maximum first would throw, as 4 is
      // below 8.
      executor.setCorePoolSize(min);
      executor.setMaximumPoolSize(max);
    } else {
      executor.setMaximumPoolSize(max);
      executor.setCorePoolSize(min);
    }
    executor.setKeepAliveTime(config.getLifeTime(), TimeUnit.MILLISECONDS);
  }

  public void execute(Runnable task) {
    executor.execute(task);
  }

  public int getActiveCount() {
    return executor.getActiveCount();
  }

  public int getPoolCount() {
    return executor.getPoolSize();
  }

  public void shutdownNow() {
    executor.shutdownNow();
  }

  /**
   * @return true: すべてのスレッドが終了した
   */
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    try {
      return executor.awaitTermination(timeout, unit);
    } catch (InterruptedException e) {
      return false;
    }
  }
}
