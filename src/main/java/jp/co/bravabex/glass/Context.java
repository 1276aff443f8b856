/*
 * Exposes a single static ServerInfo, created when the class loads, that every caller shares.
 */
package jp.co.bravabex.glass;

/**
 * アプリ全体で共有する情報
 */
public class Context {

	/* サーバー情報 */
	private static final ServerInfo serverInfo = new ServerInfo();

	/**
	 * サーバー情報
	 * @return ServerInfo
	 */
	public static final ServerInfo getServerInfo() {
		return serverInfo;
	}
}
