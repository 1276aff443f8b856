package jp.co.bravabex.glass;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimerTask;

import jp.co.bravabex.glass.index.DocIndexer;
import jp.co.bravabex.glass.servlet.http.HttpSession;
import jp.co.bravabex.glass.servlet.http.HttpSessionAttribute;
import jp.co.bravabex.util.License;

/**
 * Starts the server as Glass.main does, then runs, on command lines read from standard input,
 * the code that its timers run: the indexing task, the session sweep and the licence check, and
 * holds the indexer's semaphore as a running indexer does.
 * Each answer is printed as "n -> answer".
 */
public final class TimerHarness {
  private static Glass glass;

  public static void main(String[] args) throws Exception {
    glass = new Glass();
    glass.start("-start");
    field(Glass.class, "mainThread").set(null, Thread.currentThread());
    Thread commands = new Thread(TimerHarness::commands);
    commands.setDaemon(true);
    commands.start();
    try {
      Thread.sleep(Long.MAX_VALUE);
    } catch (InterruptedException e) {
      // stopped
    }
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static HttpSessionAttribute session(String ssid) throws Exception {
    return (HttpSessionAttribute) ((Map<?, ?>) field(HttpSession.class, "ssMap").get(null)).get(ssid);
  }

  private static void commands() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
      for (String line; (line = in.readLine()) != null;) {
        String[] w = line.split(" ");
        Object answer = "done";
        if (w[1].equals("index")) {
          // the 5-minute task of Glass.start
          for (int i = 1;; i++) {
            Class<?> c = Class.forName(Glass.class.getName() + "$" + i);
            if (TimerTask.class.isAssignableFrom(c)) {
              Constructor<?> ctor = c.getDeclaredConstructors()[0];
              ctor.setAccessible(true);
              ((TimerTask) ctor.newInstance(glass)).run();
              break;
            }
          }
        } else if (w[1].equals("newday")) {
          field(Glass.class, "createdDay").set(glass, -1);
        } else if (w[1].equals("sweep")) {
          Object manager = field(HttpSession.class, "ssManager").get(null);
          ((TimerTask) field(manager.getClass(), "sweep").get(manager)).run();
        } else if (w[1].equals("bounds")) {
          answer = session(w[2]) == null ? "none" : session(w[2]).getBounds() - System.currentTimeMillis();
        } else if (w[1].equals("expire")) {
          session(w[2]).setBounds(System.currentTimeMillis() - 1);
        } else if (w[1].equals("busy")) {
          // as while an indexer runs
          answer = DocIndexer.idxSemaphore.tryAcquire();
        } else if (w[1].equals("idle")) {
          DocIndexer.idxSemaphore.release();
        } else if (w[1].equals("licence")) {
          // the check of Glass.main's 30-minute loop
          ServerInfo serverInfo = (ServerInfo) field(Glass.class, "serverInfo").get(null);
          answer = License.isEnabled(serverInfo.getLicenseExpires());
        }
        System.out.println(w[0] + " -> " + answer);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
