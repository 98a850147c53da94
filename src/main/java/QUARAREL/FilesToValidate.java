/*
 * Loads the list of files to validate for one ingest request id into a FileInfoContainer by
 * querying the ingest tables. The constructor opens a connection through the inherited connect,
 * keeps it in the con field and calls load. load runs one joined query, fills the container row by
 * row, checks the row count against the dataset's expected count and closes the connection in its
 * finally block. Because load closes con and nothing reopens it, each instance serves one query.
 */
package QUARAREL;

import OPUS.JOPUS.JMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/*===============================================================================
 *
 *         Class:			FilesToValidate
 *
 *       Description:
 *
 *         The FilesToValidate represents the files that will have
 *         various validation tests performed on them.
 *
 *
 *      Methods:
 *
 *          FilesToValidate()	- constructor, connects to the DB and loads
 *								  the container
 *          load()				- loads information from DB into 
 *								  FileInfoContainer object
 *
 *===============================================================================
 */
public class
FilesToValidate extends IngValDbInteractor
{

    //
    // data members
    //
    private Connection	con;

		
    //
    // methods
    //
    /***************************************************************
     *         constructor for FilesToValidate class
     * 
     * takes a request id, the resource values holding the DB
     * parameters and the container to populate
     *
     **************************************************************/
    public
    FilesToValidate(String								requestId,
					IngResFileVal						ingFileValRes,
					FileInfoContainer							fileInfoContainerObj)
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
				// The connection is kept in a field because load reads it instead of taking it as
				// a parameter, so load must not run before this assignment.
				con = this.connect(dbType, dbServer, dbName);
		
				//
				// populate the container
				//
				this.load(requestId, fileInfoContainerObj);
			}  
		catch(InvalidValueException e)
			{
				// Rethrown unchanged so the message load chose reaches the caller; only other
				// failures, such as those from connect, get the generic message below.
				throw e;
			}
		catch(Exception e)
			{
				msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
		
				String msg = "ERROR getting list of files to validate from database";
				
				throw new InvalidValueException(msg);
			}
		
    }

	
    public void
    load(String								 requestId,
		 FileInfoContainer							 fileInfoContainerObj)
	throws InvalidValueException
    {
		String	filesToValidateQuery;
		ResultSet fileInfoResults;
	
		int fileCount = 0;
		
		// Joins each dataset row to its file rows on generation date, archive class, data set name
		// and mission, so every result row carries the dataset's path and expected file count next
		// to one file's fields; the request id is bound as a parameter, not concatenated.
		filesToValidateQuery = "SELECT ids_path_name, " +
			"ids_file_count, " +
			"ifi_file_name, " +
			"ifi_archive_class, " +
			"ifi_data_set_name, " +
			"ifi_generation_date, " +
			"ifi_mission, " +
			"ifi_file_extension " +
			"FROM ingest_data_set_info, " + 
			"ingest_files " + 
			"WHERE ingest_data_set_info.ids_generation_date = ingest_files.ifi_generation_date " + 
			"AND ingest_data_set_info.ids_archive_class = ingest_files.ifi_archive_class " + 
			"AND ingest_data_set_info.ids_data_set_name = ingest_files.ifi_data_set_name " + 
			"AND ingest_data_set_info.ids_mission = ingest_files.ifi_mission " + 
			"AND ingest_data_set_info.ids_ins_request_id = ?";
		
		try
			{
				PreparedStatement queryStmt = con.prepareStatement(filesToValidateQuery);
				queryStmt.setString(1, requestId);
				fileInfoResults = queryStmt.executeQuery();
	    
				while(fileInfoResults.next() == true)
					{
						String filePath;
			
						String fileName;
						String archiveClass;
						String datasetName;
						String genDate;
						String mission;
						String fileExtension;
			
						// Path and count are set again on every row, so the last row's values are
						// the ones kept; setFilePath appends a trailing slash when it is missing.
						filePath = fileInfoResults.getString("ids_path_name");
						fileCount = fileInfoResults.getInt("ids_file_count");
			
						fileInfoContainerObj.setFilePath(filePath);
						fileInfoContainerObj.setExpectedFileCount(fileCount);
			
						fileName = fileInfoResults.getString("ifi_file_name");
						archiveClass = fileInfoResults.getString("ifi_archive_class");
						datasetName = fileInfoResults.getString("ifi_data_set_name");
						genDate = fileInfoResults.getString("ifi_generation_date");
						mission = fileInfoResults.getString("ifi_mission");
						fileExtension = fileInfoResults.getString("ifi_file_extension");
			
						FileInfo fileInfoObj = new FileInfo(fileName, archiveClass,
															datasetName, genDate,
															mission, fileExtension);
			
						fileInfoContainerObj.addObject(fileInfoObj);
					}
	    
				// Zero rows is checked first so it gets its own message, even when the expected
				// count is also 0 and isContainerFull would pass; otherwise, for example,
				// ids_file_count 3 with 2 joined rows gives "Expected 3 files to validate; found
				// 2".
				if(fileInfoContainerObj.getContainerSize() == 0)
					{
						String msg = "No files found to validate";
						throw new InvalidValueException(msg);
					}
				else if (fileInfoContainerObj.isContainerFull() == false)
					{
						String msg = "Expected " + fileCount + " files to validate; " +
							"found " + fileInfoContainerObj.getContainerSize();
						throw new InvalidValueException(msg);
					}
			}
		catch (Exception e)
			{
				// Both checks above throw inside this try, so their messages are logged here and
				// then replaced by this generic one.
				msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
		
				String msg = "Database ERROR determining files to validate";
				throw new InvalidValueException(msg); 
			}
		finally
			{
				try
					{
						// Runs after success and failure alike, leaving con unusable for further
						// calls; a failure here throws its own exception out of the finally block.
						this.close(con);
					}
				catch (Exception e2)
					{
						msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e2.toString());
			
						String msg = "ERROR closing DB connecion for determining file to validate";
						throw new InvalidValueException(msg); 
					}
			}
    }


}
