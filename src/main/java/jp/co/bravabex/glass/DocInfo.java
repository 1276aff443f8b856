package jp.co.bravabex.glass;

import java.io.File;

/**
 * ドキュメント情報
 */
public class DocInfo {

	/* ID */
	private long id = 0;

	/* MACアドレス */
	private String macAddress = null;

	/* 印刷ドキュメント名 */
	private String name = null;

	/* 印刷日（yyyyMMdd） */
	private String date = null;

	/* NGワード */
	private String ngWord = "";

	/**
	 * コンストラクタ
	 * @param id ID
	 */
	public DocInfo(long id) {
		this.id = id;
	}

	/**
	 * IDを取得
	 * @return ID
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * MACアドレスを設定
	 * @param macAddress MACアドレス
	 */
	public void setMacAddress(String macAddress) {
		if (macAddress == null) {
			throw new IllegalArgumentException("macAddress is null");
		}
		else if (macAddress.length() != 17) {
			throw new IllegalArgumentException(String.format("Invalid macAddress(%s)", macAddress));
		}
		this.macAddress = macAddress;
	}

	/**
	 * MACアドレスを取得
	 * @return MACアドレス
	 */
	public String getMacAddress() {
		return this.macAddress;
	}

	/**
	 * 印刷ドキュメント名を設定
	 * @param name ドキュメント名
	 */
	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		this.name = name;
	}

	/**
	 * 印刷ドキュメント名を取得
	 * @return ドキュメント名
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * 印刷日を設定
	 * @param date 印刷日（yyyyMMdd）
	 */
	public void setDate(String date) {
		if (date == null) {
			throw new IllegalArgumentException("date is null");
		}
		else if (date.length() != 8) {
			throw new IllegalArgumentException("Invalid date");
		}
		this.date = date;
	}

	/**
	 * 印刷日を取得
	 * @return 印刷日（yyyyMMdd）
	 */
	public String getDate() {
		return this.date;
	}

	/**
	 * NGワードを設定
	 * @param word NGワード
	 */
	public void setNGWord(String word) {
		this.ngWord = word;
	}

	/**
	 * NGワードを取得
	 * @return NGワード
	 */
	public String getNGWord() {
		return this.ngWord;
	}

	/**
	 * PDFを取得
	 * @return File
	 */
	public File getPdfFile() {
		// A document with an NG word never yields a PDF; null or empty means no NG word.
		if (this.ngWord != null && this.ngWord.length() > 0) {
			return null;
		}
		// PDFを取得する
		StringBuilder buf = new StringBuilder(256);
		// The path is printDir/MAC/yyyy/MM/id.pdf, so id 42 printed in month MM of year yyyy gives
		// printDir/MAC/yyyy/MM/42.pdf. Both macAddress and date must be set before this point, or
		// a NullPointerException is thrown.
		buf.append(ServerInfo.printDir);
		buf.append(File.separator);
		// The directory name is upper case however the address was stored.
		buf.append(this.macAddress.toUpperCase());
		buf.append(File.separator);
		buf.append(this.date.substring(0, 4));
		buf.append(File.separator);
		buf.append(this.date.substring(4, 6));
		buf.append(File.separator);
		buf.append(this.id);
		buf.append(".pdf");

		File file = new File(buf.toString());
		if (file.exists()) {
			return file;
		}
		// A missing file also gives null, the same result as an NG document.
		return null;
	}
}
