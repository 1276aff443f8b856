/*
 * Loads server settings from glass.conf in the given directory into the ServerInfo returned by
 * Context.getServerInfo(), and store() writes them back in the same element layout. The root
 * element glass holds server, log and service; server carries the pool attributes and holds scan,
 * tool, index and repeated ngWord and unlockKey children. Unlock key values pass through
 * Password.unconv when read and Password.conv when written, so the two must stay inverse to each
 * other. The class also holds the running scan and tool servers, filters log file names for
 * listing, and maps files to content types from glass.mime.
 */
package jp.co.bravabex.glass;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.glass.http.MimeTypeMap;
import jp.co.bravabex.net.Server;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.XMLDocument;
import jp.co.bravabex.util.logging.Rotation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * サーバコンテキスト
 */

public class ServerContext extends Context implements FilenameFilter {

  /**
   * Replaced only through setScanServer, which stops the previous server first.
   */
  private Server scanServer = null;

  private Server toolServer = null;

  /**
   * Set once in the constructor; store() overwrites this file and keeps a "~" backup beside it
   * while writing.
   */
  private File confFile;

  /**
   * These names are shared by the constructor's reader and store()'s writer, so renaming one
   * changes the file format in both directions.
   */
  private static final String GLASS             = "glass";
  private static final String SERVER            = "server";
  private static final String SCAN              = "scan";
  private static final String TOOL              = "tool";
  private static final String PORT              = "port";
  private static final String BACKLOG           = "backlog";
  private static final String TIMEOUT           = "timeout";
  private static final String SS_TIMEOUT        = "sessionTimeout";
  private static final String INDEX             = "index";
  private static final String TIME              = "time";
  private static final String LASTTIME          = "lastTime";
  private static final String MINTHREAD         = "minThread";
  private static final String MAXTHREAD         = "maxThread";
  private static final String MAXIDLETIME       = "maxIdleTime";
  private static final String NGWORD            = "ngWord";
  private static final String TEXT              = "text";
  private static final String LEVEL             = "level";
  private static final String UNLOCKKEY         = "unlockKey";
  private static final String OWNER             = "owner";
  private static final String VALUE             = "value";
  private static final String LOG               = "log";
  private static final String ROTATION          = "rotation";
  private static final String SIZE              = "size";
  private static final String BACKUP            = "backup";
  private static final String SERVICE           = "service";
  private static final String JVMOPTIONS        = "jvmOptions";

  /**
   * The constructor applies parsed settings to this object in place, and store() reads every value
   * back from it.
   */
  private ServerInfo serverInfo = null;

  /**
   * Stays null when glass.mime fails to load; getContentType then falls back to a generic type.
   */
  private MimeTypeMap mimeTypeMap = null;

  /**
   * コンストラクタ
   * @param confDir 設定ディレクトリ
   */

  public ServerContext(File confDir)
    throws
      IOException,
      ParserConfigurationException,
      SecurityException,
      TransformerConfigurationException
  {
    serverInfo = Context.getServerInfo();

    NGWord             ngWord;
    List<NGWord>       ngWordList    = new ArrayList<NGWord>();
    UnlockKey          unlockKey;
    List<UnlockKey>    unlockKeyList = new ArrayList<UnlockKey>();

    Password pass = Glass.getPassword();

    confFile = new File(confDir + File.separator + "glass.conf");

    XMLDocument xml = new XMLDocument();

    // When no document comes back, parsing is skipped and ServerInfo keeps its defaults, but its
    // NG word and unlock key lists are still replaced with empty lists below.
    Document document = xml.read(confFile);

    if(document != null) {
      Node     node;
      Node     subNode;
      NodeList nodeList;
      NodeList subNodeList;
      Node     rootNode;
      // If the first child is not glass the constructor returns at once, which also skips the list
      // assignment, directory creation and MIME map loading that follow.
      rootNode = document.getFirstChild();
      String name = rootNode.getNodeName();
      if(!name.equals(GLASS)) {
        System.err.println("#ERROR: glass.conf is invalid");
        return;
      }
      nodeList = rootNode.getChildNodes();
      for(int i = 0; i < nodeList.getLength(); i++) {
        node = nodeList.item(i);
        // Skips whitespace text and comment nodes between elements.
        if(node.getNodeType() != Node.ELEMENT_NODE) continue;
        name = node.getNodeName();
        if(name.equals(SERVER)) {
          // The String setters parse with Toolkit.atoi, using the current value as the fallback,
          // and then apply the same range check as the int setters.
          serverInfo.setMaxPoolCount(
            xml.getAttribute(node, MAXTHREAD)
            );
          serverInfo.setMinPoolCount(
            xml.getAttribute(node, MINTHREAD)
            );
          serverInfo.setLifeTime(
            xml.getAttribute(node, MAXIDLETIME)
            );
          subNodeList = node.getChildNodes();
          for(int j = 0; j < subNodeList.getLength(); j++) {
            subNode = subNodeList.item(j);
            if(subNode.getNodeType() != Node.ELEMENT_NODE) continue;
            name = subNode.getNodeName();
            if(name.equals(SCAN)) {
              serverInfo.setScanPort(
                xml.getAttribute(subNode, PORT)
              );
              serverInfo.setScanBacklog(
                xml.getAttribute(subNode, BACKLOG)
              );
              serverInfo.setScanTimeout(
                xml.getAttribute(subNode, TIMEOUT)
              );
            } else
            if(name.equals(TOOL)) {
              serverInfo.setToolPort(
                xml.getAttribute(subNode, PORT)
              );
              serverInfo.setToolBacklog(
                xml.getAttribute(subNode, BACKLOG)
              );
              serverInfo.setToolTimeout(
                xml.getAttribute(subNode, TIMEOUT)
              );
              serverInfo.setHttpSessionTimeout(
                xml.getAttribute(subNode, SS_TIMEOUT)
              );
            } else
            if(name.equals(INDEX)) {
              serverInfo.setIndexingHour(
                xml.getAttribute(subNode, TIME)
              );
              serverInfo.setLastIndexedTimeMillis(
                xml.getAttribute(subNode, LASTTIME)
              );
            } else
            if(name.equals(NGWORD)) {
              // Integer.parseInt throws NumberFormatException for a non-numeric level, and that
              // unchecked exception leaves the constructor.
              ngWord = new NGWord(
                         xml.getAttribute(subNode, TEXT),
                         Integer.parseInt(xml.getAttribute(subNode, LEVEL))
                       );
              ngWordList.add(ngWord);
            } else
            if(name.equals(UNLOCKKEY)) {
              // UnlockKey throws IllegalArgumentException for a null owner, for a level outside 1
              // to 5, or for a decoded value that is null or empty, so one bad entry aborts
              // loading.
              unlockKey = new UnlockKey(
                            xml.getAttribute(subNode, OWNER),
                            Integer.parseInt(xml.getAttribute(subNode, LEVEL)),
                            pass.unconv(xml.getAttribute(subNode, VALUE))
                          );
              unlockKeyList.add(unlockKey);
            }
          }
        } else
        if(name.equals(LOG)) {
          // log is a direct child of glass, not of server, and store() writes it there as well.
          serverInfo.setLogLevel(
            xml.getAttribute(node, LEVEL)
          );
          // setLogRotation ignores null, so the previous rotation stays when no Rotation is
          // produced.
          serverInfo.setLogRotation(
            Rotation.toRotation(xml.getAttribute(node, ROTATION))
          );
          serverInfo.setMaxLogSize(
            xml.getAttribute(node, SIZE)
          );
          serverInfo.setMaxLogBackup(
            xml.getAttribute(node, BACKUP)
          );

        } else
        if(name.equals(SERVICE)) {
          serverInfo.setJVMOptions(
            xml.getAttribute(node, JVMOPTIONS)
          );
        }
      }
    }

    // The lists always replace what ServerInfo held, so a file with no ngWord or unlockKey entries
    // clears them.
    serverInfo.setNGWordList(ngWordList);
    serverInfo.setUnlockKeyList(unlockKeyList);

    // The directories are created only after all settings are applied.
    Toolkit.mkdirs(serverInfo.getLogDirectory());
    Toolkit.mkdirs(serverInfo.getErrsDirectory());

    // The null check loads the map only once per instance; a failure is printed and construction
    // still completes.
    synchronized(this) {
      if(this.mimeTypeMap == null) {
        File mimeTypeFile = new File(confDir + File.separator + "glass.mime");
        try {
          mimeTypeMap = new MimeTypeMap(mimeTypeFile);
        } catch(Exception e) {
          System.err.println("#ERROR: glass.mime is invalid (" + e.getMessage() + ")");
        }
      }
    }
  }

  /**
   * 設定を保存する
   * @throws IOException
   * @throws ParserConfigurationException
   * @throws TransformerException
   */

  public final synchronized void store()
    throws
      IOException,
      ParserConfigurationException,
      TransformerException
  {
    // Rebuilds the whole file from current ServerInfo values, so any element or attribute not
    // written here is dropped from glass.conf.
    XMLDocument xml = new XMLDocument();
    Document document = xml.newDocument();

    Element rootNode = document.createElement(GLASS);

    Element serverNode = document.createElement(SERVER);
      serverNode.setAttribute(
        MINTHREAD,
        Integer.toString(serverInfo.getMinPoolCount())
      );
      serverNode.setAttribute(
        MAXTHREAD,
        Integer.toString(serverInfo.getMaxPoolCount())
      );
      serverNode.setAttribute(
        MAXIDLETIME,
        Integer.toString(serverInfo.getLifeTime())
      );
      rootNode.appendChild(serverNode);

    Element scanNode = document.createElement(SCAN);
      scanNode.setAttribute(
        PORT,
        Integer.toString(serverInfo.getScanPort())
      );
      scanNode.setAttribute(
        BACKLOG,
        Integer.toString(serverInfo.getScanBacklog())
      );
      scanNode.setAttribute(
        TIMEOUT,
        Integer.toString(serverInfo.getScanTimeout())
      );
      serverNode.appendChild(scanNode);

    Element toolNode = document.createElement(TOOL);
      toolNode.setAttribute(
        PORT,
        Integer.toString(serverInfo.getToolPort())
      );
      toolNode.setAttribute(
        BACKLOG,
        Integer.toString(serverInfo.getToolBacklog())
      );
      toolNode.setAttribute(
        TIMEOUT,
        Integer.toString(serverInfo.getToolTimeout())
      );
      toolNode.setAttribute(
        SS_TIMEOUT,
        Integer.toString(serverInfo.getHttpSessionTimeout())
      );
      serverNode.appendChild(toolNode);

    Element indexNode = document.createElement(INDEX);
      indexNode.setAttribute(
        TIME,
        Integer.toString(serverInfo.getIndexingHour())
      );
      // Written with Long.toString to match the atol parsing in setLastIndexedTimeMillis(String).
      indexNode.setAttribute(
        LASTTIME,
        Long.toString(serverInfo.lastIndexedTimeMillis())
      );
      serverNode.appendChild(indexNode);

    List<NGWord> ngWordList = serverInfo.listNGWords();
    for(NGWord ngWord : ngWordList) {
      Element ngWordNode = document.createElement(NGWORD);
        ngWordNode.setAttribute(
          TEXT,
          ngWord.getText()
        );
        ngWordNode.setAttribute(
          LEVEL,
          Integer.toString(ngWord.getLevel())
        );
        serverNode.appendChild(ngWordNode);
    }

    List<UnlockKey> unlockKeyList = serverInfo.listUnlockKeys();
    Password pass = Glass.getPassword();
    for(UnlockKey unlockKey : unlockKeyList) {
      Element unlockKeyNode = document.createElement(UNLOCKKEY);
        unlockKeyNode.setAttribute(
          OWNER,
          unlockKey.getOwner()
        );
        unlockKeyNode.setAttribute(
          LEVEL,
          Integer.toString(unlockKey.getLevel())
        );
        // Encodes the value with conv, the inverse of the unconv applied when the file is read.
        unlockKeyNode.setAttribute(
          VALUE,
          pass.conv(unlockKey.getValue())
        );
        serverNode.appendChild(unlockKeyNode);
    }

    Element logNode = document.createElement(LOG);
      logNode.setAttribute(
        LEVEL,
        serverInfo.getLogLevel().toString()
      );
      logNode.setAttribute(
        ROTATION,
        serverInfo.getLogRotation().toString()
      );
      logNode.setAttribute(
        SIZE,
        Integer.toString(serverInfo.getMaxLogSize())
      );
      logNode.setAttribute(
        BACKUP,
        Integer.toString(serverInfo.getMaxLogBackup())
      );
      rootNode.appendChild(logNode);

    Element serviceNode = document.createElement(SERVICE);
      serviceNode.setAttribute(
        JVMOPTIONS,
        serverInfo.getJVMOptions()
      );
      rootNode.appendChild(serviceNode);

    document.appendChild(rootNode);

    // backup
    File backFile = new File(confFile + "~");
    // The old file is copied first. On an IOException from write it is copied back and the
    // exception is rethrown. On success the backup is deleted. Other exception types leave the
    // backup file in place and do not restore it.
    Toolkit.fcopy(confFile, backFile);
    try {
      xml.write(confFile, document, Glass.CHARSET);
      backFile.delete();
    } catch(IOException e) {
      Toolkit.fcopy(backFile, confFile);
      backFile.delete();
      throw e;
    }
  }

  /**
   * サーバ停止を要求する
   * @param host ホスト
   */

  public final void sendStop(String host) {
    PrintWriter writer = null;
    Socket      socket = null;

    try {
      socket = new Socket();
      // The timeout is stored in seconds and the connect call takes milliseconds, so a value of 30
      // becomes 30000.
      socket.connect(
        new InetSocketAddress(host, serverInfo.getToolPort()),
        serverInfo.getToolTimeout() * 1000
      );
      writer =
        new PrintWriter(
          new OutputStreamWriter(socket.getOutputStream())
        );
      // Sends a single request line and flushes it without reading any response, so success here
      // only means the line was sent.
      writer.println("STOP /stop HTTP/1.0");
      writer.flush();
    } catch(Throwable e) {
      // Any failure, including an unknown host or a refused connection, is reported through
      // Glass.error and not rethrown.
      Glass.error(
        "Cannot stop Glass Print Scanner (" + e.getMessage() + ")"
      );
    } finally {
      // Errors while closing are ignored so they cannot hide the outcome above.
      try {
        if(writer != null) writer.close();
        if(socket != null) socket.close();
      } catch(Throwable e) {
      }
    }
  }

  /**
   * コンテンツタイプを取得する
   * @param file ファイル
   * @return コンテンツタイプ
   */

  public final String getContentType(File file) {
    if(mimeTypeMap != null) {
      return mimeTypeMap.getContentType(file);
    } else {
      // Used only when glass.mime could not be loaded.
      return "application/octet-stream";
    }
  }

  /**
   * ログファイルリストを取得する
   * @return ログファイルリスト
   */

  public final File[] listLogfiles() {
    // listFiles returns null when the directory is missing or unreadable, and that null is passed
    // on to the caller; otherwise the array is sorted by path name.
    File[] logFiles = serverInfo.getLogDirectory().listFiles(this);
    if(logFiles != null) {
      Arrays.sort(logFiles);
    }
    return logFiles;
  }

  /**
   * ログファイルをフィルタする
   * @param dir ディレクトリ
   * @param name ファイル名
   * @return true:合致、false:不一致
   */

  @Override
  public final boolean accept(File dir, String name) {
    // Only the exact name db.log is rejected. Any other name containing ".log" anywhere is
    // accepted, so scan.log.1 and db.log.1 both pass.
    if("db.log".equals(name)) {
      return false;
    } else {
      return name.indexOf(".log") != -1;
    }
  }

  /**
   * スキャンサーバをセットする
   * @param s スキャンサーバ
   */

  public final void setScanServer(Server s) {
    // The old server is stopped before the new one is stored; passing the instance already held
    // stops it and then keeps it.
    if(this.scanServer != null) {
      scanServer.stop();
      scanServer = null;
    }
    this.scanServer = s;
  }

  /**
   * スキャンサーバを取得
   * @return スキャンサーバ
   */

  public final Server getScanServer() {
    return scanServer;
  }

  /**
   * ツールサーバをセットする
   * @param s ツールサーバ
   */

  public final void setToolServer(Server s) {
    // Same replace-and-stop rule as setScanServer, applied to the tool server.
    if(this.toolServer != null) {
      toolServer.stop();
      toolServer = null;
    }
    this.toolServer = s;
  }

  /**
   * ツールサーバを取得
   * @return ツールサーバ
   */

  public final Server getToolServer() {
    return toolServer;
  }
}
