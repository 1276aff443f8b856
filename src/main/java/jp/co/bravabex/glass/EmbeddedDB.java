/*
 * Stores users and their printed documents in an embedded Derby database and serves them through a
 * fixed pool of eight connections kept in a bounded blocking queue. start must run first: it fills
 * the pool, then creates TBL_USER and TBL_DOC unless they already exist. Every query method
 * borrows a connection with takeConnection, runs one statement, closes its statement and result
 * set, and returns the connection with backConnection in a finally block. Users are keyed by MAC
 * address, and each TBL_DOC row points at a user through that key. shutdown closes the pooled
 * connections and then stops Derby.
 */
package jp.co.bravabex.glass;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 組み込みデータベース操作モジュール
 */
public class EmbeddedDB {

	/* 接続文字列 */
	private String connStr = null;

	/* コネクションプール */
	private LinkedBlockingQueue<Connection> connPool = null;

	/* JDBCプロパティ */
	private Properties prop = new Properties();

	/**
	 * 開始する
	 * @param serverInfo サーバー情報
	 * @throws SQLException
	 */
	public void start(ServerInfo serverInfo) throws SQLException {
		/*
		 * DBインスタンスを作成
		 */
		final int connPoolCount = 8;

		// 接続文字列を設定する
		final File dbDir = serverInfo.getDBDirectory();
		// getCanonicalPath can throw IOException; wrapping every failure in SQLException lets
		// callers of start handle a single exception type.
		try {
			// A directory such as /var/db gives "jdbc:derby:/var/db;create=true", so Derby creates
			// the database on the first connect.
			this.connStr = "jdbc:derby:" + dbDir.getCanonicalPath() + ";create=true";
		}
		catch (Throwable e) {
			throw new SQLException("EmbeddedDB#start: Invalid DB directory", e);
		}
		// These properties go with every getConnection call, including the replacements that
		// takeConnection opens later.
		this.prop.put("create", "true");

		// コネクションプールを取得する
		this.connPool = new LinkedBlockingQueue<Connection>(connPoolCount);
		// The queue starts empty and its capacity equals the loop count, so put never waits here.
		// If one connect fails, start throws and the connections already opened stay in the queue.
		for (int i = 0; i < connPoolCount; i++) {
			try {
				this.connPool.put(DriverManager.getConnection(this.connStr, this.prop));
			}
			catch (Throwable e) {
				throw new SQLException("EmbeddedDB#start: Failed to pool connection", e);
			}
		}

		// Table setup borrows from the pool like any other operation, so the pool must already be
		// filled.
		Connection conn = this.takeConnection();
		Statement st = null;
		try {
			st = conn.createStatement();

			/*
			 * テーブルを作成
			 */
			st.execute("CREATE TABLE TBL_USER("
				+ "MAC_ADDRESS varchar(32) not null,"
				+ "NAME varchar(32),"
				+ "ARCHIVE integer,"
				+ "LEVEL integer,"
				+ "PRINT_COUNT integer,"
				+ "NG_COUNT integer,"
				+ "primary key(MAC_ADDRESS))");

			// The foreign key needs TBL_USER to exist, so this CREATE must follow the TBL_USER
			// one. Each document's MAC_ADDRESS must then match a user row.
			st.execute("CREATE TABLE TBL_DOC("
				+ "ID bigint not null,"
				+ "MAC_ADDRESS varchar(32),"
				+ "NAME varchar(260),"
				+ "DATE char(8),"
				+ "NG_WORD varchar(32),"
				+ "primary key (ID),"
				+ "foreign key (MAC_ADDRESS) references TBL_USER(MAC_ADDRESS))");
		}
		catch (SQLException e) {
			// X0Y32 is Derby's state for an object that already exists. On a later start the
			// TBL_USER CREATE throws it, so the TBL_DOC statement is not reached on that path
			// either.
			if (e.getSQLState().equals("X0Y32")) {
				// テーブルがすでに作成済み
				// noop
			}
			else {
				// Any other SQL state aborts start.
				throw e;
			}
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			// The connection goes back even when setup fails, so the pool keeps all eight.
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザーを挿入する
	 * @param userInfo ユーザー
	 * @throws SQLException
	 */
	public void insertUser(UserInfo userInfo) throws SQLException {
		String macAddress = userInfo.getMACAddress();
		String name = userInfo.getName();
		{
			// A null name is stored as an empty string, so selectUsers' NAME LIKE '%' still
			// matches the row; a NULL would never satisfy LIKE.
			if (name == null) {
				name = "";
			}
		}
		// The boolean is stored as 1 or 0, and the select methods read it back by comparing with
		// 1.
		int isArchive = ((userInfo.isArchive()) ? 1 : 0);
		int level = userInfo.getLevel();
		int printCount = userInfo.getPrintCount();
		int ngCount = userInfo.getNGCount();

		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		try {
			// The positional values must follow the CREATE TABLE column order: MAC_ADDRESS, NAME,
			// ARCHIVE, LEVEL, PRINT_COUNT, NG_COUNT.
			st = conn.prepareStatement("INSERT INTO TBL_USER VALUES(?, ?, ?, ?, ?, ?)");
			st.setString(1, macAddress);
			st.setString(2, name);
			st.setInt(3, isArchive);
			st.setInt(4, level);
			st.setInt(5, printCount);
			st.setInt(6, ngCount);
			// A MAC address already in the table breaks the primary key, and the SQLException
			// reaches the caller.
			st.executeUpdate();
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザーを更新する
	 * @param userInfo ユーザー
	 * @return 更新件数
	 * @throws SQLException
	 */
	public int updateUser(UserInfo userInfo) throws SQLException {
		String macAddress = userInfo.getMACAddress();
		// Unlike insertUser, the name goes through unchanged, so a null name sets NAME to NULL.
		String name = userInfo.getName();
		int isArchive = ((userInfo.isArchive()) ? 1 : 0);
		int level = userInfo.getLevel();
		int printCount = userInfo.getPrintCount();
		int ngCount = userInfo.getNGCount();

		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		try {
			// The MAC address binds last, as parameter 6, because it appears in the WHERE clause
			// after the five SET columns.
			st = conn.prepareStatement("UPDATE TBL_USER SET NAME=?, ARCHIVE=?, LEVEL=?, PRINT_COUNT=?, NG_COUNT=? WHERE MAC_ADDRESS=?");
			st.setString(1, name);
			st.setInt(2, isArchive);
			st.setInt(3, level);
			st.setInt(4, printCount);
			st.setInt(5, ngCount);
			st.setString(6, macAddress);
			// MAC_ADDRESS is the primary key, so this returns 1 when the user exists and 0 when it
			// does not.
			return st.executeUpdate();
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザーを選択する
	 * @param macAddress MACアドレス
	 * @return ユーザー
	 * @throws SQLException
	 */
	public UserInfo selectUser(String macAddress) throws SQLException {
		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		UserInfo userInfo = null;
		try {
			st = conn.prepareStatement("SELECT * FROM TBL_USER WHERE MAC_ADDRESS=?");
			st.setString(1, macAddress);
			res = st.executeQuery();
			// The key match gives at most one row. With none, userInfo stays null and null is
			// returned.
			if (res.next()) {
				// The UserInfo is built from the argument rather than the column; the exact-match
				// WHERE makes the two equal.
				userInfo = new UserInfo(macAddress);
				userInfo.setName(res.getString("NAME"));
				userInfo.setArchive((res.getInt("ARCHIVE") == 1));
				userInfo.setLevel(res.getInt("LEVEL"));
				userInfo.setPrintCount(res.getInt("PRINT_COUNT"));
				userInfo.setNGCount(res.getInt("NG_COUNT"));
			}
			return userInfo;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザーを選択する
	 * @param macAddress MACアドレス
	 * @param name ユーザー名
	 * @param isPrintCountAsc 印刷枚数ソート順
	 * @param isNGCountAsc NG回数ソート順
	 * @return 複数ユーザー
	 * @throws SQLException
	 */
	public List<UserInfo> selectUsers(String macAddress, String name, boolean isPrintCountAsc, boolean isNGCountAsc) throws SQLException {
		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		List<UserInfo> list = new ArrayList<UserInfo>();
		try {
			// 検索条件を設定する
			{
				// An empty or null filter becomes "%" and matches every row; "AB" becomes "%AB%",
				// a substring match. A % or _ in the caller's text also acts as a wildcard.
				if (macAddress == null || macAddress.length() == 0) {
					macAddress = "%";
				}
				else {
					macAddress = "%" + macAddress + "%";
				}
				if (name == null || name.length() == 0) {
					name = "%";
				}
				else {
					name = "%" + name + "%";
				}
			}
			String order1 = "DESC";
			{
				if (isPrintCountAsc) {
					order1 = "ASC";
				}
			}
			String order2 = "DESC";
			{
				if (isNGCountAsc) {
					order2 = "ASC";
				}
			}
			// The sort words can only be ASC or DESC, chosen from the booleans, so they are
			// formatted into the SQL text. PRINT_COUNT sorts first and NG_COUNT breaks ties: false
			// and true give ORDER BY PRINT_COUNT DESC, NG_COUNT ASC.
			st = conn.prepareStatement(String.format("SELECT * FROM TBL_USER WHERE MAC_ADDRESS LIKE ? AND NAME LIKE ? ORDER BY PRINT_COUNT %s, NG_COUNT %s", order1, order2));
			st.setString(1, macAddress);
			st.setString(2, name);
			res = st.executeQuery();
			while (res.next()) {
				// ユーザー情報を取得する
				UserInfo userInfo = new UserInfo(res.getString("MAC_ADDRESS"));
				userInfo.setName(res.getString("NAME"));
				userInfo.setArchive((res.getInt("ARCHIVE") == 1));
				userInfo.setLevel(res.getInt("LEVEL"));
				userInfo.setPrintCount(res.getInt("PRINT_COUNT"));
				userInfo.setNGCount(res.getInt("NG_COUNT"));

				list.add(userInfo);
			}
			return list;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザーを削除する
	 * @param userInfo ユーザー
	 * @return 削除件数（ドキュメントとユーザーの合計）
	 * @throws SQLException
	 */
	public int deleteUser(UserInfo userInfo) throws SQLException {
		String macAddress = userInfo.getMACAddress();
		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		PreparedStatement st2 = null;
		try {
			int count = 0;
			// Documents are deleted first because the foreign key blocks deleting a user who still
			// has TBL_DOC rows.
			st = conn.prepareStatement("DELETE FROM TBL_DOC WHERE MAC_ADDRESS=?");
			st.setString(1, macAddress);
			count += st.executeUpdate();
			st2 = conn.prepareStatement("DELETE FROM TBL_USER WHERE MAC_ADDRESS=?");
			st2.setString(1, macAddress);
			count += st2.executeUpdate();
			// The two counts are summed: a user with three documents returns 4.
			return count;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st2 != null) {
					st2.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザーの存在を確認する
	 * @param macAddress MACアドレス
	 * @return true:存在。false:存在しない。
	 * @throws SQLException
	 */
	public boolean existsUser(String macAddress) throws SQLException {
		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		try {
			// SQL文を発行する
			st = conn.prepareStatement("SELECT COUNT(*) AS ROWCOUNT FROM TBL_USER WHERE MAC_ADDRESS=?");
			st.setString(1, macAddress);
			res = st.executeQuery();
			// COUNT(*) always yields one row, so the answer depends only on whether the count is
			// above zero.
			if (res.next()) {
				int count = res.getInt("ROWCOUNT");
				if (count > 0) {
					return true;
				}
			}
			return false;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ユーザー数を取得する
	 * @return ユーザー数
	 * @throws SQLException
	 */
	public int countUser() throws SQLException {
		Connection conn = this.takeConnection();
		Statement st = null;
		ResultSet res = null;
		try {
			st = conn.createStatement();
			res = st.executeQuery("SELECT COUNT(*) AS ROWCOUNT FROM TBL_USER");
			{
				int count = 0;
				// COUNT(*) returns a single row; the zero default is used only if no row comes
				// back.
				if (res.next()) {
					count = res.getInt("ROWCOUNT");
				}
				return count;
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * MACアドレス一覧を取得する
	 * @return MACアドレス一覧
	 * @throws SQLException
	 */
	public List<String> listMACAddress() throws SQLException {
		Connection conn = this.takeConnection();
		Statement st = null;
		ResultSet res = null;
		List<String> list = new ArrayList<String>();
		try {
			st = conn.createStatement();
			// The rows are ordered by MAC address, so the list comes back sorted ascending.
			res = st.executeQuery("SELECT * FROM TBL_USER ORDER BY MAC_ADDRESS ASC");
			while (res.next()) {
				list.add(res.getString("MAC_ADDRESS"));
			}
			return list;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ドキュメントを挿入する
	 * @param userInfo ユーザー
	 * @param docInfo ドキュメント
	 * @throws SQLException
	 */
	public final void insertDoc(UserInfo userInfo, DocInfo docInfo) throws SQLException {
		long id = docInfo.getId();
		String macAddress = userInfo.getMACAddress();
		String docName = docInfo.getName();
		String date = null;
		{
			// The stored date is today's date from the system clock, not DocInfo.getDate. Its
			// eight-character yyyyMMdd form fits DATE char(8) and the length check in
			// DocInfo.setDate.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			date = dateFormat.format(new Date());
		}
		String ngWord = docInfo.getNGWord();
		{
			// A null NG word is stored as "" because selectDoc and countDoc filter with NG_WORD=''
			// or NG_WORD!=''; a NULL value would match neither.
			if (ngWord == null) {
				ngWord = "";
			}
		}

		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		try {
			st = conn.prepareStatement("INSERT INTO TBL_DOC VALUES(?, ?, ?, ?, ?)");
			st.setLong(1, id);
			st.setString(2, macAddress);
			// String.valueOf turns a null name into the text "null", so NAME is never NULL for
			// rows written here.
			st.setString(3, String.valueOf(docName));
			st.setString(4, date);
			st.setString(5, ngWord);
			st.executeUpdate();
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ドキュメントを選択する
	 * @param id ID
	 * @return ドキュメント情報.未登録の場合はnull
	 * @throws SQLException
	 */
	public DocInfo selectDoc(long id) throws SQLException {
		Connection conn = this.takeConnection();
		Statement st = null;
		ResultSet res = null;
		DocInfo docInfo = null;
		try {
			st = conn.createStatement();
			// id is a long, so it is concatenated as a plain number.
			res = st.executeQuery("SELECT * FROM TBL_DOC WHERE ID=" + id);
			if (res.next()) {
				docInfo = new DocInfo(id);
				// DocInfo's setters check lengths: a stored MAC address that is not 17 characters,
				// or a date that is not 8, makes this throw IllegalArgumentException.
				docInfo.setMacAddress(res.getString("MAC_ADDRESS"));
				docInfo.setName(res.getString("NAME"));
				docInfo.setDate(res.getString("DATE"));
				docInfo.setNGWord(res.getString("NG_WORD"));
			}
			return docInfo;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ドキュメントを選択する
	 * @param macAddress MACアドレス
	 * @param id ID
	 * @param operator 大なり／小なり
	 * @param maxCount 最大件数
	 * @param isFirst ドキュメントの最初
	 * @param isNG true:NG, false:NG以外
	 * @return ドキュメント。空リスト可
	 * @throws SQLException
	 */
	public List<DocInfo> selectDoc(String macAddress, long id, String operator, int maxCount, boolean isFirst, boolean isNG) throws SQLException {
		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		List<DocInfo> list = new ArrayList<DocInfo>();
		try {
			// operator goes verbatim between ID and the number. "<", 100, isNG false, isFirst true
			// and 10 give WHERE ID<100 AND MAC_ADDRESS=? AND NG_WORD='' ORDER BY ID DESC FETCH
			// FIRST 10 ROWS ONLY.
			st = conn.prepareStatement(String.format("SELECT * FROM TBL_DOC WHERE ID%s%d AND MAC_ADDRESS=? AND NG_WORD%s'' ORDER BY ID %s FETCH FIRST %d ROWS ONLY",
				operator,
				id,
				(isNG ? "!=" : "="),
				(isFirst ? "DESC" : "ASC"),
				maxCount));
			st.setString(1, macAddress);
			res = st.executeQuery();
			while (res.next()) {
				DocInfo docInfo = new DocInfo(res.getLong("ID"));
				docInfo.setMacAddress(res.getString("MAC_ADDRESS"));
				docInfo.setName(res.getString("NAME"));
				docInfo.setDate(res.getString("DATE"));
				docInfo.setNGWord(res.getString("NG_WORD"));
				list.add(docInfo);
			}
			// When isFirst is false, the query takes the rows nearest id in ascending order, and
			// the list is then reversed. For example, ID>100 with a limit of 3 returns 101, 102,
			// 103, and the caller gets 103, 102, 101. Both modes therefore return IDs in
			// descending order.
			if (isFirst) { /* noop */ }
			else {
				// ソートを戻す
				Collections.reverse(list);
			}
			return list;
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ドキュメント数を取得する
	 * @param macAddress MACアドレス
	 * @param id ID
	 * @param operator 大なり／小なり
	 * @param isNG true:NG, false:NG以外
	 * @return ドキュメント数
	 * @throws SQLException
	 */
	public int countDoc(String macAddress, long id, String operator, boolean isNG) throws SQLException {
		Connection conn = this.takeConnection();
		PreparedStatement st = null;
		ResultSet res = null;
		try {
			// The filter is the same as in selectDoc but has no limit, so this counts every
			// document on that side of id.
			st = conn.prepareStatement(String.format("SELECT COUNT(*) AS ROWCOUNT FROM TBL_DOC WHERE ID%s%d AND MAC_ADDRESS=? AND NG_WORD%s''",
				operator,
				id,
				(isNG ? "!=" : "=")));
			st.setString(1, macAddress);
			res = st.executeQuery();
			{
				int count = 0;
				if (res.next()) {
					count = res.getInt("ROWCOUNT");
				}
				return count;
			}
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (res != null) {
					res.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * ドキュメントを削除する
	 * @param id ID
	 * @return 0:未登録。1:登録済み。
	 * @throws SQLException
	 */
	public int deleteDoc(long id) throws SQLException {
		Connection conn = this.takeConnection();
		Statement st = null;
		try {
			st = conn.createStatement();
			// ID is the primary key, so at most one row is removed.
			return st.executeUpdate("DELETE FROM TBL_DOC WHERE ID=" + id);
		}
		catch (SQLException e) {
			throw e;
		}
		finally {
			try {
				if (st != null) {
					st.close();
				}
			}
			catch (SQLException e) { /* noop */ }
			this.backConnection(conn);
		}
	}

	/**
	 * コネクションを取得する
	 * @return Connection
	 * @throws SQLException
	 */
	private Connection takeConnection() throws SQLException {
		try {
			// take waits until a connection is returned, so at most eight operations run at once
			// and a ninth waits. A closed connection is replaced by a new one, and the new one
			// later goes back into the pool in its place.
			Connection conn = this.connPool.take();
			if (conn == null || conn.isClosed()) {
				// 作り直す
				return DriverManager.getConnection(this.connStr, this.prop);
			}
			return conn;
		}
		catch (Throwable e) {
			// An interrupt while waiting in take is also wrapped, so callers only see
			// SQLException.
			throw new SQLException("EmbeddedDB#takeConnection: Failed to take connection", e);
		}
	}

	/**
	 * コネクションを戻す
	 * @param conn Connection
	 */
	private void backConnection(Connection conn) {
		// put waits only when the queue is full. After an interrupt it retries, so the borrowed
		// connection always goes back into the pool.
		while (true) {
			try {
				this.connPool.put(conn);
				break;
			}
			catch (InterruptedException e) {
				// 再試行
				continue;
			}
		}
	}

	/**
	 * 停止する
	 */
	public void shutdown() {
		// すべてのコネクションを解放する
		while (this.connPool.size() != 0) {
			try {
				// The loop closes only the connections now in the queue and stops once the queue
				// is empty.
				Connection conn = this.connPool.take();
				if (conn != null) {
					try {
						conn.close();
					}
					catch (SQLException e) { /* noop */ }
				}
			}
			catch (InterruptedException e) {
				// noop
			}
		}
		// シャットダウンする
		try {
			// The shutdown=true URL stops the database, and Derby reports a completed shutdown by
			// throwing SQLException instead of returning a connection.
			DriverManager.getConnection(this.connStr + ";shutdown=true");
		}
		catch (SQLException e) {
			// In Derby, 08006 marks a completed single-database shutdown and XJ015 a system-wide
			// one; both count as success.
			if (e.getSQLState().equals("XJ015")
					|| e.getSQLState().equals("08006")) {
				System.out.println("EmbeddedDB stopped normally");
			}
			else {
				System.err.println("EmbeddedDB stopped abnormally");
				e.printStackTrace();
			}
		}
	}

	/**
	 * SQLエラーが発生しないように、特定の文字をエスケープする
	 * @param str 文字列
	 * @return 変換後
	 */
	private String escape(String str) {
		// Each single quote is doubled, so O'Neil becomes O''Neil and can sit inside a quoted SQL
		// literal.
		return str.replaceAll("'", "''");
	}
}
