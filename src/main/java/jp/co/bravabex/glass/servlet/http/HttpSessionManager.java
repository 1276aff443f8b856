/*
 * Removes expired session entries from the shared session map with a repeating timer task. The
 * constructor keeps the map and schedules the sweep; each run drops entries whose expiry time has
 * passed and, at debug level, logs the remaining ids with their expiry dates.
 */
package jp.co.bravabex.glass.servlet.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimerTask;

import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Logger;

/**
 * HttpSessionManager クラス
 * 
 */
public final class HttpSessionManager {

	// セッション属性 Map
	private Map<String, HttpSessionAttribute> ssMap;

	private Logger logger = Logger.getLogger("tool");

	// セッション管理タスク
	private SweepTask sweep = null;

	// デバッグログ：日付フォーマット
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss");

	/**
	 * コンストラクタ
	 * <p>
	 * セッション管理タスクを予約します。
	 * 
	 * @param map
	 *            セッション格納 Map
	 */
	public HttpSessionManager(Map<String, HttpSessionAttribute> map) {
		this.ssMap = map;
		sweep = new SweepTask();
		// The first run comes after 60000 ms, then every 60000 ms.
		Glass.getTimer().schedule(sweep, 60 * 1000L, 60 * 1000L);
	}

	/**
	 * セッション管理タスククラス
	 * 
	 */
	private class SweepTask extends TimerTask {

		/**
		 * 有効期限の過ぎたセッションを削除します。
		 * 
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			Level level = logger.getLevel();
			if (level.equals(Level.DEBUG)) {
				System.out.println("Clean sessions");
			}
			long currentTime = System.currentTimeMillis();
			try {
				// Locking the synchronized map blocks its other operations during the sweep. Keys
				// are copied to an array first, so removing entries does not disturb the
				// iteration.
				synchronized (ssMap) {
					String[] ssid = Toolkit.toArray(ssMap);
					HttpSessionAttribute attr = null;
					boolean first = true;
					/*
					 * セッションの有効期限が過ぎているかをチェック
					 */
					for (int i = 0; i < ssid.length; i++) {
						attr = ssMap.get(ssid[i]);
						if (attr == null) {
							continue;
						}
						// The comparison is strict, so an entry whose expiry equals the current
						// time survives until the next run.
						if (attr.getBounds() < currentTime) {
							attr = ssMap.remove(ssid[i]);
							attr.clear();
							attr = null;
						} else if (level.equals(Level.DEBUG)) {
							if (first) {
								logger.debug("Session Map");
								logger.debug("ssid                             bounds");
								first = false;
							}
							logger.debug(ssid[i] + " "
									+ dateFormat.format(new Date(attr
											.getBounds())));
						}
					}
				}
			} catch (Exception e) {
				// Any exception in a sweep is printed here rather than leaving run.
				e.printStackTrace();
			}
		}
	}
}
