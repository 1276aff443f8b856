/*
 * Unit tests of the value checks in ServerInfo, NGWord, UnlockKey and UserInfo. A ServerInfo
 * setter given a value out of range, or a string that does not parse, leaves the current value in
 * place, whether that value is the default or one set earlier.
 */
package jp.co.bravabex.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jp.co.bravabex.util.logging.Level;
import jp.co.bravabex.util.logging.Rotation;

import org.junit.Test;

/**
 * The ranges and fallbacks of the settings that the Config and Log pages and glass.conf set.
 */
public class ServerInfoTest {

  @Test
  public void portsAndHoursOutsideTheirRangeAreIgnored() {
    ServerInfo info = new ServerInfo();
    // -1 and 65536 are both refused, so the defaults 12000 and 9000 remain. The tests that follow
    // show that 0 and 65535 are accepted.
    info.setScanPort(-1);
    info.setToolPort(65536);
    assertEquals(12000, info.getScanPort());
    assertEquals(9000, info.getToolPort());
    // Surrounding spaces are trimmed before parsing.
    info.setScanPort(" 0 ");
    assertEquals(0, info.getScanPort());
    info.setToolPort("65535");
    assertEquals(65535, info.getToolPort());
    // "port" does not parse, so the earlier 65535 stays rather than the default coming back.
    info.setToolPort("port");
    assertEquals(65535, info.getToolPort());

    // 24 and -1 are both refused, leaving the default 1, while 23 is accepted.
    info.setIndexingHour(24);
    info.setIndexingHour(-1);
    assertEquals(1, info.getIndexingHour());
    info.setIndexingHour("23");
    assertEquals(23, info.getIndexingHour());
  }

  @Test
  public void countsAndTimesMustBePositive() {
    ServerInfo info = new ServerInfo();
    // Zero and negative values are refused in both the string and the int setters, leaving each
    // setting at its default.
    info.setScanTimeout("0");
    info.setToolTimeout(-5);
    info.setScanBacklog(0);
    info.setLifeTime("0");
    info.setHttpSessionTimeout("0");
    info.setMaxLogSize(0);
    info.setMaxLogBackup("-1");
    assertEquals(30, info.getScanTimeout());
    assertEquals(30, info.getToolTimeout());
    assertEquals(32, info.getScanBacklog());
    assertEquals(5, info.getLifeTime());
    assertEquals(30, info.getHttpSessionTimeout());
    assertEquals(1024, info.getMaxLogSize());
    assertEquals(5, info.getMaxLogBackup());

    // The casts select the String overloads. Both null and "many" leave the defaults 20 and 10.
    info.setMaxPoolCount((String) null);
    info.setMinPoolCount("many");
    assertEquals(20, info.getMaxPoolCount());
    assertEquals(10, info.getMinPoolCount());

    // "10000" is refused and the default 16 stays, while "9999" is accepted, so the upper limit
    // lies between the two.
    info.setHttpBufferSize("10000");
    assertEquals(16, info.getHttpBufferSize());
    info.setHttpBufferSize("9999");
    assertEquals(9999, info.getHttpBufferSize());
  }

  @Test
  public void logAndLicenceFallbacks() {
    ServerInfo info = new ServerInfo();
    // The unknown name "weekly" ends as DAILY, while "SIZE" maps to SIZE.
    info.setLogRotation(Rotation.toRotation("weekly"));
    assertEquals(Rotation.DAILY, info.getLogRotation());
    info.setLogRotation(Rotation.toRotation("SIZE"));
    assertEquals(Rotation.SIZE, info.getLogRotation());
    info.setLogLevel("DEBUG");
    assertEquals(Level.DEBUG, info.getLogLevel());
    // A null level falls back to INFO, and null JVM options become an empty string.
    info.setLogLevel((String) null);
    assertEquals(Level.INFO, info.getLogLevel());
    info.setJVMOptions(null);
    assertEquals("", info.getJVMOptions());

    // A 40-character licence that does not validate is not kept. Type and expiry are then null,
    // and the licence counts as limited.
    info.setLicense("0123456789012345678901234567890123456789");
    assertNull(info.getLicense());
    assertNull(info.getLicenseType());
    assertNull(info.getLicenseExpires());
    assertTrue(info.isLimitedLicense());
  }

  @Test
  public void ngWordAndUnlockKeyLevelsAreOneToFive() {
    // Levels 1 and 5 and an empty owner are accepted. Levels 0 and 6 are refused, and so is an
    // empty or null key value.
    new NGWord("w", 1);
    new UnlockKey("", 5, "k");
    Object[][] bad = {{0, "k"}, {6, "k"}, {3, ""}, {3, null}};
    for (Object[] b : bad) {
      try {
        new UnlockKey("owner", (Integer) b[0], (String) b[1]);
        fail("accepted " + b[0] + " " + b[1]);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
    for (int level : new int[] {0, 6}) {
      try {
        new NGWord("w", level);
        fail("accepted level " + level);
      } catch (IllegalArgumentException expected) {
        // refused
      }
    }
    UserInfo user = new UserInfo("00-00-00-00-00-00");
    // Level 6 is out of range, so the user stays at level 1.
    user.setLevel(6);
    assertEquals(1, user.getLevel());
    assertFalse(user.isAdmin());
  }
}
