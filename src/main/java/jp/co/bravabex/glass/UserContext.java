/*
 * Holds the administrator's account in memory and forwards ordinary users and their documents to
 * Glass.db. The constructor gives the administrator a default password from
 * Glass.getPassword().conv and replaces it with one read from the glass.admin XML file in the
 * configuration directory, when that file supplies one. store writes the administrator back to the
 * same file. getUser returns the in-memory administrator for that account and queries the database
 * for any other, so verify handles both kinds of user. Every database call catches any Throwable
 * and rethrows it as an IOException whose message names the calling method.
 */
package jp.co.bravabex.glass;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * ユーザ情報を扱うクラスです。
 *
 * <p>
 * 管理者情報は、XMLファイルから読み込まれます。<br>
 * またグラスサーバが取扱う資料も含まれます。
 * </p>
 */
public final class UserContext extends Context {
	/**
	 * Account name that marks the administrator; getUser matches it exactly, while
	 * UserInfo.isAdmin ignores case.
	 */
	public static final String ADMINISTRATOR = "administrator";

	private static final String GLASS = "glass";
	private static final String USER = "user";
	private static final String ACCOUNT = "account";
	private static final String PASSWORD = "password";

	/**
	 * Set once by the constructor; store later overwrites this same file.
	 */
	private File xmlFile;
	private UserInfo adminInfo;

	public UserContext(File confDir) throws IOException, ParserConfigurationException, SecurityException, TransformerConfigurationException {
		String account = null;
		String password = null;

		// 管理者情報
		adminInfo = new UserInfo(ADMINISTRATOR);
		// This default stays in effect when read returns no document, when the root is wrong, or
		// when no matching user entry carries a password.
		adminInfo.setPassword(Glass.getPassword().conv(ADMINISTRATOR));

		xmlFile = new File(confDir + File.separator + "glass.admin");

		XMLDocument xml = new XMLDocument();
		Document document = xml.read(xmlFile);
		// A null document ends construction early and keeps the default password.
		if (document == null) {
			return;
		}
		Node rootNode = document.getFirstChild();
		String name = rootNode.getNodeName();
		// The first child of the document must be named glass; otherwise an error is logged and
		// the default is kept.
		if (!name.equals(GLASS)) {
			Glass.error("UserContext#UserContext: glass.user is invalid");
			return;
		}
		NodeList userNodeList = rootNode.getChildNodes();
		for (int i = 0; i < userNodeList.getLength(); i++) {
			Node userNode = userNodeList.item(i);
			// Text and comment nodes between elements are skipped, so only element children are
			// examined.
			if (userNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			name = userNode.getNodeName();
			if (name.equals(USER)) {
				// ユーザが見つかった
				NodeList nodeList = userNode.getChildNodes();
				for (int j = 0; j < nodeList.getLength(); j++) {
					Node node = nodeList.item(j);
					if (node.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					name = node.getNodeName();
					if (name.equals(ACCOUNT)) {
						account = xml.getValue(node);

					} else if (name.equals(PASSWORD)) {
						password = xml.getValue(node);
					}
				}
				// Only an entry whose account is exactly administrator and that has a password
				// element replaces the default.
				if (ADMINISTRATOR.equals(account) && password != null) {
					adminInfo.setPassword(password);
				}
			}
		}
	}

	/**
	 * 管理者情報をストアします。
	 */
	public final synchronized void store() throws IOException, ParserConfigurationException, TransformerException {
		XMLDocument xml = new XMLDocument();
		Document document = xml.newDocument();
		Element rootNode = document.createElement(GLASS);
		// The account element is filled from the admin object's MAC address, which the constructor
		// set to administrator, so reading the file back matches again.
		String account = adminInfo.getMACAddress();
		Element userNode = document.createElement(USER);
		Element accountNode = document.createElement(ACCOUNT);
		Text accountText = document.createTextNode(account);
		accountNode.appendChild(accountText);
		userNode.appendChild(accountNode);

		String password = adminInfo.getPassword();
		// An absent password is written as an empty password element.
		if (password == null) {
			password = "";
		}
		Element passwordNode = document.createElement(PASSWORD);
		Text passwordText = document.createTextNode(password);
		passwordNode.appendChild(passwordText);

		userNode.appendChild(passwordNode);
		rootNode.appendChild(userNode);
		document.appendChild(rootNode);

		// The current file is copied to a name ending in "~" first. If the write succeeds the copy
		// is deleted; on IOException the copy is restored over the file, deleted and the exception
		// rethrown.
		File backFile = new File(xmlFile + "~");
		Toolkit.fcopy(xmlFile, backFile);
		try {
			xml.write(xmlFile, document, Glass.CHARSET);
			backFile.delete();

		} catch (IOException e) {
			Toolkit.fcopy(backFile, xmlFile);
			backFile.delete();
			throw e;
		}
	}

	/**
	 * ユーザ情報を追加します。
	 */
	public final void addUser(UserInfo userInfo) throws IOException {
		// Null users and the administrator are ignored without error, because the administrator
		// lives in the XML file rather than the database.
		if (userInfo != null && !userInfo.isAdmin()) {
			try {
				Glass.db.insertUser(userInfo);
			} catch (Throwable t) {
				throw new IOException("UserContext#addUser: ", t);
			}
			String macAddress = userInfo.getMACAddress();
			// The index directory is created only after the insert succeeds; a failed insert
			// throws before this step.
			Toolkit.mkdirs(ServerInfo.getIndexDirectory(macAddress));
		}
	}

	/**
	 * ユーザ情報を更新します。
	 */
	public final void updateUser(UserInfo userInfo) throws IOException {
		if (userInfo != null && !userInfo.isAdmin()) {
			try {
				Glass.db.updateUser(userInfo);
			} catch (Throwable t) {
				throw new IOException("UserContext#updateUser: ", t);
			}
		}
	}

	/**
	 * ユーザを削除します。
	 */
	public final void removeUser(UserInfo userInfo) throws IOException {
		if (userInfo != null && !userInfo.isAdmin()) {
			try {
				Glass.db.deleteUser(userInfo);
			} catch (Throwable t) {
				throw new IOException("UserContext#deleteUser: ", t);
			}
			String macAddress = userInfo.getMACAddress();
			// After the row is deleted, the user's whole MAC directory is removed, not just its
			// index directory.
			Toolkit.rmdirs(ServerInfo.getMACDirectory(macAddress));
		}
	}

	/**
	 * ユーザ情報を取得します。
	 */
	public final UserInfo getUser(String macAddress) throws IOException {
		if (macAddress == null) {
			return null;
		}
		// The match is case-sensitive, so a differently cased administrator name is looked up in
		// the database.
		if (macAddress.equals(ADMINISTRATOR)) {
			return adminInfo;
		}

		try {
			return Glass.db.selectUser(macAddress);
		} catch (Throwable t) {
			throw new IOException("UserContext#getUser: ", t);
		}
	}

	/**
	 * ユーザの一覧を取得します。
	 */
	public final List<UserInfo> getUsers(String macAddress, String name, boolean isPrintCountAsc, boolean isNgCountAsc) throws IOException {
		try {
			return Glass.db.selectUsers(macAddress, name, isPrintCountAsc, isNgCountAsc);
		} catch (Throwable t) {
			throw new IOException("UserContext#getUsers: ", t);
		}
	}

	/**
	 * ユーザ数を取得します。
	 */
	public int countUser() throws IOException {
		try {
			return Glass.db.countUser();
		} catch (Throwable t) {
			throw new IOException("UserContext#countUser: ", t);
		}
	}

	/**
	 * ユーザのMACアドレスの一覧を取得します。
	 */
	public final List<String> listMACAddress() throws IOException {
		try {
			return Glass.db.listMACAddress();
		} catch (Throwable t) {
			throw new IOException("UserContext#listMACAddress: ", t);
		}
	}

	/**
	 * 指定のユーザが存在すれば true を返します。
	 */
	public final boolean exists(String macAddress) throws IOException {
		try {
			return Glass.db.existsUser(macAddress);
		} catch (Throwable t) {
			throw new IOException("UserContext#existsUser: ", t);
		}
	}

	/**
	 * ユーザが所持する資料情報を追加します。
	 */
	public final void addDocument(UserInfo userInfo, DocInfo docInfo) throws IOException {
		try {
			Glass.db.insertDoc(userInfo, docInfo);
		} catch (Throwable t) {
			throw new IOException("UserContext#addDocument: ", t);
		}
	}

	/**
	 * ユーザが所持する資料の一覧を取得します。
	 */
	public List<DocInfo> selectDocument(String macAddress, long id, String operator, int maxCount, boolean isFirst, boolean isNG) throws IOException {
		try {
			return Glass.db.selectDoc(macAddress, id, operator, maxCount, isFirst, isNG);
		} catch (Throwable t) {
			throw new IOException("UserContext#selectDocument: ", t);
		}
	}

	/**
	 * ユーザが所持する資料数を取得します。
	 */
	public int countDocument(String macAddress, long id, String operator, boolean isNG) throws IOException {
		try {
			return Glass.db.countDoc(macAddress, id, operator, isNG);
		} catch (Throwable t) {
			throw new IOException("UserContext#countDocument: ", t);
		}
	}

	/**
	 * ユーザが所持している資料を削除します。
	 */
	public int deleteDocument(long id) throws IOException {
		try {
			return Glass.db.deleteDoc(id);
		} catch (Throwable t) {
			throw new IOException("UserContext#deleteDocument: ", t);
		}
	}

	/**
	 * 認証処理を行います。
	 *
	 * @param plain true:平文のパスワードを、保存されたパスワードを復号化して検証、false:そのまま比較して検証します。
	 */
	public final boolean verify(String account, String password, boolean plain) throws IOException {
		// A null account or one that getUser cannot find gives false rather than an exception.
		if (account == null) {
			return false;
		}
		UserInfo userInfo = getUser(account);
		if (userInfo == null) {
			return false;
		}
		// When plain is true, the stored password is passed through unconv before it is compared
		// with the supplied text. Otherwise the supplied value must equal the stored form as is.
		if (plain) {
			return password.equals(Glass.getPassword().unconv(userInfo.getPassword()));
		} else {
			return password.equals(userInfo.getPassword());
		}
	}
}
