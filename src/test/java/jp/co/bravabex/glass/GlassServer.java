package jp.co.bravabex.glass;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A packaged server (target/glass) copied into a temporary home with its own free loopback
 * ports, started with "java -jar GlassPRN.jar", driven over HTTP and the scan protocol.
 */
public final class GlassServer implements Closeable {
  public final File home;
  public int scanPort;
  public int toolPort;
  Process process;
  private String cookie;
  private int commands = 0;

  public GlassServer() throws IOException {
    home = Files.createTempDirectory("glass").toFile();
    Path dist = new File(System.getProperty("glass.home", "target/glass")).toPath();
    try (Stream<Path> files = Files.walk(dist)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Files.copy(p, home.toPath().resolve(dist.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    scanPort = freePort();
    toolPort = freePort();
    write("conf/glass.conf", "<glass><server><scan port='" + scanPort + "'/><tool port='" + toolPort
        + "'/></server></glass>");
  }

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  public File file(String path) {
    return new File(home, path);
  }

  public String read(String path) throws IOException {
    return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
  }

  public void write(String path, String text) throws IOException {
    Files.write(file(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private ProcessBuilder java(String... args) {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).directory(home).redirectErrorStream(true);
  }

  /** Starts the server and waits for its "running" line. */
  public GlassServer start() throws Exception {
    return start("-jar", "GlassPRN.jar", "-start");
  }

  /** Starts java with these arguments in the home and waits for the server's "running" line. */
  public GlassServer start(String... args) throws Exception {
    process = java(args).redirectOutput(file("out.txt")).start();
    long end = System.currentTimeMillis() + 60000;
    while (!output().contains("running ...")) {
      assertTrue("server did not start: " + output(), process.isAlive() && System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    cookie = null;
    return this;
  }

  /** What the started server has printed. */
  public String output() throws IOException {
    return file("out.txt").exists() ? read("out.txt") : "";
  }

  /** Runs GlassPRN.jar with one argument to its end: the exit code, then what it printed. */
  public Object[] run(String arg) throws Exception {
    Process p = java("-jar", "GlassPRN.jar", arg).redirectOutput(file("run.txt")).start();
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    p.destroyForcibly();
    assertTrue("GlassPRN.jar " + arg + " did not end", ended);
    return new Object[] {p.exitValue(), read("run.txt")};
  }

  /** Sends a command line to the server's standard input; what it answers on a line "n -> answer". */
  public String command(String line) throws Exception {
    String id = (++commands) + " ";
    process.getOutputStream().write((id + line + "\n").getBytes(StandardCharsets.UTF_8));
    process.getOutputStream().flush();
    long end = System.currentTimeMillis() + 60000;
    Matcher m;
    while (!(m = Pattern.compile("(?m)^" + id + "-> (.*)$").matcher(output())).find()) {
      assertTrue("no answer to " + line, System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    return m.group(1);
  }

  /** Stops the server with -stop and waits for it to end. */
  public void stop() throws Exception {
    run("-stop");
    assertTrue("server did not stop", process.waitFor(60, TimeUnit.SECONDS));
  }

  public boolean isRunning() {
    return process != null && process.isAlive();
  }

  @Override
  public void close() throws IOException {
    try {
      if (isRunning()) {
        stop();
      }
    } catch (Exception e) {
      process.destroyForcibly();
    }
    try (Stream<Path> files = Files.walk(home.toPath())) {
      files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
    }
  }

  // ---- admin tool over HTTP ----

  /** An HTTP answer: status, headers and body. */
  public static final class Response {
    public int status;
    public HttpURLConnection conn;
    public byte[] bytes;

    public String body() {
      return new String(bytes, StandardCharsets.UTF_8);
    }

    public String header(String name) {
      return conn.getHeaderField(name);
    }
  }

  public Response get(String path) throws IOException {
    return http(path, null);
  }

  /** Posts a form given as name, value, name, value ... */
  public Response post(String path, String... form) throws IOException {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < form.length; i += 2) {
      buf.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
    }
    return http(path, buf.toString());
  }

  private Response http(String path, String form) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + toolPort + path).openConnection();
    conn.setInstanceFollowRedirects(false);
    if (cookie != null) {
      conn.setRequestProperty("Cookie", cookie);
    }
    if (form != null) {
      conn.setDoOutput(true);
      try (OutputStream out = conn.getOutputStream()) {
        out.write(form.getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    Response r = new Response();
    r.conn = conn;
    r.status = conn.getResponseCode();
    try (InputStream in = r.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
      r.bytes = in == null ? new byte[0] : in.readAllBytes();
    }
    String setCookie = conn.getHeaderField("Set-Cookie");
    if (setCookie != null) {
      cookie = setCookie.contains("1970") ? null : setCookie.substring(0, setCookie.indexOf(';'));
    }
    return r;
  }

  /** Logs in as administrator on the login form. */
  public Response login(String password) throws IOException {
    return post("/glass/WebManager.class", "loginUser", "administrator", "loginPwd", password);
  }

  /** Sends raw bytes to the tool port and reads until the server closes the connection. */
  public String raw(String request) throws IOException {
    try (Socket s = new Socket("127.0.0.1", toolPort)) {
      s.setSoTimeout(30000);
      s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  // ---- print client ----

  /** A UTF-16LE field of the scan request, padded to its width. */
  public static byte[] field(String text, int width) {
    byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
    byte[] f = new byte[width];
    System.arraycopy(b, 0, f, 0, Math.min(b.length, width));
    return f;
  }

  /** Sends raw bytes to the scan port and ends its output; the reply line without its line end. */
  public String scan(byte[] request) throws IOException {
    try (Socket s = new Socket("127.0.0.1", scanPort)) {
      s.setSoTimeout(60000);
      s.getOutputStream().write(request);
      s.getOutputStream().flush();
      s.shutdownOutput();
      String reply = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_16LE);
      return reply.substring(0, reply.length() - 1).trim();
    }
  }

  /** Sends a print job as a client does. */
  public String scan(String mac, String key, String docName, byte[] pdf) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(field(mac, 64));
    b.write(field(key, 18));
    b.write(field(docName, 520));
    b.write(field(Integer.toString(pdf.length), 20));
    b.write(pdf);
    return scan(b.toByteArray());
  }

  /** A one-page PDF showing the text (a line for each "\\n"), with a ToUnicode map so that any script is extracted. */
  public static byte[] pdf(String text) {
    return pdf(text, "");
  }

  /** The same PDF with these content operators before the text. */
  public static byte[] pdf(String text, String operators) {
    StringBuilder content = new StringBuilder(operators + "BT /F1 12 Tf 72 720 Td");
    for (String line : text.split("\n")) {
      content.append(" <");
      for (char c : line.toCharArray()) {
        content.append(String.format("%04X", (int) c));
      }
      content.append("> Tj 0 -20 Td");
    }
    content.append(" ET");
    String cmap = "/CIDInit /ProcSet findresource begin 12 dict begin begincmap /CMapName /U def "
        + "1 begincodespacerange <0000> <FFFF> endcodespacerange 1 beginbfrange <0000> <FFFF> <0000> "
        + "endbfrange endcmap CMapName currentdict /CMap defineresource pop end end";
    String[] objs = {
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
      "<< /Type /Font /Subtype /Type0 /BaseFont /Dummy /Encoding /Identity-H /DescendantFonts [6 0 R] /ToUnicode 7 0 R >>",
      "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
      "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /Dummy "
          + "/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> /DW 1000 >>",
      "<< /Length " + cmap.length() + " >>\nstream\n" + cmap + "\nendstream",
    };
    StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
    int[] offsets = new int[objs.length];
    for (int i = 0; i < objs.length; i++) {
      offsets[i] = pdf.length();
      pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
    }
    int xref = pdf.length();
    pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
    for (int offset : offsets) {
      pdf.append(String.format("%010d 00000 n \n", offset));
    }
    pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
        .append(xref).append("\n%%EOF\n");
    return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
  }
}
