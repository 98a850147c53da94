// Stand-in for the OPUS host's message library: a small working replacement
// holding only the members that QUARAREL calls.
package OPUS.JOPUS;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes one line a message (time, severity, type, text) to standard output
 * and to the log file opened by appendLogFile, when the report level lets the
 * message's severity through.
 */
public class JMsg
{
  public enum Severity { I, E, F }

  public enum Type { INFO, FIO, SEVERE, MISSING, MISUSE, EXEC }

  public enum ReportLevel { NONE, DIAG, INFO, WARN, ERROR, FATAL, ALL }

  private static JMsg theInstance = null;

  private ReportLevel reportLevel = ReportLevel.ALL;
  private PrintWriter logFile = null;

  private JMsg()
  {
  }

  public static synchronized JMsg getInstance()
  {
    if (theInstance == null)
    {
      theInstance = new JMsg();
    }
    return theInstance;
  }

  public synchronized void setReportLevel(ReportLevel level)
  {
    reportLevel = level;
  }

  /** Opens path for appending in place of the log file before; throws when it can't. */
  public synchronized void appendLogFile(String path) throws IOException
  {
    if (logFile != null)
    {
      logFile.close();
      logFile = null;
    }
    logFile = new PrintWriter(new FileWriter(path, true), true);
  }

  public synchronized void printMessage(Severity severity, Type type, String text)
  {
    if (!reports(severity))
    {
      return;
    }
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) +
                  " " + severity + " " + type + " " + text;
    System.out.println(line);
    if (logFile != null)
    {
      logFile.println(line);
    }
  }

  private boolean reports(Severity severity)
  {
    switch (reportLevel)
    {
      case NONE:
        return false;
      case WARN:
      case ERROR:
        return severity != Severity.I;
      case FATAL:
        return severity == Severity.F;
      default:
        return true;
    }
  }
}
