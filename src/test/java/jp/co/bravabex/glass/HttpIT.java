/*
 * Integration tests of the tool port's HTTP handling, run against one GlassServer that starts
 * before the first test and closes after the last. Requests go either through the server's get
 * helper or as raw text, which lets several requests share one connection and lets a test send
 * malformed requests. The checks look at the status line, headers, body, the tool log and, for one
 * test, the server process's open file descriptors.
 */
package jp.co.bravabex.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Static files, refused paths and methods, keep-alive and Connection rules, and the
 * timeout page for a request without a live session.
 */
public class HttpIT {
  /**
   * Shared by every test, so files written and log lines added by one test are still there in the
   * others.
   */
  private static GlassServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new GlassServer().start();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.close();
  }

  /**
   * Returns the response up to its first CRLF, which is the status line. A response with no CRLF
   * makes indexOf return -1 and substring throw.
   */
  private static String status(String response) {
    return response.substring(0, response.indexOf("\r\n"));
  }

  @Test
  public void staticFilesWithTheirTypes() throws Exception {
    // The body is compared with js/toolkit.js read from the server's home, so the served bytes
    // must match that file exactly.
    GlassServer.Response js = server.get("/glass/js/toolkit.js");
    assertEquals(200, js.status);
    assertEquals("text/javascript", js.header("Content-Type"));
    assertEquals(server.read("js/toolkit.js"), js.body());

    // The images directory must exist before the icon is written; /favicon.ico is requested
    // outside /glass/ and must still resolve to images/favicon.ico.
    server.file("images").mkdir();
    Files.write(server.file("images/favicon.ico").toPath(), new byte[] {0, 0, 1, 0});
    GlassServer.Response ico = server.get("/favicon.ico");
    assertEquals("image/x-icon", ico.header("Content-Type"));
    assertEquals(4, ico.bytes.length);
    assertEquals(404, server.get("/glass/images/none.gif").status);

    // a download that the client breaks off leaves no file open
    Files.write(server.file("js/big.js").toPath(), new byte[32 << 20]);
    // The file is 32 << 20 = 33,554,432 bytes, so the reply is still being sent when the client
    // closes after reading at most 1000 bytes.
    try (Socket s = new Socket("127.0.0.1", server.toolPort)) {
      s.getOutputStream().write("GET /glass/js/big.js HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      s.getInputStream().read(new byte[1000]);
    }
    // The file's release is polled every 100 ms for up to 10 seconds, because no reply tells the
    // test when the server has closed it.
    long end = System.currentTimeMillis() + 10000;
    while (isOpen(server.process.pid(), "big.js")) {
      assertTrue("big.js is still open", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  /**
   * Lists /proc/<pid>/fd, which exists on Linux, where each entry is a symbolic link to the opened
   * path. An entry whose link cannot be read, for example one closed after the listing, counts as
   * no match.
   */
  private static boolean isOpen(long pid, String name) throws IOException {
    try (Stream<Path> fds = Files.list(Paths.get("/proc/" + pid + "/fd"))) {
      return fds.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).toString().endsWith(name);
        } catch (IOException e) {
          return false;
        }
      });
    }
  }

  @Test
  public void refusedPathsAndMethods() throws Exception {
    assertEquals("HTTP/1.0 403 Forbidden /glass/../../etc/passwd",
        status(server.raw("GET /glass/../../etc/passwd HTTP/1.0\r\n\r\n")));
    // %2e%2e is decoded to ".." before the check, and the decoded path appears in the status line.
    assertEquals("HTTP/1.0 403 Forbidden /glass/../x", status(server.raw("GET /glass/%2e%2e/x HTTP/1.0\r\n\r\n")));
    assertEquals("HTTP/1.0 403 Forbidden /etc/passwd", status(server.raw("GET /etc/passwd HTTP/1.0\r\n\r\n")));
    assertEquals("HTTP/1.0 404 Not Found /glass/none.class", status(server.raw("GET /glass/none.class HTTP/1.0\r\n\r\n")));
    assertEquals(1, ArchiveIT.count(server.read("log/tool.log"), "404 Not Found /glass/none.class"));
    assertEquals("HTTP/1.0 405 HEAD Not Allowed", status(server.raw("HEAD /glass/ HTTP/1.0\r\n\r\n")));
    assertEquals("HTTP/1.0 501 Not Implemented PUT", status(server.raw("PUT /glass/ HTTP/1.0\r\n\r\n")));
    // This HTTP/1.1 request has no Host header, which the server answers with 400.
    assertTrue(status(server.raw("GET /glass/ HTTP/1.1\r\n\r\n")).startsWith("HTTP/1.1 400 Bad Request"));
  }

  @Test
  public void keepAliveAndConnectionRules() throws Exception {
    String get = "GET /glass/js/toolkit.js HTTP/1.1\r\nHost: localhost\r\n\r\n";
    String last = "GET /glass/js/toolkit.js HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n";
    // The three requests are sent on one connection. The first two keep it open by the HTTP/1.1
    // default, and the third closes it, so all three get 200.
    assertEquals(3, ArchiveIT.count(server.raw(get + get + last), "HTTP/1.1 200 OK"));
    // HTTP/1.0 keeps alive only when asked to, and says so
    String keep = "GET /glass/js/toolkit.js HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n";
    // The middle HTTP/1.0 request does not ask for Keep-Alive, so the connection closes after its
    // reply. The trailing 1.1 request is never answered, which leaves two 200s.
    String response = server.raw(keep + "GET /glass/js/toolkit.js HTTP/1.0\r\n\r\n" + get);
    assertEquals(2, ArchiveIT.count(response, "HTTP/1.0 200 OK"));
    assertTrue(response.contains("Keep-Alive: timeout=30 max=32"));
    assertEquals(1, ArchiveIT.count(server.raw("GET /glass/js/toolkit.js HTTP/1.0\r\n\r\n" + get), "HTTP/1.0 200 OK"));
    // an error closes the connection; a POST body does not disturb the next request
    assertEquals(1, ArchiveIT.count(server.raw("GET /glass/x.js HTTP/1.1\r\nHost: h\r\n\r\n" + get), "HTTP/1.1"));
    // Content-Length 11 is exactly the length of "loginPwd=ab". The server has to read just that
    // body for the next request on the connection to parse, which is what the second 200 shows.
    String post = "POST /glass/Login.class HTTP/1.1\r\nHost: h\r\nContent-Length: 11\r\n"
        + "Content-Type: application/x-www-form-urlencoded\r\n\r\nloginPwd=ab";
    assertEquals(2, ArchiveIT.count(server.raw(post + last), "HTTP/1.1 200 OK"));
  }

  @Test
  public void requestWithoutLiveSessionGetsTimeoutPage() throws Exception {
    // The cookie names a session the server does not hold. The reply shows the timeout page and
    // sends a Set-Cookie that expires that cookie.
    String response = server.raw("GET /glass/ConfigPage.class HTTP/1.0\r\nCookie: GLASSSSID=nosuchsession\r\n\r\n");
    assertTrue(response.contains("Your session has timed out."));
    assertTrue(response.contains("Set-Cookie: GLASSSSID=nosuchsession; expires=Thu, 01-Jan-1970 00:00:00 GMT;"));
    assertTrue(server.get("/glass/UserPage.class").body().contains("Your session has timed out."));
  }
}
