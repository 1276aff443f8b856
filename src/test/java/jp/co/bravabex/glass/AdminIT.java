/*
 * Integration tests of the admin pages, each on a fresh server that @Before starts and @After
 * closes. A test logs in through GlassServer, which keeps the latest session cookie for every get
 * and post, then posts forms whose buttonN field picks the action. Checks read the returned page,
 * files under the server home and, after a stop and start, what was saved.
 */
package jp.co.bravabex.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The admin tool's pages, and the settings that survive a restart.
 */
public class AdminIT {
  private GlassServer server;

  @Before
  public void start() throws Exception {
    server = new GlassServer().start();
  }

  @After
  public void stop() throws Exception {
    server.close();
  }

  @Test
  public void loginFramesetAndLogout() throws Exception {
    // GlassServer does not follow redirects, so the 301 and its Location are seen as sent.
    GlassServer.Response r = server.get("/glass");
    assertEquals(301, r.status);
    assertEquals("http://127.0.0.1:" + server.toolPort + "/glass/", r.header("Location"));

    assertFalse(server.login("wrong").body().contains("<frameset"));
    assertTrue(server.get("/glass/AboutPage.class").body().contains("Your session has timed out."));

    String frames = server.login("administrator").body();
    // logging in again starts a new session and ends the old one
    String old = server.login("administrator").header("Set-Cookie");
    // GlassServer keeps the newest cookie; comparing the name=value parts, up to the first ';', of
    // the second and third logins' cookies shows that each login gets a new session id.
    String renewed = server.login("administrator").header("Set-Cookie");
    assertFalse(renewed.startsWith(old.substring(0, old.indexOf(';'))));
    // The old cookie goes over a raw HTTP/1.0 socket because GlassServer now sends the renewed
    // one.
    assertTrue(server.raw("GET /glass/AboutPage.class HTTP/1.0\r\nCookie: " + old.substring(0, old.indexOf(';'))
        + "\r\n\r\n").contains("Your session has timed out."));
    for (String page : new String[] {"Menu", "HeaderPage", "AboutPage", "FooterPage"}) {
      assertTrue(frames.contains("src='" + page + ".class'"));
      assertEquals(200, server.get("/glass/" + page + ".class").status);
    }
    String menu = server.get("/glass/Menu.class").body();
    assertTrue(menu.contains("href='LogPage.class'"));
    // The menu links the log page but not ServicePage.class, which the last test opens by its URL.
    assertFalse(menu.contains("ServicePage.class"));
    assertTrue(server.get("/glass/AboutPage.class").body().contains("GlassPRN Server"));

    // Opening the login page ends the session, so the About page then reports a time-out.
    assertTrue(server.get("/glass/Login.class").body().contains("name='loginPwd'"));
    assertTrue(server.get("/glass/AboutPage.class").body().contains("Your session has timed out."));
  }

  @Test
  public void configAppliesRebindsAndSurvivesRestart() throws Exception {
    server.login("administrator");
    int scanPort = GlassServer.freePort();
    int toolPort = GlassServer.freePort();
    assertTrue(server.post("/glass/ConfigPage.class", "first", "false", "button0", "Apply",
        "scanPort", "" + scanPort, "toolPort", "" + toolPort, "httpBacklog", "40", "toolBacklog", "41",
        "httpTimeout", "50", "toolTimeout", "51", "sessionTimeout", "7", "iHour", "5",
        "minThread", "4", "maxThread", "9", "maxIdle", "3").body().contains("Completed."));
    // A connection that opens throws the AssertionError, which the ConnectException catch does not
    // take, so only a refused connect passes.
    try (Socket s = new Socket("127.0.0.1", server.toolPort)) {
      throw new AssertionError("old tool port still open");
    } catch (ConnectException expected) {
      // refused
    }
    // The helpers address the server by these fields, so they must follow the move before the scan
    // and every later request.
    server.scanPort = scanPort;
    server.toolPort = toolPort;
    assertEquals("+OK", server.scan(ScanIT.MAC, "", "doc", GlassServer.pdf("moved")));

    server.stop();
    server.start();
    server.login("administrator");
    // After stop and start the page shows each posted value, read back from what Apply saved;
    // iHour shows as the selected option 5.
    String page = server.get("/glass/ConfigPage.class").body();
    for (String field : new String[] {"scanPort' value='" + scanPort, "toolPort' value='" + toolPort,
        "httpBacklog' value='40", "toolBacklog' value='41", "httpTimeout' value='50", "toolTimeout' value='51",
        "sessionTimeout' value='7", "selected value='5'", "minThread' value='4", "maxThread' value='9",
        "maxIdle' value='3"}) {
      assertTrue(field, page.contains(field));
    }
    // a minimum above the maximum leaves both as they are
    server.post("/glass/ConfigPage.class", "first", "false", "button0", "Apply", "minThread", "8", "maxThread", "2");
    page = server.get("/glass/ConfigPage.class").body();
    assertTrue(page.contains("minThread' value='4") && page.contains("maxThread' value='9"));
  }

  @Test
  public void ngWordsAndUnlockKeysAreAddedRemovedAndKept() throws Exception {
    server.login("administrator");
    // These calls give the words alpha (2) and bravo (5) and the unlock keys of alice (4) and bob
    // (1), on which the row numbers and conf checks below rely.
    ScanIT.configure(server, "alpha", 2, "alice", 4, "AKEY");
    ScanIT.configure(server, "bravo", 5, "bob", 1, "BKEY");
    // blank input only redraws
    server.post("/glass/ConfigPage.class", "first", "false", "newWord", " ", "newLevel", "3", "button2", "Add");
    server.post("/glass/ConfigPage.class", "first", "false", "newUnlockKeyOwner", "carol", "newUnlockKeyLevel", "3",
        "newUnlockKeyValue", "", "button4", "Add");
    // the same word in another case only changes the level
    server.post("/glass/ConfigPage.class", "first", "false", "newWord", "ALPHA", "newLevel", "3", "button2", "Add");
    // sorted by level, highest first: bravo (5) is row 0, alice's key (4) is row 0
    server.post("/glass/ConfigPage.class", "first", "false", "wordIndex", "0", "button3", "Remove");
    // Row 0 of the keys is alice's at level 4, above bob's 1, so only bob's key stays.
    server.post("/glass/ConfigPage.class", "first", "false", "unlockKeyIndex", "0", "button5", "Remove");
    server.post("/glass/ConfigPage.class", "first", "false", "button0", "Apply");
    // The conf, written by Apply, shows alpha in lower case at level 3, bravo and alice's key
    // gone, and no key for carol.
    String conf = server.read("conf/glass.conf");
    assertTrue(conf.contains("<ngWord level=\"3\" text=\"alpha\"/>"));
    assertFalse(conf.contains("bravo") || conf.contains("alice") || conf.contains("carol"));
    assertTrue(conf.contains("owner=\"bob\""));
    // The owner is stored in plain text but the key is not, yet after a restart the page shows
    // BKEY again.
    assertFalse("key stored encrypted", conf.contains("BKEY"));

    server.stop();
    server.start();
    server.login("administrator");
    String page = server.get("/glass/ConfigPage.class").body();
    assertTrue(page.contains("alpha") && page.contains("<td>BKEY</td>"));
  }

  @Test
  public void administratorPasswordChange() throws Exception {
    server.login("administrator");
    String before = server.read("conf/glass.conf");
    assertFalse(server.file("conf/glass.admin").exists());
    // A confirmation that differs redraws the form and writes no admin file.
    assertTrue(server.post("/glass/AdminPage.class", "button0", "Apply", "password", "s3cret", "confPassword", "other")
        .body().contains("name='confPassword'"));
    assertFalse(server.file("conf/glass.admin").exists());
    // a logged-in client account may not change it
    server.scan(ScanIT.MAC, "", "doc", GlassServer.pdf("hello"));
    // The scan creates the client ScanIT.MAC; its login replaces the administrator's cookie, so
    // the change below runs as the client and must write nothing.
    server.post("/glass/WebManager.class", "loginUser", ScanIT.MAC, "loginPwd", "");
    server.post("/glass/AdminPage.class", "button0", "Apply", "password", "other", "confPassword", "other");
    assertFalse(server.file("conf/glass.admin").exists());
    server.login("administrator");
    assertTrue(server.post("/glass/AdminPage.class", "button0", "Apply", "password", "s3cret", "confPassword", "s3cret")
        .body().contains("Completed."));
    // The admin file names the account but does not hold the password as typed.
    String admin = server.read("conf/glass.admin");
    assertTrue(admin.contains("<account>administrator</account>"));
    assertFalse(admin.contains("s3cret"));
    assertEquals(before, server.read("conf/glass.conf"));

    server.stop();
    server.start();
    // login always sends the user administrator, so after a restart the old password fails and
    // s3cret opens the frameset.
    assertFalse(server.login("administrator").body().contains("<frameset"));
    assertTrue(server.login("s3cret").body().contains("<frameset"));
  }

  @Test
  public void clientsListFilterSortEditAndRemove() throws Exception {
    server.login("administrator");
    String a = "0A-00-00-00-00-01";
    String b = "0B-00-00-00-00-02";
    server.scan(a, "", "one", GlassServer.pdf("x"));
    server.scan(b, "", "one", GlassServer.pdf("x"));
    server.scan(b, "", "two", GlassServer.pdf("x"));
    ScanIT.editClient(server, a, 2, true);

    String list = server.get("/glass/UserPage.class").body();
    assertTrue(list.indexOf(b) < list.indexOf(a)); // most prints first
    list = server.post("/glass/UserPage.class", "button5", "x").body(); // fewest prints first
    assertTrue(list.indexOf(a) < list.indexOf(b));
    // The MAC filter '0B-' keeps only b; posting a filter empty clears it before the next check.
    list = server.post("/glass/UserPage.class", "button2", "x", "fMACAddress", "0B-").body();
    assertTrue(list.contains(b) && !list.contains(a));
    server.post("/glass/UserPage.class", "button2", "x", "fMACAddress", "");
    list = server.post("/glass/UserPage.class", "button3", "x", "userName", "Clie").body();
    assertTrue(list.contains(a) && !list.contains(b));
    server.post("/glass/UserPage.class", "button3", "x", "userName", "");

    // edit: the detail page, Apply, Back
    String detail = server.post("/glass/UserPage.class", "button0", "x", "macAddress", a).body();
    assertTrue(detail.contains("value='" + a + "'") && detail.contains("<option selected value='2'>"));
    // Apply renames a and sets level 4 while sending no checkbox field, so the reloaded detail
    // page has nothing checked.
    assertTrue(server.post("/glass/UserDetailPage.class", "macAddress", a, "name", "Renamed", "level", "4",
        "button1", "Apply").body().contains("Completed."));
    detail = server.post("/glass/UserDetailPage.class", "macAddress", a).body();
    assertTrue(detail.contains("value='Renamed'") && detail.contains("<option selected value='4'>"));
    assertFalse(detail.contains("checked"));
    assertTrue(server.post("/glass/UserDetailPage.class", "macAddress", a, "button2", "Back").body()
        .contains("UserPage.class"));

    assertTrue(server.file("print/" + b).isDirectory());
    // Removing a client deletes its print directory along with its row; a stays listed.
    list = server.post("/glass/UserPage.class", "button1", "Remove", "macAddress", b).body();
    assertFalse(list.contains(b));
    assertFalse(server.file("print/" + b).exists());
    assertTrue(list.contains(a));
  }

  @Test
  public void logSettingsShowClearAndLevels() throws Exception {
    server.login("administrator");
    server.scan(ScanIT.MAC, "", "doc", GlassServer.pdf("x"));
    assertTrue(server.read("log/scan.log").contains(" INFO +OK"));
    assertFalse(server.read("log/tool.log").contains(" DEBUG "));

    assertTrue(server.post("/glass/LogPage.class", "button0", "Apply", "logRotation", "SIZE", "logSize", "1",
        "logBackup", "2", "logLevel", "DEBUG").body().contains("Completed."));
    assertTrue(server.read("conf/glass.conf").contains("<log backup=\"2\" level=\"DEBUG\" rotation=\"SIZE\" size=\"1\"/>"));
    // Ten page loads log enough at DEBUG to roll tool.log over at least twice: it stays within
    // 1024 bytes, so size 1 counts kilobytes, and only .1 and .2 are kept for a backup of 2.
    for (int i = 0; i < 10; i++) {
      server.get("/glass/LogPage.class");
    }
    assertTrue(server.read("log/tool.log").contains(" DEBUG "));
    assertTrue(server.file("log/tool.log.1").exists() && server.file("log/tool.log.2").exists());
    assertFalse(server.file("log/tool.log.3").exists());
    assertTrue(server.file("log/tool.log").length() <= 1024);

    String page = server.post("/glass/LogPage.class", "button1", "Show", "logName", "scan.log").body();
    assertTrue(page.contains(" INFO +OK"));
    assertTrue(page.contains("<option selected" + System.lineSeparator() + ">scan.log</option>"));

    server.post("/glass/LogPage.class", "button2", "Remove", "logName", "scan.log", "logName", "tool.log.1");
    // File.length is 0 for an empty and for a missing file, so scan.log may be emptied or deleted,
    // while tool.log.1 must be gone.
    assertEquals(0, server.file("log/scan.log").length());
    assertFalse(server.file("log/tool.log.1").exists());

    // level ERROR: info lines are no longer written; errors still go to error.log
    server.post("/glass/LogPage.class", "button0", "Apply", "logRotation", "DAILY", "logLevel", "ERROR");
    server.scan(ScanIT.MAC, "", "doc", GlassServer.pdf("x"));
    assertEquals(0, server.file("log/scan.log").length());
    // Ten zero bytes fall far short of the 622 bytes of fields a client sends before the PDF (64 +
    // 18 + 520 + 20), so the request fails and its ERROR line reaches scan.log.
    server.scan(new byte[10]);
    assertTrue(server.read("log/scan.log").contains(" ERROR "));

    server.stop();
    server.start();
    server.login("administrator");
    page = server.get("/glass/LogPage.class").body();
    assertTrue(page.contains("<option selected value='ERROR'>"));
    assertTrue(page.contains("checked name='logRotation' id='id_daily'"));
  }

  @Test
  public void windowsServicePageThroughTheInstaller() throws Exception {
    server.login("administrator");
    assertTrue(server.get("/glass/ServicePage.class").body().contains("name='jvmOptions'"));
    assertTrue(server.post("/glass/ServicePage.class", "button0", "Register", "jvmOptions", "-Xmx256m").body()
        .contains("Completed."));
    assertTrue(server.read("conf/glass.conf").contains("jvmOptions=\"-Xmx256m\""));
    // A second Register and a second Unregister each report an error; after Unregister the page
    // still shows the saved -Xmx256m.
    assertTrue(server.post("/glass/ServicePage.class", "button0", "Register", "jvmOptions", "-Xmx256m").body()
        .contains("An error occurred."));
    assertTrue(server.post("/glass/ServicePage.class", "button1", "Unregister").body().contains("Completed."));
    assertTrue(server.post("/glass/ServicePage.class", "button1", "Unregister").body().contains("An error occurred."));
    assertTrue(server.get("/glass/ServicePage.class").body().contains("value='-Xmx256m'"));
  }
}
