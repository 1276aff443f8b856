/*
 * Start, stop and argument handling of the packaged server, each test with its own GlassServer
 * closed by try-with-resources. The run helper returns an array with the exit code first and the
 * console output second. The licence checks feed the part of conf/glass.key after its first 32
 * characters to License and compare the expiry with dates computed by inDays.
 */
package jp.co.bravabex.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.co.bravabex.util.License;

import org.junit.Test;

/**
 * Start, stop, usage and the licence that the first start creates.
 */
public class ServerIT {

  /**
   * Adds the given number of days to today through Calendar, which rolls over month and year ends,
   * and formats the result. It is called with 14 for the trial expiry and with -1 for a date
   * already past.
   */
  private static String inDays(int days, String format) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, days);
    return new SimpleDateFormat(format).format(c.getTime());
  }

  @Test
  public void firstStartWritesTrialKeyAndServesBothPorts() throws Exception {
    try (GlassServer server = new GlassServer()) {
      server.start();
      assertTrue(server.output().contains("GlassPRN Server 2016.001 running ..."));
      String key = server.read("conf/glass.key").trim();
      // 72 characters in all. Dropping the first 32 leaves a 40-character licence, which is the
      // five 8-character tokens of the About page.
      assertEquals(72, key.length());
      assertEquals("TRY", License.getType("GPS", key.substring(32)));
      assertTrue(server.file("db").isDirectory());

      assertTrue(server.get("/glass/").body().contains("name='loginPwd'"));
      server.login("administrator");
      String about = server.get("/glass/AboutPage.class").body();
      assertTrue(about.contains("Trial"));
      assertTrue(about.contains(inDays(14, "yyyy/MM/dd")));
      assertEquals("-ERR", server.scan(new byte[10]));

      // A second server on the same ports ("-service" runs like "-start" on Linux) exits 255.
      try (GlassServer second = new GlassServer()) {
        // Copying glass.conf makes the second server use the same ports, so its bind fails.
        second.write("conf/glass.conf", server.read("conf/glass.conf"));
        Object[] result = second.run("-service");
        assertEquals(255, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains("Address already in use"));
      }
      // The key is read again, not replaced, on the next start.
      server.stop();
      // Restarting in the same home must keep the key byte for byte.
      server.start();
      assertEquals(key, server.read("conf/glass.key").trim());
    }
  }

  @Test
  public void trialLicenceTypeAndExpiryChecks() throws Exception {
    try (GlassServer server = new GlassServer()) {
      server.start();
      String licence = server.read("conf/glass.key").trim().substring(32);
      assertEquals(inDays(14, "yyyyMMdd"), License.getExpires("GPS", licence));
      assertTrue(License.isEnabled(License.getExpires("GPS", licence)));
      // another application's name, a changed character, upper case, a wrong length
      assertNull(License.getType("GPX", licence));
      // Picks a character that differs from the one at index 20, so exactly one character of the
      // licence changes.
      char c = licence.charAt(20) == 'a' ? 'b' : 'a';
      assertNull(License.getType("GPS", licence.substring(0, 20) + c + licence.substring(21)));
      // Upper case is rejected, so a valid licence is lower case. This fits the About page storing
      // "ABCDEFGH" as "abcdefgh".
      assertNull(License.getType("GPS", licence.toUpperCase()));
      assertNull(License.getType("GPS", licence.substring(1)));
      assertNull(License.getExpires("GPS", licence.substring(1)));
      assertFalse(License.isEnabled(null));
      assertFalse(License.isEnabled(inDays(-1, "yyyyMMdd")));

      // About page: a 40-character licence that is not valid replaces it, and the expiry shows an error.
      server.login("administrator");
      // Names and values alternate. The loop fills the values of LToken0 to LToken4, at indexes 3,
      // 5, 7, 9 and 11, with 8 characters each, for 40 in all.
      String[] form = {"button0", "Apply", "LToken0", "", "LToken1", "", "LToken2", "", "LToken3", "", "LToken4", ""};
      for (int i = 0; i < 5; i++) {
        form[3 + i * 2] = "ABCDEFGH";
      }
      assertTrue(server.post("/glass/AboutPage.class", form).body().contains("Completed."));
      // The licence is stored even though License rejects it, so the next About page marks the
      // expiry as an error.
      assertTrue(server.read("conf/glass.key").contains("abcdefgh".repeat(5)));
      assertTrue(server.get("/glass/AboutPage.class").body().contains("<font class='error'>Error</font>"));
      // a wrong length only redraws the page
      form[3] = "ABC";
      assertTrue(server.post("/glass/AboutPage.class", form).body().contains("name='LToken0'"));
      assertTrue(server.read("conf/glass.key").contains("abcdefgh".repeat(5)));
    }
  }

  @Test
  public void stopEndsTheServerAndWithoutOneLogsTheError() throws Exception {
    try (GlassServer server = new GlassServer()) {
      server.start();
      server.stop();
      assertTrue(server.output().contains("stopping ... done"));
      assertFalse(server.isRunning());
      // No server is running any more, so -stop can only log its failure to error.log.
      server.run("-stop");
      assertTrue(server.read("log/error.log").contains("Cannot stop Glass Print Scanner"));
    }
  }

  @Test
  public void unknownArgumentPrintsUsageOnly() throws Exception {
    try (GlassServer server = new GlassServer()) {
      // An unknown argument exits with 0 after printing usage and creates no glass.key.
      Object[] result = server.run("-foo");
      assertEquals(0, result[0]);
      assertTrue(((String) result[1]).startsWith("Usage: java -jar Glass.jar [-start|-stop]"));
      assertFalse(server.file("conf/glass.key").exists());
    }
  }
}
