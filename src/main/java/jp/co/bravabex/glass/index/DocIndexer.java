/*
 * Runs as a background thread that builds or updates per-device Lucene search indexes from
 * extracted text files. For each MAC address listed by the user context, it opens an IndexWriter
 * on that device's index directory and walks the year and month folders of its MAC directory. For
 * each .txt file it adds or replaces one document keyed by id, with name and date taken from the
 * database. Incremental runs skip older folders and unchanged files; remake deletes and recreates
 * each index first. run() releases the single-permit semaphore but never acquires it, so whoever
 * starts the thread must take the permit first for isRunning to be accurate.
 */
package jp.co.bravabex.glass.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import jp.co.bravabex.glass.DocInfo;
import jp.co.bravabex.glass.Glass;
import jp.co.bravabex.glass.GlassConfig;
import jp.co.bravabex.glass.ServerContext;
import jp.co.bravabex.glass.ServerInfo;
import jp.co.bravabex.glass.UserContext;
import jp.co.bravabex.glass.tool.Utils;
import jp.co.bravabex.util.Toolkit;
import jp.co.bravabex.util.logging.Logger;

import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

public class DocIndexer extends Thread {

    /**
     * セマフォ
     */
    public static final Semaphore idxSemaphore = new Semaphore(1);

    /**
     * サーバーコンテキスト
     */
    private ServerContext serverContext;

    /**
     * ユーザーコンテキスト
     */
    private UserContext userContext;

    /**
     * サーバー情報
     */
    private ServerInfo serverInfo;

    /**
     * remakeフラグ
     */
    private boolean remake = false;

    /**
     * Logger
     */
    private Logger logger;

    /**
     * コンストラクタ
     *
     * @param config 設定
     * @param remake 全インデクス再構築フラグ
     */
    public DocIndexer(GlassConfig config, boolean remake) {
        // serverInfo comes from the static ServerContext accessor, not from the config passed in.
        logger = Logger.getLogger("tool");
        serverContext = config.getServerContext();
        userContext = config.getUserContext();
        serverInfo = ServerContext.getServerInfo();
        this.remake = remake;
    }

    /**
     * 全角空白→半角空白、余計な記号を取り除く
     *
     * @param query 検索クエリ
     * @return 整形後の検索クエリ
     */
    public static String cleanseQuery(String query) {
        query = query.replaceAll("\u3000", " ").trim().replaceAll("^[\\*\\?]+", "");
        return query.replaceAll("[\\+\\-\\&|!(){}\\[\\]\\^\"~:\\\\]", "");
    }

    /**
     * 印刷イメージファイルのインデクス要素を取り除く
     *
     * @param indexDir 印刷イメージファイルのインデクスファイル格納ディレクトリ
     * @param id       印刷イメージファイルID
     * @return 正常終了の場合にtrue
     */
    public static boolean remove(File indexDir, String id) {
        IndexReader reader = null;
        try {
            // The reader is opened writable (second argument false) so that it can delete. The
            // result is true only when exactly one document had this id; zero or several give
            // false.
            reader = IndexReader.open(FSDirectory.open(indexDir), false);
            return (reader.deleteDocuments(new Term("id", id)) == 1);
        } catch (Exception e) {
            Glass.error("PrintIndexer#remove:", e);
            return false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * インデクス生成中か否かを返す
     *
     * @return 生成中の場合にtrue
     */
    public static boolean isRunning() {
        // No available permits means the single permit is held, which run() treats as an indexing
        // run in progress.
        return idxSemaphore.availablePermits() == 0;
    }

    /**
     * The permit is released in finally whether genIndex succeeds or throws, including Errors,
     * which are caught as Throwable and logged.
     */
    public void run() {
        try {
            genIndex();
        } catch (Throwable t) {
            Glass.error("PrintIndexer#run:", t);
        } finally {
            idxSemaphore.release();
        }
    }

    /**
     * インデクスファイル生成
     */
    private void genIndex() throws IOException, ParserConfigurationException, TransformerException {
        logger.info("Indexing start");
        // Texts written from now on are newer than the time saved at the end of this run.
        long startTimeMillis = System.currentTimeMillis();

        // One analyzer and one set of filters are shared across all devices' writers in this run.
        CJKAnalyzer analyzer = new CJKAnalyzer(Glass.LUCENE_VERSION);
        YearFilter yearFilter = new YearFilter();
        MonthFilter monthFilter = new MonthFilter();
        TextFilter textFilter = new TextFilter();
        SimpleDateFormat yf = new SimpleDateFormat("yyyy");
        SimpleDateFormat mf = new SimpleDateFormat("yyyyMM");

        // The saved time is read once here to prune folders. addDocuments reads it again for each
        // file, but it is not updated until after the loop, so both see the same value.
        long lastIndexedTimeMillis = serverInfo.lastIndexedTimeMillis();
        Date lastIndexedDate = new Date(lastIndexedTimeMillis);

        List<String> macAddrList = userContext.listMACAddress();
        for (String macAddr : macAddrList) {
            IndexWriter writer = null;
            try {
                File macDir = serverInfo.getMACDirectory(macAddr);
                File indexDir = serverInfo.getIndexDirectory(macAddr);
                logger.debug(String.format("macAddr:%s indexDir:%s", macAddr, indexDir.getPath()));

                // A failed delete or create is only logged; the writer below is still opened on
                // that directory.
                if (remake) {
                    boolean deleted = Toolkit.rmdirs(indexDir);
                    if (!deleted) {
                        logger.error(String.format("PrintIndexer#genIndex: Failed to delete indexDir(%s)", indexDir.getAbsolutePath()));
                    }
                    boolean created = Toolkit.mkdirs(indexDir);
                    if (!created) {
                        logger.error(String.format("PrintIndexer#genIndex: Failed to create indexDir(%s)", indexDir.getAbsolutePath()));
                    }
                }
                IndexWriterConfig conf = new IndexWriterConfig(Glass.LUCENE_VERSION, analyzer);
                // With the default configuration the writer creates a new index in an empty
                // directory and appends to an existing one otherwise.
                writer = new IndexWriter(FSDirectory.open(indexDir), conf);

                // If macDir is not a readable directory, listFiles returns null and .length
                // throws. That ends the whole run through run()'s catch, without saving the new
                // time.
                File[] yearDirs = macDir.listFiles(yearFilter);
                for (int k = 0; k < yearDirs.length; k++) {
                    String yyyy = yearDirs[k].getName();
                    if (!remake) {
                        String lastIndexedYear = yf.format(lastIndexedDate);
                        // Year names compare as strings, which orders them correctly only while
                        // they have the same number of digits. Folders earlier than the year of
                        // the last run are skipped.
                        if (yyyy.compareTo(lastIndexedYear) < 0) {
                            continue;
                        }
                    }
                    File[] monthDirs = yearDirs[k].listFiles(monthFilter);
                    for (int l = 0; l < monthDirs.length; l++) {
                        if (!remake) {
                            String MM = monthDirs[l].getName();
                            // Month folders may be named "3" or "03". Padding to two digits makes
                            // yyyy03 sort before yyyy10; unpadded, "yyyy3" would sort after
                            // "yyyy10" and wrongly skip or visit months.
                            if (MM.length() == 1) {
                                MM = "0" + MM;
                            }
                            String yyyyMM = yyyy + MM;
                            String lastIndexedYearMonth = mf.format(lastIndexedDate);
                            if (yyyyMM.compareTo(lastIndexedYearMonth) < 0) {
                                continue;
                            }
                        }
                        File[] files = monthDirs[l].listFiles(textFilter);
                        //検索インデクス
                        addDocuments(writer, files);
                    }
                }
                // optimize merges the segments once each device's updates are written.
                writer.optimize();
            } finally {
                // The writer is closed even when indexing fails, and any error from close is
                // swallowed so the next device still runs.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        //最終インデクス日時を更新
        serverInfo.setLastIndexedTimeMillis(startTimeMillis);
        //サーバー情報を保存
        serverContext.store();

        logger.info("Indexing finish");
    }

    /**
     * 印刷イメージファイルのインデクス要素を追加する。
     *
     * @param writer   追加インデクススファイルのライター
     * @param txtFiles 対象テキストファイル配列
     */
    private void addDocuments(IndexWriter writer, File[] txtFiles) throws IOException {
        // A file in a folder skipped above is never reached, even if it changed after the last
        // run.
        for (int i = 0; i < txtFiles.length; i++) {
            if (txtFiles[i].exists()) {
                long lastModified = txtFiles[i].lastModified();
                // In remake mode every file is indexed; otherwise only files modified strictly
                // after the saved time are indexed.
                if (remake || lastModified > serverInfo.lastIndexedTimeMillis()) {
                    String id = Utils.getId(txtFiles[i]);
                    DocInfo docInfo = null;
                    try {
                        // Long.parseLong runs inside this try, so a non-numeric id is caught,
                        // logged as a select failure and skipped.
                        docInfo = Glass.db.selectDoc(Long.parseLong(id));
                        if (docInfo == null) {
                            logger.warn(String.format("PrintIndexer#addDocuments: Not found document info in DB(%s)", id));
                            continue;
                        }
                    } catch (Throwable t) {
                        logger.error(String.format("PrintIndexer#addDocuments: Faild to select document(%s)", id));
                        continue;
                    }

                    String macAddr = docInfo.getMacAddress();
                    String docName = docInfo.getName();
                    String date = docInfo.getDate();

                    Document doc = new Document();
                    doc.add(new Field("docName", docName, Store.YES, Index.ANALYZED));

                    String txtFilePath = txtFiles[i].getPath();
                    // The PDF path is the text path with a trailing .txt replaced by .pdf.
                    // Separators become "/", so on Windows "a\b\1.txt" is stored as "a/b/1.pdf".
                    String pdfFilePath = txtFilePath.replaceAll("\\.txt$", ".pdf");

                    doc.add(new Field("url", pdfFilePath.replace(File.separator, "/"), Store.YES, Index.NO));
                    // url and macAddress are stored but not indexed, so they can be read back but
                    // not searched. date and id are indexed as single tokens, so they can match
                    // exactly; id is what updateDocument and remove match on.
                    doc.add(new Field("macAddress", macAddr, Store.YES, Index.NO));
                    doc.add(new Field("date", date, Store.YES, Index.NOT_ANALYZED));
                    doc.add(new Field("id", id, Store.YES, Index.NOT_ANALYZED));
                    BufferedReader in = null;
                    try {
                        in = new BufferedReader
                                (new InputStreamReader
                                        (new FileInputStream(txtFiles[i]), "UTF-8"));
                        // The body field is tokenized from the Reader and not stored. The reader
                        // must stay open until updateDocument has consumed it, so it is closed only
                        // afterwards. An entry already indexed under this id is replaced.
                        doc.add(new Field("body", in));
                        writer.updateDocument(new Term("id", id), doc);
                    } catch (Exception e) {
                        // A failure reading or indexing one file is logged, and the loop moves on
                        // to the next file.
                        Glass.error(String.format("PrintIndexer#getBodyText(%s):", txtFiles[i].getPath()), e);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                }
            }
        }
    }

    //年フィルタ
    private class YearFilter implements FileFilter {
        public final boolean accept(File file) {
            if (file.isDirectory()) {
                try {
                    // Accepts directories whose names parse as an int greater than 1970; "1970"
                    // itself and non-numeric names are rejected.
                    int year = Integer.parseInt(file.getName());
                    return (year > 1970);
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
    }

    //月フィルタ
    private class MonthFilter implements FileFilter {
        public final boolean accept(File file) {
            if (file.isDirectory()) {
                try {
                    // Both "3" and "03" parse into the range 1..12, which is why genIndex pads
                    // month names before comparing.
                    int month = Integer.parseInt(file.getName());
                    return (month >= 1 && month <= 12);
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
    }

    //テキストファイル・フィルタ
    private class TextFilter implements FileFilter {
        public final boolean accept(File file) {
            if (file.isDirectory()) {
                return false;
            }
            // The match is case-sensitive, so names ending in ".TXT" are skipped.
            return file.getName().endsWith(".txt");
        }
    }

}
