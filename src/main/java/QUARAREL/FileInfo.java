package QUARAREL;

import OPUS.JOPUS.JMsg;

/*===============================================================================
 *
 *         Class:			FileInfo
 *
 *       Description:
 *
 *         The FileInfo class represents the file information on
 *         each of the files in a data set that will be validated.
 *
 *
 *      Methods:
 *
 *          FileInfo()			- constructor, takes all file info
 *
 *          getFileName()		- returns the file name
 *          getArchiveClass()	- returns the archive class
 *
 *          getDatasetName()	- returns the data set name
 *          getGenerationDate()	- returns the generation date
 *
 *          getMission()	 	- returns the mission for the data set
 *
 *===============================================================================
 */
public class
FileInfo
{

    //
    // data members
    //
    private String	fileName;
    /**
     * Each field holds one column of an ingest_files row as read by FilesToValidate.load. No value
     * is checked, so any of them may be null.
     */
    private String	archClass;
    private String	datasetName;
    private String	genDate;
    private String	mission;
    private String	fileExt;

	
    /**
     * Logging singleton shared by every FileInfo and every other class that calls getInstance.
     */
    private IngValMessageReporting	msgRpt = null;	

	
    //
    // methods
    //
    /***************************************************************
     *         constructor for FileInfo class
     * 
     * takes the file name, archive class, data set name,
     * generation date, mission and file extension of a file
     * to be validated
     *
     **************************************************************/
    public
    FileInfo(String fileName, String archClass, String datasetName,
	     String genDate, String mission, String fileExtension)
    {
	//
	// Get a reference to the IngValMessageReporting object
	//
	msgRpt = IngValMessageReporting.getInstance();
	
	// Values are stored as given with no trimming or checks, and the getters return exactly these
	// references.
	this.fileName		= fileName;
	this.archClass		= archClass;
	this.datasetName	= datasetName;
	this.genDate		= genDate;
	this.mission		= mission;
	this.fileExt		= fileExtension;
    }


    public String
    getFileName()
    {
	return (this.fileName);
    }

    public String
    getArchiveClass()
    {
	return (this.archClass);
    }

    public String
    getDatasetName()
    {
	return (this.datasetName);
    }

    public String
    getGenerationDate()
    {
	return (this.genDate);
    }

    public String
    getMission()
    {
	return (this.mission);
    }

    public String
    getFileExtension()
    {
	return (this.fileExt);
    }


    /**********************************************************************
     * Prints contents of object to log file 
     *
     **********************************************************************/
    public void
    printContents()
    {
	// Each field goes out as its own INFO line. A null field is written as the text null by string
	// concatenation.
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "-- FileInfo Object Contents --");
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "file name = " + this.fileName);
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "archClass = " + this.archClass);
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "datasetName = " + this.datasetName);
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "genDate = " + this.genDate);
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "mission = " + this.mission);
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "fileExt = " + this.fileExt);
    }

}
