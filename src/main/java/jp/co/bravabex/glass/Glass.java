/*
 * Starts or stops the server process. main checks the Java version and the argument. The
 * constructor finds the install directories from the jar location, loads or creates the key file
 * that holds the key material and license, and loads the configuration. start then either sends a
 * stop request, or launches the embedded database, the scan and tool servers, a shutdown hook and
 * a five-minute indexing timer. After that, main sleeps in thirty-minute steps and stops the
 * process once the license is no longer enabled. All state sits in static fields, so the
 * constructor must run before start, and mainThread makes shutdown run its body at most once.
 */
package jp.co.bravabex.glass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import jp.co.bravabex.glass.admin.Label;
import jp.co.bravabex.glass.admin.ToolServerConfig;
import jp.co.bravabex.glass.index.DocIndexer;
import jp.co.bravabex.glass.scan.ScanServerConfig;
import jp.co.bravabex.net.Server;
import jp.co.bravabex.util.License;
import jp.co.bravabex.util.OSInfo;
import jp.co.bravabex.util.Password;
import jp.co.bravabex.util.logging.Logger;
import jp.co.bravabex.util.pool.ThreadPool;

import org.apache.lucene.util.Version;
import org.xml.sax.SAXException;

/**
 * Main class of GlassPRN Server.
 */
public class Glass {
  //---------------------------------------------------------------------------
  // Constant member.
  //

  public static final String VERSION = "2016";
  public static final String BUILD = "001";

  public static final int LIMITED_MACADDRESS_COUNT = 3;

  public static final Version LUCENE_VERSION = Version.LUCENE_33;

  public static final String LANG_CODE = Locale.getDefault().getLanguage();

  /**
   * バイナリ---文字変換時に使用する文字コード。システムデフォルトをサポートしない。
   */
  public static String CHARSET = "UTF-8";

  public static final String APPNAME_FOR_LICENSE = "GPS";
  public static final String LICENSETYPE_TRY      = "TRY"; // 試用版
  public static final String LICENSETYPE_PERSONAL = "PERSONAL"; // 個人用
  public static final String LICENSETYPE_REGULAR  = "REGULAR"; // 通常版

  //---------------------------------------------------------------------------
  // Static member.
  //

  private static PrintStream err = System.err;

  /**
   * Set only when -service is given on Windows; it then suppresses console output in main, start
   * and shutdown.
   */
  private static boolean isNTService = false;

  private static File homeDir;
  private static File confDir;
  private static File libDir;
  private static File logDir;
  private static String homeURL;

  private static GlassConfig     config;
  private static ScanServerConfig scanServerConfig;
  private static ToolServerConfig toolServerConfig;

  private static ServerContext serverContext;
  private static ServerInfo    serverInfo;

  //---------------------------------------------------------------------------
  // Static member.
  //

  /**
   * Start server command.
   */
  private static final String START  = "-start";

  /**
   * Service command for WindowsNT/XP/...
   */
  private static final String SERVICE = "-service";

  /**
   * Stop server command.
   */
  private static final String STOP   = "-stop";

  /**
   * Holds the thread running main's license loop; it is non-null only between a completed start
   * and shutdown, which interrupts it and also uses it as its run-once guard.
   */
  private static Thread mainThread;

  /**
   * Becomes true only after start returns in main, and is reported through NTReady.
   */
  private static boolean ready = false;

  private static Password pw = null;

  // A daemon thread, so that the JVM ends when main returns without starting (usage line).
  private final static Timer timer = new Timer(true);

  public static EmbeddedDB db = new EmbeddedDB();

  /**
   * Application main method.
   * <p>Arguments:
   * <pre>
   * -start
   * -service
   * -stop
   * </pre>
   */
  public static void main(String args[]) {
    String usage = "Usage: java -jar Glass.jar [-start|-stop]";

    String version = System.getProperty("java.version");
    // Keeps at most three characters so the version parses as a float: "1.8.0_292" gives "1.8"
    // (1.8), "11.0.2" gives "11." (11.0), and "9" stays 9.
    version = version.substring(0, Math.min(3, version.length()));

    if (Float.parseFloat(version) < 1.7f) {
      String errmsg = "Require JAVA Runtime Enviroment 7";
      error(errmsg);
      return;
    }

    // Starting is the default; with several arguments the last recognized one wins, and any
    // unknown argument prints the usage line and returns without starting.
    String operation = START;

    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(START)) {
        operation = START;

      } else if (args[i].equals(SERVICE)) {
        operation = SERVICE;

      } else if (args[i].equals(STOP)) {
        operation = STOP;

      } else {
        System.out.println(usage);
        return;
      }
    }

    if (operation.equals(SERVICE) && OSInfo.getName() == OSInfo.OSName.WINDOWS) {
      isNTService = true;
    }

    try {
      Glass glass = new Glass();
      glass.start(operation);

      // Recorded only after start succeeds, so shutdown does nothing if startup failed.
      mainThread = Thread.currentThread();
      ready = true;

      while (true) {
        // Wakes every 30 minutes (1,800,000 ms) to recheck the license expiry; the interrupt sent
        // by shutdown ends this loop through the InterruptedException catch, and main then
        // returns.
        Thread.sleep(1000 * 60 * 30);

        if (!License.isEnabled(serverInfo.getLicenseExpires())) {
          // shutdown clears mainThread first, so the shutdown hook run by System.exit finds
          // nothing left to do.
          shutdown();
          error("Glass#main: LICENSE EXPIRED, SYSTEM STOPPED");
          System.exit(0);
        }
      }

    } catch (InterruptedException e) {
      // ignore.

    } catch (BindException e) {
      if (!isNTService) {
        System.out.println(e.getMessage());
      }
      error("Glass#main:", e);

      // Exit code 255 marks a failed startup, both for an address already in use and for any other
      // error.
      System.exit(255);

    } catch (Throwable t) {
      error("Glass#main:", t);

      System.exit(255);
    }
  }

  /**
   * Default constructor.
   */
  public Glass() throws IOException, SAXException, ParserConfigurationException, TransformerConfigurationException {
    URL url = Glass.class.getResource("/jp/co/bravabex/glass/Glass.class");
    String jarPath = url.getPath();
    // For a class inside a jar the URL path looks like "file:/opt/app/<jar>!/jp/..."; cutting
    // between "file:" and the jar name leaves "/opt/app/", which is then URL-decoded so that
    // escapes such as %20 become spaces.
    String jarDir = jarPath.substring("file:".length(), jarPath.indexOf("GlassPRN.jar!"));
    homeURL = URLDecoder.decode(jarDir, "UTF-8");
    homeDir = new File(homeURL);
    confDir = new File(homeDir +File.separator +"conf");
    String libpath = homeDir +File.separator +"lib";
    // Native libraries are picked by OS and bitness, for example lib/win64 or lib/linux32; any
    // other OS aborts construction.
    if (OSInfo.getName() == OSInfo.OSName.WINDOWS) {
      libDir = new File(libpath + File.separator + "win" + OSInfo.getBit());
    } else
    if (OSInfo.getName() == OSInfo.OSName.LINUX) {
      libDir = new File(libpath + File.separator + "linux" + OSInfo.getBit());
    } else {
      throw new RuntimeException("Glass#Glass: Unsupported OS");
    }
    logDir = new File(homeDir +File.separator +"log");

    // パスワードオブジェクト生成
    pw = new Password();

    String material = null;
    String license = null;

    // The key file holds one line: the key material followed directly by the license text.
    File keyFile = new File(confDir +File.separator +GlassConst.KEY_FILENAME);

    if (keyFile.exists()) {
      String line = null;
      BufferedReader in = null;
      try {
        in = new BufferedReader(new FileReader(keyFile));
        line = in.readLine();

      } finally {
        in.close();
      }
      // The first 32 characters are the key material and the rest is the license; a line of 32
      // characters or fewer carries no license, so a trial license is appended and the file is
      // rewritten.
      if (line.length() > 32) {
        material = line.substring(0, 32);
        license  = line.substring(32);

      } else {
        material = line;
        license  = createFreeLicense();
        PrintWriter out = null;
        try {
          out = new PrintWriter(new FileWriter(keyFile));
          out.println(material +license);
          out.flush();

        } finally {
          out.close();
        }
      }
    } else {
      // Create PasswordKey material.
      material = Password.md5digest(Long.toString(System.currentTimeMillis()));
      // Create FREE license.
      license  = createFreeLicense();
      // Save it.
      PrintWriter out = null;
      try {
        out = new PrintWriter(new FileWriter(keyFile));
        out.println(material +license);
        out.flush();

      } finally {
        out.close();
      }
    }
    // initKey for password.
    pw.initKey(material);

    // The license is stored in the ServerInfo obtained from Context; serverInfo is reassigned from
    // the server context once configuration loads, and main's license check reads that later
    // object.
    serverInfo = Context.getServerInfo();
    serverInfo.setLicense(license);

    // Configuration must be initialized here, before the server context, thread pool and logger
    // settings are read from it.
    config = new GlassConfig();
    config.initialize(confDir);
    scanServerConfig = new ScanServerConfig();
    toolServerConfig = new ToolServerConfig();

    serverContext = config.getServerContext();
    serverInfo    = serverContext.getServerInfo();

    // configure loggers.
    Logger.configure("scan", scanServerConfig);
    Logger.configure("tool", toolServerConfig);

    Label.init();

    //--------------------
    // Error out set.
    //
    err = new PrintStream(new FileOutputStream(logDir +File.separator +"error.log", true), true, "UTF-8");
  }

  /**
   * 14日間有効の試用ライセンスを作成する。
   * @return 試用ライセンス
   */
  private String createFreeLicense() {
    // The expiry is today plus 14 calendar days, formatted as yyyyMMdd; Calendar.add carries over
    // month and year ends, and the generated license is lowercased before it is returned.
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, 14);
    SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
    String expires = f.format(c.getTime());
    String license = License.generate(APPNAME_FOR_LICENSE, LICENSETYPE_TRY, expires);
    license = license.toLowerCase();
    return license;
  }

  /**
   * @return Password object.
   */
  public static final Password getPassword() {
    return pw;
  }

  /**
   * Glass system global timer.
   * @return Timer instance
   */
  public static final Timer getTimer() {
    return timer;
  }

  public static final File getHomeDir() {
    return homeDir;
  }

  public static final String getHomeURL() {
    return homeURL;
  }

  public static final File getConfDir() {
    return confDir;
  }

  public static final File getLibDir() {
    return libDir;
  }

  /**
   * Webサーバを起動する。
   * @param operation server operation.
   *  "-start" or "-stop"
   */
  public void start(String operation) throws IOException, SQLException {
    // The constructor has already loaded the configuration, so the stop request goes to the
    // instance running on localhost, and this process exits without starting anything.
    if (operation.equals(STOP)) {
      //------------------------------------------------------------
      // Stop server.
      //
      serverContext.sendStop("localhost");

      System.exit(0);
    } else {
      //------------------------------------------------------------
      // Start server.
      //
      Logger scanLogger = Logger.getLogger("scan");
      Logger toolLogger = Logger.getLogger("tool");

      // Create Server instance.
      Server scanServer = new Server(scanServerConfig, scanLogger);
      Server toolServer = new Server(toolServerConfig, toolLogger);

      serverContext.setScanServer(scanServer);
      serverContext.setToolServer(toolServer);

      // startup embedded java db.
      System.setProperty("derby.stream.error.file", logDir +File.separator +"db.log");
      db.start(serverInfo);
      // Start scan Server.
      scanServer.start();
      // Start tool Server.
      toolServer.start();
      // Register shutdownHook.
      Runtime.getRuntime().addShutdownHook(new Thread() {
        // The JVM runs this hook on normal exit or on a termination signal, and it calls the same
        // run-once shutdown.
        public void run() {
          shutdown();
        }
      });

      // Periodical.
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          // Runs every 5 minutes, first after 5 minutes. Indexing starts at most once a day from the
          // planned hour until the hour falls below it again or the day changes.
          Calendar now = Calendar.getInstance();
          int nowHour = now.get(Calendar.HOUR_OF_DAY);
          boolean create = false;
          int planHour = serverInfo.getIndexingHour();
          // With indexing hour 2, the tick at 02:05 starts indexing and records the day, and later
          // ticks that day skip; after midnight, hour 0 is below 2, which clears the flag for the
          // next 02:xx run. With hour 0 the else branch never runs, so only a change of day of
          // year allows a new run.
          if (nowHour >= planHour) {
            if (!isCreated || createdDay != now.get(Calendar.DAY_OF_YEAR)) {
              create = true;
            }
          } else {
            //--------------------------------------------------
            // Before the planned hour: allow indexing again.
            //
            isCreated = false;
          }
          // If the semaphore is held, nothing is marked and the start is retried on the next tick.
          if (create && DocIndexer.idxSemaphore.tryAcquire()) {
            // On a successful submit the permit is not released here.
            ThreadPool threadPool = config.getThreadPool();
            try {
              threadPool.execute(new DocIndexer(config, false));
            } catch (RejectedExecutionException e) {
              // Not started: the permit is given back and the next tick tries again.
              DocIndexer.idxSemaphore.release();
              error("Glass#timer:", e);
              return;
            }
            // Marked only after the task was accepted, so a rejected submit is retried on the next
            // tick.
            isCreated = true;
            createdDay = now.get(Calendar.DAY_OF_YEAR);
          }
        }
      }, 5 * 60 * 1000, 5 * 60 * 1000);

      if (!isNTService) {
        System.out.println("GlassPRN Server "+VERSION +"." +BUILD +" running ...");
      }
    }
  }

  /**
   * Read and written only by the timer task, which a Timer always runs on its single thread.
   */
  private boolean isCreated = false;
  private int createdDay;

  public static final boolean isNTService() {
    return isNTService;
  }

  public static final void error(String msg) {
    error(msg, null);
  }

  /**
   * Prefixes the message the way the logger does and writes it to the error stream. That stream is
   * System.err until the constructor switches it to log/error.log, opened in append mode with
   * autoflush. The stack trace follows when one is given.
   */
  public static final void error(String msg, Throwable t) {
    StringBuilder buf = new StringBuilder();
    Logger.appendPrefix(buf);
    buf.append(" ");
    buf.append(msg);
    err.println(buf.toString());
    if (t != null) {
      t.printStackTrace(err);
    }
  }

  /**
   * NT Service開始完了フラグ。
   * @return true: 開始処理完了。
   */
  public static final boolean NTReady() {
    return ready;
  }

  /**
   * Synchronized and guarded by mainThread, so calls from the license check and from the shutdown
   * hook stop everything at most once; it does nothing if start never completed in main.
   */
  public synchronized static final  void shutdown() {
    if (mainThread != null) {
      if (!isNTService()) {
        System.out.print("GlassPRN Server "
            +Glass.VERSION +"." +Glass.BUILD +" stopping ... ");
      }
      timer.cancel();
      try {
        // This URL shuts down the whole Derby engine, and Derby reports success as an SQLException
        // with SQLState XJ015, so only other states are logged.
        DriverManager.getConnection("jdbc:derby:;shutdown=true");

      } catch (SQLException e) {
        if (!e.getSQLState().equals("XJ015")) {
          error("Glass#shutdown: DB shutdown error", e);
        }
      }

      Server scanServer = serverContext.getScanServer();
      scanServer.stop();

      Server toolServer = serverContext.getToolServer();
      toolServer.stop();

      Logger logger = Logger.getLogger("tool");

      logger.debug("Try ThreadPool shutdownNow");
      ThreadPool threadPool = config.getThreadPool();
      // Interrupts running tasks such as the indexer, then waits up to five minutes (300000 ms)
      // before logging a timeout.
      threadPool.shutdownNow();
      if (threadPool.awaitTermination(300000, TimeUnit.MILLISECONDS)) {
        logger.debug("OK");

      } else {
        error("Glass#shutdown: ThreadPool shutdown Timeouted");
      }
      // Ends the sleep in main's loop so main can return; clearing the field turns later calls
      // into no-ops.
      mainThread.interrupt();
      mainThread = null;
      if (!isNTService()) {
        System.out.println("done");
      }
    }
  }
}
