/*
 * One server, started once for the class, holds 52 documents for MANY and two for FEW, indexed by
 * a Rebuild before any test. Tests run in method-name order on this shared state: the archive test
 * sees all 54 and removes 'annual report', then the history test, using only MANY's documents,
 * removes 'page 51' and one stored PDF.
 */
package jp.co.bravabex.glass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * History, archive search, download and removal, and the Rebuild of the index.
 * The archive test runs first, so that it sees every document.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArchiveIT {
  /**
   * 52 documents fill one history page of 50 and two rows of the next.
   */
  static final String MANY = "0C-00-00-00-00-01";
  static final String FEW = "0D-00-00-00-00-02";
  /**
   * Kept so that downloads can be compared with the exact bytes scanned.
   */
  static final byte[] ENGLISH = GlassServer.pdf("Hello secret world");
  static final byte[] JAPANESE = GlassServer.pdf("社外秘の機密文書です");

  private static GlassServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new GlassServer().start();
    server.login("administrator");
    for (int i = 0; i < 52; i++) {
      assertEquals("+OK", server.scan(MANY, "", "page " + i, GlassServer.pdf("filler text " + i)));
    }
    server.scan(FEW, "", "annual report", ENGLISH);
    server.scan(FEW, "", "季報", JAPANESE);
    rebuild(server);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.close();
  }

  /** Presses Rebuild on the Config page and waits for the indexer to finish. */
  static void rebuild(GlassServer server) throws Exception {
    // Finish lines already in tool.log are counted first so an earlier one cannot end the wait;
    // then tool.log is polled every 100 ms, for at most 60 seconds, until one more appears.
    int done = count(server.read("log/tool.log"), "Indexing finish");
    assertTrue(server.post("/glass/ConfigPage.class", "first", "false", "button1", "Rebuild").body()
        .contains("Index rebuilding has started."));
    long end = System.currentTimeMillis() + 60000;
    while (count(server.read("log/tool.log"), "Indexing finish") == done) {
      assertTrue("indexing did not finish", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  static int count(String text, String part) {
    // Limit -1 keeps trailing empty pieces, so pieces less one is the match count: 'aXbX' splits
    // into 'a', 'b' and '' for 2; Pattern.quote matches the text literally.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  static List<String> values(String page, String name) {
    List<String> list = new ArrayList<String>();
    // Collects in page order each value written as name='...' value='...'; a value holding an
    // apostrophe would not match.
    Matcher m = Pattern.compile("name='" + name + "' value='([^']*)'").matcher(page);
    while (m.find()) {
      list.add(m.group(1));
    }
    return list;
  }

  static String search(String mac, String year, String month, String docName, String body) throws Exception {
    return server.post("/glass/ArchivePage.class", "button0", "Search", "sMACAddress", mac, "sYear", year,
        "sMonth", month, "sDate", "", "sDocName", docName, "sBody", body).body();
  }

  @Test
  public void historyPagesDownloadAndRemove() throws Exception {
    // The first history page holds 50 of 52 rows, newest first from page 51; 'page 1<' matches
    // only page 1, not pages 10 to 19.
    String page = server.get("/glass/HistoryPage.class?ma=" + MANY + "&dk=ok").body();
    List<String> ids = values(page, "Id");
    assertEquals(50, ids.size());
    assertTrue(page.contains("page 51") && !page.contains("page 1<"));
    assertTrue(page.contains("name='button7'") && !page.contains("name='button6'"));

    // Next from endId leaves 2 rows, pages 1 and 0; Prev from their beginId returns the same 50
    // ids in order.
    page = server.post("/glass/HistoryPage.class", "button7", "Next", "endId", values(page, "endId").get(0)).body();
    assertEquals(2, values(page, "Id").size());
    assertTrue(page.contains("page 0<") && page.contains("name='button6'") && !page.contains("name='button7'"));
    page = server.post("/glass/HistoryPage.class", "button6", "Prev", "beginId", values(page, "beginId").get(0)).body();
    assertEquals(ids, values(page, "Id"));

    GlassServer.Response pdf = server.get("/glass/HistoryPage.class?ma=" + MANY + "&dk=ok&button0=1&Id=" + ids.get(0));
    assertEquals("application/pdf", pdf.header("Content-Type"));
    assertEquals("attachment;filename=\"page 51.pdf\"", pdf.header("Content-Disposition"));
    assertArrayEquals(GlassServer.pdf("filler text 51"), pdf.bytes);

    // removed: record, files and index entry
    String month = new SimpleDateFormat("yyyy/MM").format(new Date());
    // Files sit under print/MAC/yyyy/MM/ as id.pdf with id.txt beside it, in this month's folder
    // since the scans just ran.
    File pdfFile = server.file("print/" + MANY + "/" + month + "/" + ids.get(0) + ".pdf");
    assertTrue(search(MANY, "", "", "51", "").contains(">page 51</a>"));
    page = server.post("/glass/HistoryPage.class", "button4", "Remove", "Id", ids.get(0), "beginId", ids.get(0)).body();
    assertFalse(page.contains("value='" + ids.get(0) + "'"));
    assertEquals(50, values(page, "Id").size());
    assertFalse(pdfFile.exists() || new File(pdfFile.getPath().replace(".pdf", ".txt")).exists());
    assertFalse(search(MANY, "", "", "51", "").contains(">page 51</a>"));

    // a record whose file is gone gives a warning
    assertTrue(server.file("print/" + MANY + "/" + month + "/" + ids.get(1) + ".pdf").delete());
    // The record stays while its PDF is deleted by hand, so the download answers with a warning
    // page.
    assertTrue(server.get("/glass/HistoryPage.class?ma=" + MANY + "&dk=ok&button0=1&Id=" + ids.get(1)).body()
        .contains("The file is not kept"));
    assertTrue(server.post("/glass/HistoryPage.class", "button5", "Back").body().contains("UserPage.class"));
  }

  @Test
  public void archiveSearchDownloadAndRemove() throws Exception {
    String year = new SimpleDateFormat("yyyy").format(new Date());
    String month = new SimpleDateFormat("MM").format(new Date());
    String page = search("*", year, month, "", "secret");
    assertTrue(page.contains(">annual report</a>") && !page.contains("季報"));
    // Each hit shows a score cell of one digit, a point and two digits.
    assertTrue(page.matches("(?s).*<td>[0-9]\\.[0-9]{2}</td>.*"));
    assertTrue(search(FEW, "", "", "", "機密").contains(">季報</a>"));
    assertTrue(search("*", "", "", "季報", "").contains(">季報</a>"));
    assertTrue(search("*", "", "", "annual report", "world").contains(">annual report</a>"));
    // Name and body terms must both match, and no document dates from 2001.
    assertFalse(search("*", "", "", "annual", "機密").contains("</a>"));
    assertFalse(search("*", "2001", "", "", "secret").contains("</a>"));

    // every hit, 50 a page
    page = search("*", "", "", "", "");
    // 54 documents (52 + 2) match an empty search: 50 on the first page, and Next from beginIndex
    // 0 shows the last 4.
    assertEquals(50, values(page, "index").size());
    // a reload shows the same hits
    assertEquals(50, values(server.get("/glass/ArchiveListPage.class").body(), "index").size());
    page = server.post("/glass/ArchiveListPage.class", "first", "false", "button5", "Next", "beginIndex", "0").body();
    assertEquals(4, values(page, "index").size());
    page = server.post("/glass/ArchiveListPage.class", "first", "false", "button4", "Prev", "beginIndex", "50").body();
    assertEquals(50, values(page, "index").size());

    search("*", "", "", "", "secret");
    // After the secret search, annual report is the only hit, index 0 of the list the download
    // reads.
    GlassServer.Response pdf = server.get("/glass/ArchiveListPage.class?button1=1&first=1&index=0");
    assertEquals("attachment;filename=\"annual report.pdf\"", pdf.header("Content-Disposition"));
    assertArrayEquals(ENGLISH, pdf.bytes);

    // Removing by list index takes the document out of the list, later searches and FEW's history.
    page = server.post("/glass/ArchiveListPage.class", "first", "false", "button2", "Remove", "index", "0").body();
    assertFalse(page.contains("annual report"));
    assertFalse(search("*", "", "", "", "secret").contains("annual report"));
    assertFalse(server.get("/glass/HistoryPage.class?ma=" + FEW + "&dk=ok").body().contains("annual report"));
    assertTrue(server.post("/glass/ArchiveListPage.class", "first", "false", "button3", "Back").body()
        .contains("name='sBody'"));
  }
}
