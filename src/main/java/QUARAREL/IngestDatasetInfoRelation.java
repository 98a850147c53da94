/*
 * Records a dataset's total size in the ingest_data_set_info row for one request id. The
 * constructor opens a connection into the con field and immediately calls updateField. updateField
 * runs one UPDATE with the request id bound as a parameter, treats zero affected rows as an error
 * and closes the connection in its finally block, so each instance performs one update. Failures
 * are logged and reach the caller as an InvalidValueException.
 */
package QUARAREL;

import OPUS.JOPUS.JMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;

/*===============================================================================
 *
 *         Class:		IngestDatasetInfoRelation
 *
 *       Description:
 *
 *         The IngestDatasetInfoRelation class represents the 
 *		   ingest_data_set_info relation.
 *
 *
 *      Methods:
 *
 *         IngestDatasetInfoRelation(String requestId, 
 *		   IngResFileVal ingFileValRes, long datasetSize) - constructor
 *
 *  	   updateField(String requestId, long datasetSize) - update the
 *									 	 	   		  ingest_data_set_info row matching
 *									       		  the requestId, filling the
 *									       		  ids_data_set_size field.
 *
 *===============================================================================
 */
public class
IngestDatasetInfoRelation extends IngValDbInteractor
{

    //
    // data members
    //
    private Connection	con;

    //
    // methods
    //
    public
    IngestDatasetInfoRelation(String								requestId,
							  IngResFileVal	ingFileValRes,
							  long										datasetSize)
		throws InvalidValueException
    {
		String dbType;
		String dbServer;
		String dbName;
	
		dbType	 = ingFileValRes.getDbType();
		dbServer = ingFileValRes.getDbServer();
		dbName	 = ingFileValRes.getDbName();

		try
			{
				// updateField reads this field, so the connection must be open before it is
				// called.
				con = this.connect(dbType, dbServer, dbName);
		
				//
				// update the data set size
				//
				this.updateField(requestId, datasetSize);
			}
		catch (Exception e)
			{
				// Both the underlying exception text and the request-specific message are logged
				// before the rethrow, so the log shows which request id failed.
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, e.toString());
		
				String msg = "ERROR updating ingest_data_set_info table " +
					"ids_data_set_size field for: " + requestId;
		
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, msg);
		
				throw new InvalidValueException(msg);
			}
    }

    public void
    updateField(String requestId, long datasetSize)
	throws InvalidValueException
    {
		String	updateQuery;
	
		//
		// construct query to update the ingest_data_set_info table
		//
		updateQuery = "UPDATE ingest_data_set_info " +
			"SET ids_data_set_size = " + datasetSize + " " +
			"WHERE ids_ins_request_id = ?";
		
		try
			{

				int rowsUpdated;
				
				PreparedStatement updateStmt = con.prepareStatement(updateQuery);
				updateStmt.setString(1, requestId);
				rowsUpdated = updateStmt.executeUpdate();
				
				// A request id with no ingest_data_set_info row updates 0 rows and lands here; the
				// catch below then logs this text and substitutes its generic message.
				if(rowsUpdated < 1)
					{
						String msg = "Can't update ingest_data_set_info table " +
							"for request id: " + requestId;
					
						throw new InvalidValueException(msg);
					}
			}
		catch (Exception e)
			{
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, e.toString());
		
				String msg = "Database ERROR updating ingest_data_set_info table";
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, msg);

				throw new InvalidValueException(msg);
			}
		finally
			{
				try
					{
						// Closes the connection opened in the constructor whether or not the
						// update succeeded.
						this.close(con);
					}
				catch (Exception e2)
					{
						msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e2.toString());
			
						String msg = "ERROR closing DB connecion for ingest_data_set_info table update";
						msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, msg);
			
						throw new InvalidValueException(msg); 
					}
			}
    }

}
