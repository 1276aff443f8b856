/*
 * Handles one scan upload per connection. It reads four fixed-size UTF-16LE header fields (device
 * MAC, unlock key, document name and PDF length) and stores the PDF under a per-MAC year/month
 * directory. It then converts the PDF to text with an external pdftotext and checks that text
 * against the configured NG words. init must run before work, because work relies on the config,
 * logger, server info and user context set there. reply sends each result back as one status line,
 * and the finally block closes both streams and frees the request and response.
 */
package jp.co.bravabex.glass.scan;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.List;

import jp.co.bravabex.glass.DocInfo;
import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.NGWord;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UnlockKey;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.UserInfo;
import jp.co.bravabex.net.GenericWorker;
import jp.co.bravabex.net.ServerRequest;
import jp.co.bravabex.net.ServerResponse;
import jp.co.bravabex.net.Workable;
import jp.co.bravabex.util.OSInfo;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Logger;

/**
 * ScanServerのワーカー
 */
public final class ScanWorker extends GenericWorker {
  /** クライアントからのシリアル入力ストリーム */
  private BufferedInputStream in = null;
  
  /** クライアントへのシリアル出力ストリーム */
  private BufferedOutputStream out = null;
  
  /** サーバ情報 */
  private ScanServerConfig config;
  
  /** サーバ情報 */
  private ServerInfo serverInfo;
  
  /** ユーザコンテキスト */
  private UserContext userContext;
  
  /** ロガー */
  private Logger logger;
  
  /**
   * コンストラクタ
   */
  public ScanWorker() { }
  
  /**
   * 新しいインスタンスを取得
   * @return Workable
   */
  public final Workable newInstance() {
    // The new worker carries no state over; its fields stay null until init runs on it.
    return new ScanWorker();
  }
 
  /**
   * 初期化
   */
  public final void init() {
    // The cast requires the server config to be a ScanServerConfig; any other type fails here with
    // ClassCastException.
    config = (ScanServerConfig)super.getServerConfig();
    logger = super.getLogger();
    serverInfo = config.getServerInfo();
    userContext = config.getUserContext();
  }
  
  /**
   * データ受信解析
   * @param req ServerRequest
   * @param res ServerResponse
   */
  public final void work(ServerRequest req, ServerResponse res) {
    try {
      String ip = req.getRemoteAddr().getHostAddress();
      
      // 接続開始
      in = new BufferedInputStream(req.getInputStream());
      // out is a field because reply writes through it, so it must be set before the first reply
      // call.
      out = res.getOutputStream();

      // [MAC Address](64Byte) - 32文字のため、バイト配列は64
      byte[] b = new byte[64];
      // readNBytes blocks until all 64 bytes (32 UTF-16LE chars) arrive, so a shorter count means
      // the stream ended.
      int len = in.readNBytes(b, 0, b.length);
      // Each field is read until it is full; a stream that ends first is answered with -ERR.
      if (len != b.length) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s MacAddress < %d", ip, "-", b.length));
        reply("-ERR");
        return;
      }
      String macAddress = new String(b, "UTF-16LE");
      // trim drops padding characters up to U+0020, which include NUL padding at either end.
      macAddress = macAddress.trim();
      // The MAC string becomes a directory name through getMACDirectory, so it must be a single
      // path component.
      if (!isSingleName(macAddress)) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s Invalid MacAddress", ip, "-"));
        reply("-ERR");
        return;
      }
      
      // ユーザ情報
      UserInfo  userInfo = userContext.getUser(macAddress);
      if (userInfo == null) {
        // ユーザ上限数
        int maxClients = 3;
        // Only new users are limited, once 3 are already registered.
        if (userContext.countUser() >= maxClients) {
          logger.error("ScanWorker#work: Over max client count");
          reply("-LIM");
          return;
        }
        
        // ユーザ新規登録
        userInfo = new UserInfo(macAddress);
        // The user is registered before the rest of the header is read, so a later -ERR still
        // leaves the new user counted toward the limit of 3.
        userContext.addUser(userInfo);
      }

      // [Unlock Key](18Byte) - 9文字のため、バイト配列は18
      b = new byte[18];
      len = in.readNBytes(b, 0, b.length);
      if (len != b.length) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s UnlockKey < %d", ip, macAddress, b.length));
        reply("-ERR");
        return;
      }
      String unlockKey = new String(b, "UTF-16LE");
      unlockKey = unlockKey.trim();
      // Level stays 0 when the key is empty or matches nothing; if several entries match, the
      // first one in the list wins.
      int unlockKeyLevel = 0;
      if (unlockKey.length() != 0) {
        List<UnlockKey> unlockKeyList = serverInfo.listUnlockKeys();
        for (UnlockKey uk : unlockKeyList) {
          if (unlockKey.equals(uk.getValue())) {
            unlockKeyLevel = uk.getLevel();
            break;
          }
        }
      }
      
      // [Document Name](520Byte) - 260文字のため、バイト配列は520
      b = new byte[520];
      len = in.readNBytes(b, 0, b.length);
      if (len != b.length) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s DocName < %d", ip, macAddress, b.length));
        reply("-ERR");
        return;
      }
      // The 520-byte field holds 260 UTF-16LE chars.
      String docName = new String(b, "UTF-16LE");
      docName = docName.trim();
      
      // [Pdf Data Length](20Byte) - 10文字のため、バイト配列は20
      b = new byte[20];
      len = in.readNBytes(b, 0, b.length);
      if (len != b.length) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s DOC:%s PdfDatLen < %d", ip, macAddress, docName, b.length));
        reply("-ERR");
        return;
      }
      String strPdfDataLen = new String(b, "UTF-16LE");
      strPdfDataLen = strPdfDataLen.trim();
      
      // PDFデータ長
      int pdfDataLen = Toolkit.atoi(strPdfDataLen, -1);
      // -1 is the default passed to atoi, so a field that yields -1 is refused, while 0 or other
      // values pass.
      if (pdfDataLen == -1) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s DOC:%s LEN:%s Invalid pdfDataLen", ip, macAddress, docName, strPdfDataLen));
        reply("-ERR");
        return;        
      }
      
      // 出力先ディレクトリ
      logger.info(String.format("Scan IP:%s MAC:%s DOC:%s", ip, macAddress, docName));
      // now is read once, so year and month come from the same instant; MONTH is zero-based, so
      // March gives 2 and is formatted as "03".
      Calendar now = Calendar.getInstance();
      File yyyyMMdir = new File(
            ServerInfo.getMACDirectory(macAddress) + File.separator + 
            now.get(Calendar.YEAR) + File.separator + 
            String.format("%02d", now.get(Calendar.MONTH) + 1)
            );
      Toolkit.mkdirs(yyyyMMdir);
      // The ID is parsed as a long and used both as the file name and as the DocInfo id; a
      // non-numeric ID throws and reaches the generic Exception handler.
      long id = Long.parseLong(Toolkit.createID());
      
      // PDFファイル出力
      File pdfFile = new File(yyyyMMdir + File.separator + id + ".pdf");
      logger.debug(String.format("Output pdf file: %s", pdfFile.getPath()));
      BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(pdfFile));
      // Each read writes its whole chunk before the length check, so the file can exceed the
      // declared length. For example, with pdfDataLen 10000, reads of 8192 and 8192 stop at 16384
      // bytes.
      int readLen = 0;
      try {
        b = new byte[8192];
        while (true) {
          len = in.read(b, 0, b.length);
          if (len > 0) {
            bout.write(b, 0, len);
            readLen += len;
            if (readLen >= pdfDataLen) break;
          }
          else break;
        }
        logger.debug("OK");
      }
      finally {
        // The finally block closes the file even when a socket read throws, so the later delete or
        // conversion sees a closed file.
        bout.flush();
        bout.close();
      }
      // A client that ends the stream before the declared length has sent no whole PDF.
      if (readLen < pdfDataLen) {
        logger.error(String.format("ScanWorker#work: IP:%s MAC:%s DOC:%s PdfData < %d", ip, macAddress, docName, pdfDataLen));
        pdfFile.delete();
        reply("-ERR");
        return;
      }

      // PDFファイルからテキスト出力
      File libDir = Glass.getLibDir();
      // The binary name gets the OSInfo.getBit suffix. With only the PDF path given, pdftotext
      // writes the same name with .txt, which is why txtFile is derived below; -raw keeps
      // content-stream order and -nopgbrk omits page-break characters.
      String[] cmd = {libDir + File.separator + "pdftotext" + OSInfo.getBit(), "-raw", "-nopgbrk", "-cfg", libDir + File.separator + "xpdfrc", pdfFile.getPath()};
      logger.debug(String.join(" ", cmd));
      File txtFile = new File(pdfFile.getPath().replaceAll("\\.pdf$", ".txt"));
      logger.debug(String.format("Convert txt file: %s", txtFile.getPath()));
      // The converter's messages are discarded, so that a full pipe cannot stop it.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // waitFor blocks this worker without a time limit until the converter exits.
      int exitCode = p.waitFor();
      logger.debug("exitCode=" + exitCode);
      if (exitCode != 0 && exitCode != 1) {
        logger.error(String.format("ScanWorker#work; Failed to convert pdf to txt (IP:%s MAC:%s DOC:%s exitCode=%d, PDF=%s)", ip, macAddress, docName, exitCode, pdfFile.getPath()));
        reply("-ERR");
        return;
      }
      else if (exitCode == 1) {
        // 終了コード1の場合は空のテキストとして扱う
        txtFile.createNewFile();
      }
        
      // テキストファイルの内容を取得
      logger.debug(String.format("Clean txt file: %s", txtFile.getPath()));
      // The 8192-byte buffer from the PDF copy is reused here.
      BufferedInputStream bin = new BufferedInputStream(new FileInputStream(txtFile));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while (true) {
        len = bin.read(b);
        if (len > 0) {
          bytes.write(b, 0, len);
        }
        else break;
      }
      bin.close();
      String text = bytes.toString("UTF-8");
      // CR and LF are removed so that an NG word split across lines still matches, for example
      // "秘\n密" becomes "秘密".
      text = text.replaceAll("\r", "");
      text = text.replaceAll("\n", "");
      logger.debug("OK");
      
      // NGワード検知
      List<NGWord> ngWordList = serverInfo.listNGWords();
      int userLevel = userInfo.getLevel();
      for (NGWord ngWord : ngWordList) {
        // Only words whose level is at least the user's level are checked; a user at level 2 skips
        // level-1 words.
        if (ngWord.getLevel() < userLevel) continue;
        int index = text.indexOf(ngWord.getText());
        if (index != -1) {
          // レベル判定
          if (ngWord.getLevel() <= unlockKeyLevel) {
            // unlock
            unlockKey = deceive(unlockKey);
            logger.warn(String.format("IP:%s MAC:%s DOC:%s Key:%s Unlock NG word (%s)", ip, macAddress, docName, unlockKey, ngWord.getText()));
            continue; // 次のNGワードを調べる
          }

          // The first match that is not unlocked ends the scan with -NG, so later words are not
          // checked. The finally block deletes both files whether or not the count update and
          // document record succeed.
          try {
            // NGワード検知
            logger.warn(String.format("IP:%s MAC:%s DOC:%s Detected NG word (%s)", ip, macAddress, docName, ngWord.getText()));
            // -NG is sent before the bookkeeping. If that bookkeeping throws, the generic handler
            // still tries to send an -ERR line after it.
            reply("-NG");
            
            // NG回数加算
            int ngCount = userInfo.getNGCount();
            ngCount++;
            userInfo.setNGCount(ngCount);
            userContext.updateUser(userInfo);
            
            // NGワードを紐づいた文書情報を作成
            DocInfo docInfo = new DocInfo(id);
            docInfo.setName(docName);
            docInfo.setNGWord(ngWord.getText());
            userContext.addDocument(userInfo, docInfo);
          }
          finally {
            pdfFile.delete();
            txtFile.delete();
          }
          return;
        }
      } // for

      // プリント回数加算
      int printCount = userInfo.getPrintCount();
      // The print count grows only when no locked NG word matched, whether or not the user
      // archives.
      userInfo.setPrintCount(++printCount);
      userContext.updateUser(userInfo);
      
      //
      // プリントされたことになる
      //
      if (userInfo.isArchive()) {
        // Archiveにされた場合
        PrintWriter fout = new PrintWriter(new OutputStreamWriter(new FileOutputStream(txtFile), "UTF-8"));
        // The text file is overwritten with the flattened text (no CR/LF), so an archive keeps the
        // PDF plus that text under the same id.
        fout.println(text);
        fout.close();

        DocInfo docInfo = new DocInfo(id);
        docInfo.setName(docName);
        userContext.addDocument(userInfo, docInfo);
        {
          // This console message appears only when the logger is at DEBUG.
          Level level = logger.getLevel();
          if (level.equals(Level.DEBUG)) {
            System.out.println("Document has archived");
          }
        }
      } 
      else {
        // PDFファイルを削除
        if (!pdfFile.delete()) {
          // A failed delete is only logged; the client still receives +OK.
          logger.warn(String.format("Failed to delete file (%s)", pdfFile.getPath()));
        }
        // テキストファイルを削除
        if (!txtFile.delete()) {
          logger.warn(String.format("Failed to delete file (%s)", txtFile.getPath()));
        }
      }
      reply("+OK");
    }
    catch (SocketTimeoutException e) {
      try {
        // The socket has already timed out, so this reply may fail too; the failure is swallowed
        // so that the error is still logged.
        reply("-ERR SCAN Timeout");
      }
      catch (Throwable t) { }
      Glass.error("ScanWorker#work:", e);
    }
    catch (Exception e) {
      try { 
        // The exception message is sent to the client inside the -ERR line.
        reply("-ERR Internal server error (" + e.getMessage() + ")"); 
      }
      catch (Throwable t) { }
      Glass.error("ScanWorker#work:", e);
    }
    finally {
      // 接続を閉じる
      if (in != null) {
        // The null checks cover failures raised before the streams were assigned.
        try { 
          in.close(); 
        }
        catch (Throwable t) { }
      }
      if (out != null) {
        try { 
          out.close(); 
        }
        catch (Throwable t) { }
      }
      if (req != null) req.free();
      if (res != null) res.free();
    }
  }
  
  /**
   * クライアントに返信
   * @param line 返信文字
   * @throws IOException
   */
  private void reply(String line) throws IOException {
    // Replies use the same UTF-16LE encoding as the request fields, end with Toolkit.NET_SEP_BYTES
    // and are flushed at once so that the client gets the status before the close.
    out.write(line.getBytes("UTF-16LE"));
    out.write(Toolkit.NET_SEP_BYTES);
    out.flush();
    logger.info(line);
  }
  
  /**
   * ディレクトリ名として1階層のみを表す文字列かを判定
   * @param name 名前
   * @return 区切り文字や親ディレクトリ参照を含まない場合はtrue
   */
  private static boolean isSingleName(String name) {
    // This rejects exactly ".." and any name containing '/', '\\' or NUL; for example "../x" fails
    // on '/'.
    return !name.equals("..")
        && name.indexOf('/') < 0
        && name.indexOf('\\') < 0
        && name.indexOf('\0') < 0;
  }
  
  /**
   * Unlockキーをごまかす
   * @param str 文字列
   * @return 先頭と末尾以外を隠蔽した文字列(2文字以下は全て隠蔽)
   */
  private String deceive(String str) {
    StringBuilder buf = new StringBuilder();
    int len = str.length();
    // Lengths 1 and 2 are fully masked. Longer keys keep their first and last characters, so
    // "ABCDEFGHI" becomes "A*******I". An empty key returns "" because the loop never runs.
    if (len == 1) {
      buf.append("*");
    }
    else if (len == 2) {
      buf.append("**");
    }
    else {
      for (int i = 0; i < len; i++) {
        if (i == 0 || i == len - 1) {
          buf.append(str.charAt(i));
        }
        else {
          buf.append("*");
        }
      }
    }
    return buf.toString();
  }
}
