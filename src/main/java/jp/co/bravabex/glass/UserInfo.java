/*
 * Carries one client's settings: its MAC address key, password, display name, archive flag, level
 * and print and NG counts. The address is fixed at construction and must contain non-whitespace.
 * The password and name setters ignore null, and setLevel ignores values outside 1 to 5, so in
 * those cases the field keeps its previous value.
 */
package jp.co.bravabex.glass;

import java.io.File;

/**
 * ユーザクライアントの情報です。
 */
public final class UserInfo {
	private String macAddress = "";
	private String password = "";
	private String name = "";					// 氏名
	private boolean isArchive = true;			// 保存ページ設定
	private int level = 1;						// 線引きモード(1～5)
	private int printCount = 0;					// 印刷数
	private int ngCount = 0;					// NG数
	/** コンストラクタ */
	public UserInfo(String macAddress) throws IllegalArgumentException {
		// For example, "  " is rejected; an accepted address is stored untrimmed.
		if (macAddress == null || macAddress.trim().length() == 0) {
			throw new IllegalArgumentException("Invalid macAddress");
		}
		this.macAddress = macAddress;
	}

	/**
	 * MACアドレスをゲットします。
	 */
	public final String getMACAddress() {
		return macAddress;
	}

	/**
	 * パスワードをセットします。
	 */
	public void setPassword(String password) {
		if (password != null) {
			this.password = password;
		}
	}

	/**
	 * パスワードをゲットします。
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * @return true すべての権限をもつアドミニストレータユーザ
	 */
	public final boolean isAdmin() {
		// The comparison ignores case, so "ADMINISTRATOR" counts as admin here even though
		// UserContext.getUser only matches the exact lowercase name.
		return UserContext.ADMINISTRATOR.equalsIgnoreCase(macAddress);
	}

	/**
	 * ユーザ名(氏名)をセットします。
	 */
	public final void setName(String name) {
		if (name != null) {
			this.name = name;
		}
	}

	/**
	 * ユーザ名(氏名)をゲットします。
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 保存ページ設定をセットします。
	 */
	public final void setArchive(boolean isArchive) {
		this.isArchive = isArchive;
	}

	/**
	 * 保存ページ設定を取得します。
	 */
	public final boolean isArchive() {
		return isArchive;
	}

	/**
	 * 線引きモードをセットします。
	 */
	public final void setLevel(int level) {
		// For example, setLevel(6) or setLevel(0) leaves the current value, which starts at 1.
		if (level >= 1 && level <= 5) {
			this.level = level;
		}
	}

	/**
	 * 線引きモードをゲットします。
	 */
	public final int getLevel() {
		return level;
	}

	/**
	 * 印刷数をセットします。
	 */
	public void setPrintCount(int printCount) {
		// Any int is accepted, including negative values.
		this.printCount = printCount;
	}

	/**
	 * 印刷数をゲットします。
	 */
	public int getPrintCount() {
		return printCount;
	}

	/**
	 * NG数をセットします。
	 */
	public void setNGCount(int ngCount) {
		this.ngCount = ngCount;
	}

	/**
	 * NG数をゲットします。
	 */
	public int getNGCount() {
		return ngCount;
	}

	/**
	 * インデックス用のフォルダをゲットします。
	 */
	public final File getIndexDirectory() {
		return ServerInfo.getIndexDirectory(macAddress);
	}
}
