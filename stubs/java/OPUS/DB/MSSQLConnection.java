// Stand-in for the OPUS host's MSSQL/Sybase connection factory: connects to
// PostgreSQL, which stands in for that database server here.
package OPUS.DB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MSSQLConnection
{
  private static MSSQLConnection theInstance = null;

  private MSSQLConnection()
  {
  }

  public static synchronized MSSQLConnection getInstance()
  {
    if (theInstance == null)
    {
      theInstance = new MSSQLConnection();
    }
    return theInstance;
  }

  /**
   * Opens a connection to database dbName on server (host or host:port), with
   * the user and password of the PGUSER and PGPASSWORD environment variables.
   */
  public Connection createConnection(String server, String dbName) throws SQLException
  {
    return DriverManager.getConnection("jdbc:postgresql://" + server + "/" + dbName,
                                       System.getenv("PGUSER"),
                                       System.getenv("PGPASSWORD"));
  }
}
