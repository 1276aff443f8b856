package jp.co.bravabex.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The print client's scan request, and the NG level, unlock key and error rules.
 */
public class ScanIT {
  static final String MAC = "00-1A-2B-3C-4D-5E";

  private GlassServer server;

  @Before
  public void start() throws Exception {
    server = new GlassServer().start();
    server.login("administrator");
  }

  @After
  public void stop() throws Exception {
    server.close();
  }

  /** Adds an NG word and an unlock key (when owner is not null) on the Config page, then applies. */
  static void configure(GlassServer server, String word, int level, String owner, int keyLevel, String key)
      throws Exception {
    server.get("/glass/ConfigPage.class");
    server.post("/glass/ConfigPage.class", "first", "false", "newWord", word, "newLevel", "" + level, "button2", "Add");
    if (owner != null) {
      server.post("/glass/ConfigPage.class", "first", "false", "newUnlockKeyOwner", owner,
          "newUnlockKeyLevel", "" + keyLevel, "newUnlockKeyValue", key, "button4", "Add");
    }
    assertTrue(server.post("/glass/ConfigPage.class", "first", "false", "button0", "Apply").body().contains("Completed."));
  }

  /** Sets a client's level and archive flag on its detail page. */
  static void editClient(GlassServer server, String mac, int level, boolean archive) throws Exception {
    String body = server.post("/glass/UserDetailPage.class", "macAddress", mac, "name", "Client", "level", "" + level,
        archive ? "isArchive" : "noArchive", "true", "button1", "Apply").body();
    assertTrue(body.contains("Completed."));
  }

  private File monthDir() {
    return new File(server.home, "print/" + MAC + "/" + new SimpleDateFormat("yyyy/MM").format(new Date()));
  }

  @Test
  public void printIsCheckedCountedAndArchived() throws Exception {
    configure(server, "confidential", 3, "alice", 3, "KEY123");

    assertEquals("+OK", server.scan(MAC, "", "report", GlassServer.pdf("quarterly report")));
    String[] files = monthDir().list();
    assertEquals(2, files.length);
    String id = files[0].substring(0, files[0].indexOf('.'));
    assertTrue(new File(monthDir(), id + ".pdf").exists());
    assertTrue(server.read(server.home.toPath().relativize(new File(monthDir(), id + ".txt").toPath()).toString())
        .contains("quarterly report"));

    assertEquals("-NG", server.scan(MAC, "", "secret plan", GlassServer.pdf("a confidential plan")));
    assertEquals(2, monthDir().list().length);
    assertTrue(server.get("/glass/HistoryPage.class?ma=" + MAC + "&dk=ng").body().contains("secret plan"));

    assertEquals("+OK", server.scan(MAC, "KEY123", "unlocked", GlassServer.pdf("a confidential plan")));
    assertTrue(server.read("log/scan.log").contains("Key:K****3 Unlock NG word (confidential)"));
    assertEquals(4, monthDir().list().length);

    String clients = server.get("/glass/UserPage.class").body();
    assertTrue(clients.contains("dk=ok'>2</a>"));
    assertTrue(clients.contains("dk=ng'>1</a>"));

    // archive off: answered +OK, counted, nothing kept
    editClient(server, MAC, 1, false);
    assertEquals("+OK", server.scan(MAC, "", "not kept", GlassServer.pdf("nothing to keep")));
    assertEquals(4, monthDir().list().length);
    assertTrue(server.get("/glass/UserPage.class").body().contains("dk=ok'>3</a>"));
  }

  @Test
  public void ngLevelsAgainstClientAndUnlockKeyLevels() throws Exception {
    configure(server, "alpha", 2, "low", 2, "LOWKEY");
    configure(server, "bravo", 3, null, 0, null);
    assertEquals("+OK", server.scan(MAC, "", "first", GlassServer.pdf("hello")));
    editClient(server, MAC, 3, true);

    // a word below the client's level is not checked; one at its level is
    assertEquals("+OK", server.scan(MAC, "", "a", GlassServer.pdf("alpha")));
    assertEquals("-NG", server.scan(MAC, "", "b", GlassServer.pdf("bravo")));
    // a key below the word's level does not unlock it; an unknown key counts as none
    assertEquals("-NG", server.scan(MAC, "LOWKEY", "c", GlassServer.pdf("bravo")));
    assertEquals("-NG", server.scan(MAC, "NOSUCH", "d", GlassServer.pdf("bravo")));
    // a word split over two lines of the text is found
    assertEquals("-NG", server.scan(MAC, "", "e", GlassServer.pdf("bra\nvo")));
    // a PDF on which the converter writes many warnings is still checked
    assertEquals("-NG", server.scan(MAC, "", "f", GlassServer.pdf("bravo", "foo ".repeat(20000))));
  }

  @Test
  public void malformedRequestsAndClientLimit() throws Exception {
    byte[] pdf = GlassServer.pdf("hello");
    assertEquals("-ERR", server.scan(GlassServer.field(MAC, 30)));
    assertEquals("-ERR", server.scan("../x", "", "doc", pdf));
    assertEquals("-ERR", server.scan("..", "", "doc", pdf));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(GlassServer.field(MAC, 64));
    b.write(GlassServer.field("", 18));
    b.write(GlassServer.field("doc", 520));
    b.write(GlassServer.field("12x", 20));
    assertEquals("-ERR", server.scan(b.toByteArray()));
    b.reset();
    b.write(GlassServer.field("00-00-00-00-00-01", 64));
    b.write(GlassServer.field("", 10));
    assertEquals("-ERR", server.scan(b.toByteArray()));
    assertFalse(new File(server.home, "print/../x").exists());

    // MAC and 00-..-01 are registered now; one more fits, the fourth is refused
    assertEquals("+OK", server.scan("00-00-00-00-00-02", "", "doc", pdf));
    assertEquals("-LIM", server.scan("00-00-00-00-00-03", "", "doc", pdf));
    assertEquals("+OK", server.scan(MAC, "", "doc", pdf));
  }
}
