/*
 * Runs IngestValidate through the OPUS.PipelineStandIn host in a child JVM, giving it a resource
 * file and a list of event words, and checks the host's output, the exit status, the ingest_files
 * and ingest_data_set_info rows and the log files. The database is dropped, recreated and loaded
 * from the table script once for the whole class, so its rows persist from test to test. Each test
 * first writes its files and rows with addFile, then builds a resource file with resources(),
 * which needs the logs folder that makeFolders creates. Only then does it call host and read the
 * results.
 */
package QUARAREL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs IngestValidate as the pipeline host does: the stand-in host of stubs/
 * starts it and serves a resource file and events, against the PostgreSQL
 * server of PGHOST/PGPORT/PGUSER and Debian's fitsverify.
 */
class IngestValidateTest
{
  /**
   * host:port from PGHOST and PGPORT, default localhost:5432; the JDBC URLs here and DB_SERVER in
   * the resource file both use it, so the tests and the program reach the same server.
   */
  static final String SERVER = env("PGHOST", "localhost") + ":" + env("PGPORT", "5432");
  static final String DB = "ingest_test";

  /**
   * JUnit gives each test a new folder, so the data and logs folders made in it never clash
   * between tests.
   */
  @TempDir Path dir;
  Path data;
  Path logs;

  static String env(String name, String otherwise)
  {
    // A variable that is set but empty is returned as it is, not replaced by the fallback.
    String value = System.getenv(name);
    return value == null ? otherwise : value;
  }

  static Connection connect(String dbName) throws Exception
  {
    return DriverManager.getConnection("jdbc:postgresql://" + SERVER + "/" + dbName,
                                       System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
  }

  @BeforeAll
  static void createDatabase() throws Exception
  {
    // The drop and create run while connected to the postgres database, because PostgreSQL cannot
    // drop the database a session is connected to.
    try (Connection con = connect("postgres"); Statement st = con.createStatement())
    {
      st.execute("DROP DATABASE IF EXISTS " + DB);
      st.execute("CREATE DATABASE " + DB);
    }
    try (Connection con = connect(DB); Statement st = con.createStatement())
    {
      // The path is relative to the working folder, so the tests must run from the project root;
      // the whole script goes in one execute call.
      st.execute(Files.readString(Path.of("src/main/sql/ingest_tables.sql")));
    }
  }

  @BeforeEach
  void makeFolders() throws Exception
  {
    data = Files.createDirectory(dir.resolve("data"));
    logs = Files.createDirectory(dir.resolve("logs"));
  }

  /** The shipped resource file pointed at the test database, with each "KEY = value" replacing its key's line or added. */
  Path resources(String... lines) throws Exception
  {
    String text;
    try (InputStream in = getClass().getResourceAsStream("/ingest_validate.resource"))
    {
      text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // The three defaults come before the caller's lines, so a caller's line with the same key
    // replaces them; for example, INGEST_LOG_DIR = <dir>/absent overrides the logs folder.
    List<String> all = new ArrayList<>(List.of("DB_SERVER = " + SERVER, "DB_NAME = " + DB,
                                               "INGEST_LOG_DIR = " + logs));
    all.addAll(List.of(lines));
    for (String line : all)
    {
      // The key is everything before the first " = ", so every line must have exactly that
      // spacing; without it indexOf gives -1 and substring throws.
      String key = line.substring(0, line.indexOf(" = "));
      // (?m) makes ^ and $ match at each line, quote keeps the dots in keys such as
      // ARCHIVE_TYPE.X.SCI literal, and quoteReplacement stops a $ or \ in a path from being read
      // as a group reference.
      String replaced = text.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + " = .*$",
                                        java.util.regex.Matcher.quoteReplacement(line));
      // When the replace changes nothing, the line is appended at the end with its own newline.
      text = replaced.equals(text) ? text + line + "\n" : replaced;
    }
    // Each call rewrites the same test.resource, so a test that builds two resource files must
    // finish the first host run before it builds the second.
    return Files.writeString(dir.resolve("test.resource"), text);
  }

  /** One ingest_data_set_info row and one ingest_files row; the file is written under data/. */
  void addFile(String request, String archiveClass, String fileName, String extension,
               int fileCount, byte[] content) throws Exception
  {
    Files.write(data.resolve(fileName), content);
    try (Connection con = connect(DB))
    {
      // Each call adds its own data set row, so a request with two files has two rows; that is why
      // the size check below uses DISTINCT. The values are positional: the request fills the first
      // two columns, the data folder and fileCount the fifth and sixth.
      PreparedStatement ids = con.prepareStatement("INSERT INTO ingest_data_set_info VALUES (?, ?, ?, '2026-12-17', 'HST', ?, ?, NULL)");
      ids.setString(1, request);
      ids.setString(2, request);
      ids.setString(3, archiveClass);
      ids.setString(4, data.toString());
      ids.setInt(5, fileCount);
      ids.executeUpdate();
      // Size, checksum and verify status are left out of this insert, so they read as null until
      // the program fills them; the "null null null" checks rely on that.
      PreparedStatement ifi = con.prepareStatement("INSERT INTO ingest_files (ifi_data_set_name, ifi_archive_class, ifi_generation_date, ifi_mission, ifi_file_name, ifi_file_extension) VALUES (?, ?, '2026-12-17', 'HST', ?, ?)");
      ifi.setString(1, request);
      ifi.setString(2, archiveClass);
      ifi.setString(3, fileName);
      ifi.setString(4, extension);
      ifi.executeUpdate();
    }
  }

  /** ifi_pre_compress_size, ifi_checksum and ifi_verify_status of a file. */
  String fileRow(String fileName) throws Exception
  {
    try (Connection con = connect(DB))
    {
      // The lookup is by file name alone, so every test uses file names that no other test uses.
      PreparedStatement st = con.prepareStatement("SELECT ifi_pre_compress_size, ifi_checksum, ifi_verify_status FROM ingest_files WHERE ifi_file_name = ?");
      st.setString(1, fileName);
      ResultSet rs = st.executeQuery();
      rs.next();
      return rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3);
    }
  }

  static byte[] validFits()
  {
    StringBuilder header = new StringBuilder();
    for (String card : new String[] {"SIMPLE  =                    T", "BITPIX  =                    8",
                                     "NAXIS   =                    0", "END"})
    {
      // Each card is padded to 80 characters: 4 cards make 320, and the next line pads them to
      // 2880 bytes, one FITS block with no data (NAXIS 0). This is the 2880 size expected below.
      header.append(String.format("%-80s", card));
    }
    return String.format("%-2880s", header).getBytes(StandardCharsets.US_ASCII);
  }

  static String crc(byte[] bytes)
  {
    CRC32 crc = new CRC32();
    crc.update(bytes);
    // The cast gives the signed form, so a CRC at or above 2^31 becomes negative; the expected
    // ifi_checksum values are built this way.
    return String.valueOf((int) crc.getValue());
  }

  /** Output and exit status of one run; the first word of args is the main class. */
  static String[] run(String... args) throws Exception
  {
    // The child JVM uses the same java binary and class path, so both the host class and the
    // classes under test are found.
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(List.of(args));
    // stderr is merged into stdout, so one string holds every message.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to its end before waiting, so the child can never block on a full pipe.
    // The host starts IngestValidate with inheritIO, so that process's output comes through this
    // pipe too.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A child still running after 60 s fails the test, with the output as the message.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
    return new String[] {output, String.valueOf(process.exitValue())};
  }

  static String[] host(Path resourceFile, String... events) throws Exception
  {
    // The host exits with IngestValidate's exit status, so result[1] is that status.
    List<String> args = new ArrayList<>(List.of("OPUS.PipelineStandIn", resourceFile.toString()));
    args.addAll(List.of(events));
    return run(args.toArray(new String[0]));
  }

  @Test
  void osfEventRecordsSizesChecksumsAndVerifyStatus() throws Exception
  {
    byte[] fits = validFits();
    byte[] text = "calibration notes\n".getBytes(StandardCharsets.US_ASCII);
    addFile("REQ_OK", "SCI", "ok.fits", "fits", 2, fits);
    addFile("REQ_OK", "AUX", "ok.txt", "txt", 2, text);

    // Events are numbered from 1, so REQ_OK's event is 1 and HALT is 2.
    String[] result = host(resources(), "OSF:REQ_OK:001", "HALT");

    assertTrue(result[0].contains("closeEvent 1 OSF_SUCCESS"), result[0]);
    assertEquals("0", result[1]);
    assertEquals("2880 " + crc(fits) + " PASSED", fileRow("ok.fits"));
    // The text file gets a size and a checksum but N/A instead of a FITS check.
    assertEquals(text.length + " " + crc(text) + " N/A", fileRow("ok.txt"));
    try (Connection con = connect(DB); Statement st = con.createStatement())
    {
      ResultSet rs = st.executeQuery("SELECT DISTINCT ids_data_set_size FROM ingest_data_set_info WHERE ids_ins_request_id = 'REQ_OK'");
      rs.next();
      // 2880 + 18 bytes of text = 2898, stored on every data set row of the request.
      assertEquals(2880 + text.length, rs.getLong(1));
      assertFalse(rs.next());
    }
    // The log file is named <dataset>_<data id>.log, inside INGEST_LOG_DIR.
    String log = Files.readString(logs.resolve("REQ_OK_001.log"));
    assertTrue(log.contains("FITS VERIFICATION PASSED for: " + data.resolve("ok.fits")), log);
    assertTrue(log.contains("Validation Processing completed for: REQ_OK"), log);
  }

  @Test
  void brokenFitsFileFailsTheEventAfterEveryFileIsRecorded() throws Exception
  {
    byte[] text = "notes\n".getBytes(StandardCharsets.US_ASCII);
    addFile("REQ_BAD", "SCI", "bad.fits", "fits", 2, "not a FITS file\n".getBytes(StandardCharsets.US_ASCII));
    addFile("REQ_BAD", "AUX", "bad.txt", "txt", 2, text);

    String[] result = host(resources(), "OSF:REQ_BAD:001");

    assertTrue(result[0].contains("closeEvent 1 OSF_ERROR"), result[0]);
    // The failed FITS check shows only in the event status: the text file's row is still filled.
    assertTrue(fileRow("bad.fits").endsWith(" FAILED"));
    assertEquals(text.length + " " + crc(text) + " N/A", fileRow("bad.txt"));
  }

  @Test
  void verifierWritingMuchToStdoutDoesNotHangTheEvent() throws Exception
  {
    addFile("REQ_LOUD", "SCI", "loud.fits", "fits", 1, validFits());
    // Stopped after 20 s, which fails the file, when nothing takes in its output.
    Path loudVerifier = Files.writeString(dir.resolve("loud.sh"),
        "#!/bin/sh\ntimeout 20 head -c 1000000 /dev/zero || exit 1\nexec fitsverify \"$@\"\n");
    // The script runs in place of fitsverify: it first writes a million bytes, far more than a
    // pipe holds, and then hands its arguments to the real tool.
    loudVerifier.toFile().setExecutable(true);

    String[] result = host(resources("FITS_VERIFY_APPNAME = " + loudVerifier), "OSF:REQ_LOUD:001");

    // OSF_SUCCESS shows that the program kept reading the verifier's output, so the write ended
    // before the timeout.
    assertTrue(result[0].contains("closeEvent 1 OSF_SUCCESS"), result[0]);
  }

  @Test
  void osfErrorsCloseTheEventAndGoOn() throws Exception
  {
    addFile("REQ_COUNT", "SCI", "count.fits", "fits", 3, validFits());
    addFile("REQ_NOINFO", "CAL", "noinfo.fits", "fits", 1, validFits());

    String[] result = host(resources(), "OSF:REQ_COUNT:001", "OSF:REQ_NOINFO:001", "HALT");

    // REQ_COUNT declares 3 files but has only one ingest_files row.
    assertTrue(result[0].contains("Expected 3 files to validate; found 1"), result[0]);
    assertTrue(result[0].contains("closeEvent 1 OSF_ERROR"), result[0]);
    // CAL has no validation entry in the shipped resource file; the error closes only that event,
    // and the process still reaches HALT and exits 0.
    assertTrue(result[0].contains("Can't find resource file validation info for archive class: CAL"), result[0]);
    assertTrue(result[0].contains("closeEvent 2 OSF_ERROR"), result[0]);
    assertEquals("null null null", fileRow("noinfo.fits"));
    assertEquals("0", result[1]);
  }

  @Test
  void missingLogFolderFailsTheEventAndMissingDataIdStopsTheProcess() throws Exception
  {
    addFile("REQ_NOLOG", "SCI", "nolog.fits", "fits", 1, validFits());

    // OSF:REQ_NOLOG has no data id field; that event ends the whole process with status 1 before
    // it is closed, so HALT is never polled.
    String[] result = host(resources("INGEST_LOG_DIR = " + dir.resolve("absent")),
                           "OSF:REQ_NOLOG:001", "OSF:REQ_NOLOG", "HALT");

    assertTrue(result[0].contains("closeEvent 1 OSF_ERROR"), result[0]);
    // When the log folder can't be used, nothing is written to the file row.
    assertEquals("null null null", fileRow("nolog.fits"));
    assertTrue(result[0].contains("OSF event contains incorrect entry!"), result[0]);
    assertFalse(result[0].contains("closeEvent 2"), result[0]);
    assertEquals("1", result[1]);
  }

  @Test
  void reinitUnknownEventAndHalt() throws Exception
  {
    addFile("REQ_RE", "SCI", "re.fits", "fits", 1, validFits());
    Path newLogs = Files.createDirectory(dir.resolve("newlogs"));
    // This is the path resources() writes, known before the file exists because the verifier
    // script must name it.
    Path resourceFile = dir.resolve("test.resource");
    // The verify tool of the first run edits the resource file, which only REINIT takes in.
    Path editingVerifier = Files.writeString(dir.resolve("verify.sh"),
        "#!/bin/sh\nsed -i 's#^INGEST_LOG_DIR = .*#INGEST_LOG_DIR = " + newLogs + "#' " + resourceFile +
        "\nexec fitsverify \"$@\"\n");
    // sed uses # as its delimiter because the paths contain slashes.
    editingVerifier.toFile().setExecutable(true);
    resources("FITS_VERIFY_APPNAME = " + editingVerifier);

    String[] result = host(resourceFile, "OSF:REQ_RE:001", "OSF:REQ_RE:002", "REINIT",
                           "OSF:REQ_RE:003", "BOGUS", "HALT");

    // The second event still logs to the old folder: the edit made during event 1 is not seen
    // until REINIT.
    assertTrue(Files.exists(logs.resolve("REQ_RE_002.log")));
    assertTrue(Files.exists(newLogs.resolve("REQ_RE_003.log")));
    assertTrue(result[0].contains("closeEvent 4 OSF_SUCCESS"), result[0]);
    // BOGUS becomes an event of type OTHER, which is closed with IGNORE_EVENT; the REINIT event,
    // number 3, is not closed at all.
    assertTrue(result[0].contains("closeEvent 5 IGNORE_EVENT"), result[0]);
    assertTrue(result[0].contains("Received HALT event"), result[0]);
    assertFalse(result[0].contains("closeEvent 3"), result[0]);
    assertEquals("0", result[1]);
  }

  @Test
  void withoutIorTheProcessStopsBeforeRegistering() throws Exception
  {
    // With no -i argument the process prints its message and exits with 0, without contacting any
    // host.
    String[] result = run("QUARAREL.IngestValidate");

    assertTrue(result[0].contains("IOR not found on command-line"), result[0]);
    assertEquals("0", result[1]);
  }

  @Test
  void badValidationResourcesStopTheProcessBeforePolling() throws Exception
  {
    addFile("REQ_RES", "SCI", "res.fits", "fits", 1, validFits());

    // This line gives SCI a second archive type, X.
    String[] twice = host(resources("ARCHIVE_TYPE.X.SCI = FITS"), "OSF:REQ_RES:001");
    // Both lines are appended in this order, so METHOD.LATE comes before ARCHIVE_TYPE.LATE in the
    // file.
    String[] early = host(resources("METHOD.LATE = FITS", "ARCHIVE_TYPE.LATE = FITS"), "OSF:REQ_RES:001");

    assertTrue(twice[0].contains("Multiply defined archive class: SCI"), twice[0]);
    assertTrue(early[0].contains("'METHOD' mnemomnic specifies non-existant archive class: LATE"), early[0]);
    for (String[] result : new String[][] {twice, early})
    {
      assertTrue(result[0].contains("ERROR reading Resource File Values; process Exiting"), result[0]);
      assertFalse(result[0].contains("closeEvent"), result[0]);
    }
    // Neither run touches the database, since both stop before any event is polled.
    assertEquals("null null null", fileRow("res.fits"));
  }
}
