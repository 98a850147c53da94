/*
 * Writes validation results for a single file into its ingest_files row. The constructor takes the
 * six key values, the four result values and the resource settings, opens a connection into the
 * con field and at once calls updateFields. updateFields runs one UPDATE matched on the key
 * columns, requires at least one affected row and closes the connection in its finally block, so
 * each instance performs one update. Errors are logged and surface as InvalidValueException.
 */
package QUARAREL;

import OPUS.JOPUS.JMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;

/*===============================================================================
 *
 *         Class:		IngestFilesRelation
 *
 *       Description:
 *
 *         The IngestFilesRelation class represents the 
 *		   ingest_files relation.
 *
 *
 *      Methods:
 *
 *         IngestFilesRelation(String archClass, String dataSetName,
 *						String genDate, String mission, String fileExt, 
 *						String fileName, String fileType, long pcSize,
 *						String verifyStatus, int checksum, IngResFileVal ingFileValRes) 
 *		   						- constructor
 *
 *  	   updateFields() - update the ingest_files row matching the
 *						archive class, data set name, generation date,
 *						mission, file extension and file name.
 *
 *===============================================================================
 */
public class
IngestFilesRelation extends IngValDbInteractor
{

    //
    // data members
    //
    private Connection	con;

    //
    // methods
    //
    public
    IngestFilesRelation(String								archClass,
						String							    dataSetName,
						String								genDate,
						String                              mission,
						String                              fileExt,
						String								fileName,
						String                              fileType,
						long                                preCompressSize,
						String                              verifyStatus,
						int                                 checksum,
						IngResFileVal	                    ingFileValRes)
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
				// updateFields reads this field, so the connection must be open before it is
				// called.
				con = this.connect(dbType, dbServer, dbName);
		
				//
				// update the ingest_files row
				//
				this.updateFields(archClass, dataSetName, genDate, mission,
								  fileExt, fileName, fileType, preCompressSize,
								  verifyStatus, checksum);
			}
		catch (Exception e)
			{
				// Logs the underlying exception text first, then the generic message that is also
				// carried by the rethrown exception.
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, e.toString());
		
				String msg = "ERROR updating ingest_files relation";
				
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, msg);
				
				throw new InvalidValueException(msg);
			}
    }

    public void
    updateFields(String archClass, String dataSetName, String genDate, String mission,
				 String fileExt, String fileName, String fileType, long preCompressSize,
				 String verifyStatus, int checksum)
	throws InvalidValueException
    {
		String	updateSql;
	
		//
		// construct query to update the ingest_files table
		//
		updateSql = "UPDATE ingest_files SET " +
			"ifi_file_type = ?" +
			", ifi_pre_compress_size = " + preCompressSize + 
			", ifi_verify_status = ?" +
			", ifi_checksum = " + checksum +
			" WHERE ifi_archive_class = ? AND" +
			" ifi_data_set_name = ? AND" +
			" ifi_generation_date = ? AND" + 
			" ifi_mission = ? AND" + 
			" ifi_file_extension = ? AND" +
			" ifi_file_name = ?";
		
		try
			{

				int rowsUpdated;
				
				PreparedStatement updateStmt = con.prepareStatement(updateSql);
				// Indexes 1 and 2 fill the SET clause (file type, verify status); 3 to 8 fill the
				// WHERE clause in its order: archive class, data set name, generation date,
				// mission, file extension, file name. Swapping any of 3 to 8 would match a
				// different row or none.
				updateStmt.setString(1, fileType);
				updateStmt.setString(2, verifyStatus);
				updateStmt.setString(3, archClass);
				updateStmt.setString(4, dataSetName);
				updateStmt.setString(5, genDate);
				updateStmt.setString(6, mission);
				updateStmt.setString(7, fileExt);
				updateStmt.setString(8, fileName);
				rowsUpdated = updateStmt.executeUpdate();
				
				// No matching row, for instance a wrong extension value, gives 0 and is reported
				// as an error; the catch below logs this text and replaces it with its generic
				// message.
				if(rowsUpdated < 1)
					{
						String msg = "Can't update ingest_files table";
					
						throw new InvalidValueException(msg);
					}
			}
		catch (Exception e)
			{
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, e.toString());
		
				String msg = "Database ERROR updating ingest_files table";
				msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, msg);

				throw new InvalidValueException(msg);
			}
		finally
			{
				try
					{
						// Closes the connection opened in the constructor after success and
						// failure alike; an error here is thrown out of the finally block.
						this.close(con);
					}
				catch (Exception e2)
					{
						msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, e2.toString());
			
						String msg = "ERROR closing DB connecion for ingest_files table update";
						msgRpt.printToLogs(JMsg.Severity.E, JMsg.Type.SEVERE, msg);
			
						throw new InvalidValueException(msg); 
					}
			}
    }


}
