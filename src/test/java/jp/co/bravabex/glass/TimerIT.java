/*
 * Tests of behaviour that timers of minutes normally trigger. Each test starts the packaged
 * server's jar under TimerHarness and logs in as administrator. server.command sends one harness
 * command and returns its printed answer, so the test can run the indexing task, start a new day,
 * sweep sessions, read or expire a session's bounds, hold the indexer semaphore or check the
 * licence whenever it needs to.
 */
package jp.co.bravabex.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The licence check, scheduled indexing and session expiry, whose triggers are timers of
 * minutes: the packaged server is started by TimerHarness, which runs the code that each timer
 * runs when the test asks.
 */
public class TimerIT {
  private GlassServer server;

  @Before
  public void start() throws Exception {
    server = new GlassServer();
    // The test-classes directory comes from TimerHarness's code source. It is joined to
    // GlassPRN.jar with the platform path separator, so the harness and the server run in one JVM.
    String testClasses = new File(TimerHarness.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    server.start("-cp", "GlassPRN.jar" + File.pathSeparator + testClasses, TimerHarness.class.getName());
    server.login("administrator");
  }

  @After
  public void stop() throws Exception {
    server.close();
  }

  /**
   * Triggers the task, then waits up to 60 seconds until tool.log holds the given number of
   * "Indexing finish" lines. The count is cumulative, so the second run waits for 2.
   */
  private void index(int finished) throws Exception {
    server.command("index");
    long end = System.currentTimeMillis() + 60000;
    while (ArchiveIT.count(server.read("log/tool.log"), "Indexing finish") < finished) {
      assertTrue("indexing did not finish", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /**
   * The MAC "*" with every other field empty searches all archived documents.
   */
  private String searchAll() throws Exception {
    return server.post("/glass/ArchivePage.class", "button0", "Search", "sMACAddress", "*", "sYear", "",
        "sMonth", "", "sDate", "", "sDocName", "", "sBody", "").body();
  }

  @Test
  public void scheduledIndexingRunsOnceADayFromItsHour() throws Exception {
    // Setting the hour to 0 means the scheduled hour has already been reached at any time of day.
    server.post("/glass/ConfigPage.class", "first", "false", "button0", "Apply", "iHour", "0");
    server.scan(ScanIT.MAC, "", "first doc", GlassServer.pdf("one"));
    index(1);
    assertTrue(searchAll().contains(">first doc</a>"));
    assertFalse(server.read("conf/glass.conf").contains("lastTime=\"0\""));

    // once a day: the next tick indexes nothing
    server.scan(ScanIT.MAC, "", "second doc", GlassServer.pdf("two"));
    // The run that day has already happened, so after a second's wait the log still holds one
    // "Indexing start".
    server.command("index");
    Thread.sleep(1000);
    assertEquals(1, ArchiveIT.count(server.read("log/tool.log"), "Indexing start"));

    // the next day's run adds only the new text, also when indexing starts at midnight
    server.command("newday");
    index(2);
    String hits = searchAll();
    assertEquals(1, ArchiveIT.count(hits, ">first doc</a>"));
    assertEquals(1, ArchiveIT.count(hits, ">second doc</a>"));
  }

  @Test
  public void runningIndexerGivesWarnings() throws Exception {
    // "true" means the semaphore was acquired. While it is held, Rebuild is disabled and both
    // Rebuild and search give a warning, until "idle" releases it.
    assertEquals("true", server.command("busy"));
    assertTrue(server.get("/glass/ConfigPage.class").body().contains("disabled name='button1'"));
    assertTrue(server.post("/glass/ConfigPage.class", "first", "false", "button1", "Rebuild").body()
        .contains("Indexing is running. Try again later."));
    assertTrue(searchAll().contains("Indexing is running. Search again later."));
    server.command("idle");
    assertTrue(searchAll().contains("name='button2'"));
  }

  @Test
  public void sessionsExpireAfterTheSessionTimeout() throws Exception {
    server.post("/glass/ConfigPage.class", "first", "false", "button0", "Apply", "sessionTimeout", "7");
    String cookie = server.login("administrator").header("Set-Cookie");
    String ssid = cookie.substring("GLASSSSID=".length(), cookie.indexOf(';'));
    // bounds returns the milliseconds left. Seven minutes is 420,000 ms, and up to 10,000 ms may
    // already have passed.
    long left = Long.parseLong(server.command("bounds " + ssid));
    assertTrue(left > 7 * 60000 - 10000 && left <= 7 * 60000);

    // The first sweep leaves the live session. Setting its bounds into the past makes the second
    // sweep remove it.
    server.command("sweep");
    assertTrue(server.get("/glass/AboutPage.class").body().contains("Trial"));
    server.command("expire " + ssid);
    server.command("sweep");
    assertEquals("none", server.command("bounds " + ssid));
    assertTrue(server.get("/glass/AboutPage.class").body().contains("Your session has timed out."));
  }

  @Test
  public void licenceCheckFailsOnceTheLicenceIsNotValid() throws Exception {
    assertEquals("true", server.command("licence"));
    // Five 8-character tokens of zeros make a 40-character licence that is not valid, so the check
    // then answers false.
    server.post("/glass/AboutPage.class", "button0", "Apply", "LToken0", "00000000", "LToken1", "00000000",
        "LToken2", "00000000", "LToken3", "00000000", "LToken4", "00000000");
    assertEquals("false", server.command("licence"));
  }
}
