package QUARAREL;

import OPUS.DB.MSSQLConnection;
import OPUS.JOPUS.JMsg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/*===============================================================================
 *
 *         Class:		IngValDbInteractor
 *
 *       Description:
 *
 *         The IngValDbInteractor class represents a superclass for all
 *		   ingest_validation - DB interaction classes
 *
 *
 *      Methods:
 *
 *         IngValDbInteractor() - default constructor
 *
 *  	   connect()		- returns a Connection to the DB
 *
 *  	   select()		- returns a ResultSet object based on a select SQL
 *						  query
 *
 *  	   update()		- returns an int representing the # rows updated
 *						  based on an update SQL query
 *
 *  	   close()		- closes a connection to the DB
 *
 *===============================================================================
 */
public abstract class
IngValDbInteractor
{

    //
    // data members
    //
    protected IngValMessageReporting	msgRpt = null;	

    
    //
    // methods
    //
    public
    IngValDbInteractor()
    {
		//
		// Get a reference to the IngValMessageReporting object
		//
		msgRpt = IngValMessageReporting.getInstance();
    }

    /**
     * Returns a new connection that the caller must close, normally through close(). DB_TYPE is
     * matched ignoring case, and both accepted values go through MSSQLConnection. A null dbType
     * throws NullPointerException.
     */
    public Connection
    connect(String dbType, String dbServer, String dbName)
		throws Exception
    {

		Connection dbCon = null;
		
		try
			{
				if(dbType.compareToIgnoreCase("SYBASE") == 0)
					{
						dbCon = MSSQLConnection.getInstance().createConnection(dbServer, dbName);
					}
				else if(dbType.compareToIgnoreCase("MSSQL") == 0)
					{
						dbCon = MSSQLConnection.getInstance().createConnection(dbServer, dbName);
					}
				else
					{
						String msg = "DB_TYPE not SYBASE or MSSQL";
						msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, msg);
			
						// Thrown without a message. The reason is only in the log line above.
						throw new Exception();
					}
			}
		catch (Exception e)
			{
				// Logs and rethrows the same exception object, so the caller sees its original
				// type.
				msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
			
				throw e;
			}
		
		return (dbCon);
    }


    /**
     * The returned ResultSet reads through con, so the connection must stay open until the caller
     * has finished with it.
     */
    public ResultSet
    select(Connection con, String selectQuery)
		throws Exception
    {
		ResultSet rs = null;
		Statement stmt = null;
		
		try
			{
				stmt = con.createStatement();
				// Closed when the caller closes the ResultSet.
				stmt.closeOnCompletion();
				rs = stmt.executeQuery(selectQuery);
			}
		catch (Exception e)
			{
				if (stmt != null) stmt.close();
				msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
			
				throw e;
			}
	
		return(rs);
    }

    public int
    update(Connection con, String updateQuery)
		throws Exception
    {
		int rowsUpdated = 0;
		
		try (Statement stmt = con.createStatement())
			{
				// Returns the affected-row count, where 0 means no row matched.
				rowsUpdated = stmt.executeUpdate(updateQuery);
			}
		catch(Exception e)
			{
				msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
				
				throw e;
			}

		return(rowsUpdated);
    }
    
    public void
    close(Connection con)
		throws Exception
    {
		try
			{
				con.close();
			}
		catch (Exception e)
			{
			 	msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
				
				throw e;
			}
    }
    
}
