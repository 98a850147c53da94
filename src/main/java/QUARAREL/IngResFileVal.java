package QUARAREL;

import OPUS.JOPUS.JMsg;
import OPUS.OPUS_API.OPUSUSER.KeyValPair;
import OPUS.OPUS_API.OPUSUSER.PipelineAppContext;

import java.util.HashMap;
import java.util.Iterator;

/*===============================================================================
 *
 *         Class:			IngResFileVal
 *
 *       Description:
 *
 *         The IngResFileVal reads resource values specific to the ingest
 *         validation tests from a PipelineAppContext and holds them as
 *         data members.
 *
 *
 *         The following resource file values are needed
 *         for the validation tests -
 *
 *         DB_NAME - name of the DB containing the ingest tables
 *         DB_SERVER - name of the server where DB is located
 *         DB_TYPE - type of DB (SYBASE or MSSQL)
 *         INGEST_LOG_DIR - location in the file system to write logs
 *         PROCESS_NAME - name of the running process
 *         MSG_RPT_LVL - level of the messages to report
 *         FITS_VERIFY_APPNAME - name of App that does FITS Verify
 *         FITS_VERIFY_LEVEL - string for how much verify we do
 *
 *		Also resource file values whose keys start with ARCHIVE_TYPE.,
 *		EXTENSION_TYPE. or METHOD. and end with .<arch class>
 *		are needed for the validation tests.
 *
 *      Methods:
 *
 *          IngResFileVal() constructor, takes a PipelineAppContext object as argument
 *
 *===============================================================================
 */
public class
IngResFileVal
{
    //
    // data members
    //
    private IngValMessageReporting	msgRpt = null;

    private String					dbType;
    private String					dbServer;
    private String					dbName;
    private String					procName;
    private String					msgRptLvl;
    private String					datasetLogDir;
    private String					fitsVerifyAppname;
    private String					fitsVerifyLevel;
    /**
     * Maps an archive class name to its ValidationInfo, one entry per class. The entry is created
     * from an ARCHIVE_TYPE or EXTENSION_TYPE key and is later given its method by a METHOD key.
     */
    private HashMap					validationInfoContainer;

    /**
     * Prefixes are matched case-sensitively with startsWith. The trailing dot keeps a key such as
     * METHODX.ABC from matching METHOD.
     */
    final String ARCHIVE_TYPE_MNEMONIC    = "ARCHIVE_TYPE.";
    final String EXTENSION_TYPE_MNEMONIC  = "EXTENSION_TYPE.";
    final String METHOD_MNEMONIC          = "METHOD.";

    //
    // methods
    //
    /****************************************************************
     *          constructor for IngResFileVal class
     *
     * Reads values from a PipelineAppContext object and assigns its data members
     *
     ***************************************************************/
    public
    IngResFileVal(PipelineAppContext ctx) throws InvalidValueException
    {
	// Any failure below, including the InvalidValueExceptions thrown in the loop, is logged and
	// turned into the one generic exception at the end. The specific reason appears only in the
	// log.
	try
			{
				//
				// Get a reference to the IngValMessageReporting object
				//
				msgRpt = IngValMessageReporting.getInstance();
				
				// Set first so that every later message, including those from the catch below, is
				// filtered at the configured level. An unrecognised level means ALL.
				msgRptLvl = ctx.getResourceValue("MSG_RPT_LVL");
				msgRpt.setReportLevel(msgRptLvl);
				
				//
				// next get the DB_TYPE, DB_SERVER, and DB_NAME values
				//
				dbType = ctx.getResourceValue("DB_TYPE");
				dbServer = ctx.getResourceValue("DB_SERVER");
				dbName = ctx.getResourceValue("DB_NAME");

				//
				// next get the PROCESS_NAME value
				//
				procName = ctx.getResourceValue("PROCESS_NAME");
				
				//
				// get the INGEST_LOG_DIR, and make sure that it ends with a "/"
				//
				datasetLogDir = ctx.getResourceValue("INGEST_LOG_DIR");

				// Guarantees a trailing slash so file names can be appended: "logs" becomes
				// "logs/".
				if(datasetLogDir.endsWith("/") == false)
					{
						datasetLogDir = datasetLogDir + "/";
					}
				
				fitsVerifyAppname = ctx.getResourceValue("FITS_VERIFY_APPNAME");
				fitsVerifyLevel = ctx.getResourceValue("FITS_VERIFY_LEVEL");
				
				//
				// make a container for ValidationInfo objects
				//
				validationInfoContainer = new HashMap();
				
				//
				// get all the Validation RF Values, parse the key
				// then use the key to make a ValidationInfo object
				//
				
				KeyValPair [] fileValValues;

				// Reads every key. The loop keeps only keys with the three prefixes and ignores
				// the rest.
				fileValValues = ctx.getResourceClass("*.*");

				for(int i = 0; i < fileValValues.length; i++)
					{
						//
						// get the archive class
						//
						if((fileValValues[i].key.startsWith(ARCHIVE_TYPE_MNEMONIC)) ||
						   (fileValValues[i].key.startsWith(EXTENSION_TYPE_MNEMONIC)))
					{
						//
						// get the substring starting after the last '.' charcater
						// in the key name.
						//
						int lastOccurrence = fileValValues[i].key.lastIndexOf('.');
								
						// The class is the text after the last dot, so middle parts are dropped:
						// both ARCHIVE_TYPE.X.ABC and ARCHIVE_TYPE.ABC yield ABC.
						String archClass = fileValValues[i].key.substring(lastOccurrence + 1);
								
						//
						// get the "actual resource value" of the key name
						//
						String resourceValue = fileValValues[i].val;
						
						// ARCHIVE_TYPE and EXTENSION_TYPE share one set of class names. Defining
						// both for the same class, or either one twice, is rejected as a
						// duplicate.
						if(validationInfoContainer.containsKey(archClass) == false)
							{
								//
								// add a ValidationInfo Object to the container
								//
								this.addValidationInfoObj(new ValidationInfo
														  (archClass, resourceValue));
							}
						else
							{
								String errMsg = "Multiply defined archive class: " +
									archClass + " info in resource file";
								
								throw new InvalidValueException(errMsg);
							}
					}
					
					//
					// get the validation method
					//
						else if(fileValValues[i].key.startsWith(METHOD_MNEMONIC))
					{
						//
						// get the substring starting after the last '.' charcater
						// in the key name.
						//
						int lastOccurrence = fileValValues[i].key.lastIndexOf('.');

						// The class name is taken the same way as above, after the last dot.
						String archClass = fileValValues[i].key.substring(lastOccurrence + 1);

						//
						// get the "actual resource value" of the key name
						//
						String resourceValue = fileValValues[i].val;

						ValidationInfo validationFileInfoObj;
						
						// The map is filled in a single pass. A METHOD key is accepted only if its
						// class's ARCHIVE_TYPE or EXTENSION_TYPE key came earlier in the array
						// returned by getResourceClass.
						validationFileInfoObj = this.getValidationInfoObj(archClass);
						
						//
						// make sure the file val info obj is not null,
						// this means the resource file has a METHOD
						// mnemonic that specifies an archive class
						// that does not appear anywhere else in the
						// resource file
						//
						
						if(validationFileInfoObj == null)
							{
								String errMsg;
								errMsg = "Resource File 'METHOD' mnemomnic specifies non-existant " +
									"archive class: " + archClass;
								
								throw new InvalidValueException(errMsg);
							}
						else
							{
								// Unlike the type keys, repeated METHOD keys for the same class
								// are not checked here.
								validationFileInfoObj.setValidationType(resourceValue);
							}
					}
					}
			}
		catch (Exception e)
			{
				msgRpt.printToLogs(JMsg.Severity.F, JMsg.Type.SEVERE, e.toString());
		
				String msg = "Problem Reading from resource file";
				throw new InvalidValueException(msg);    
			}
    }

    /**********************************************************************
     * Adds a ValidationInfo object to the validationInfoContainer HashMap.
     *
     **********************************************************************/
    public void
    addValidationInfoObj(ValidationInfo validationInfoObj)
    {
	// Keyed by the object's own archive class. An existing entry for that class is replaced.
	validationInfoContainer.put(validationInfoObj.getArchClass(),
								validationInfoObj);
    }
    
	
    /**********************************************************************
	 * Returns a ValidationInfo object from the validationInfoContainer HashMap.
	 *
	 **********************************************************************/
    public
    ValidationInfo getValidationInfoObj(String archiveClass)
    {
	// Returns null for a class with no entry, so callers must check the result, as the METHOD
	// branch above does.
	return((ValidationInfo)validationInfoContainer.get(archiveClass));
    }

	
    /**********************************************************************
     * Returns the dbType 
	 *
     **********************************************************************/
    public String
    getDbType()
    {
	return(dbType);
    }

    /**********************************************************************
     * Returns the dbServer 
	 *
     **********************************************************************/
    public String
    getDbServer()
    {
	return(dbServer);
    }

    /**********************************************************************
     * Returns the dbName 
	 *
     **********************************************************************/
    public String
    getDbName()
    {
	return(dbName);
    }

	
    /**********************************************************************
     * Returns the procName 
	 *
     **********************************************************************/
    public String
    getProcName()
    {
	return(procName);
    }
	

    /**********************************************************************
     * Returns the msgRptLvl 
	 *
     **********************************************************************/
    public String
    getMsgRptLvl()
    {
	return(msgRptLvl);
    }
	
	
    /**********************************************************************
     * Returns the datasetLogDir 
	 *
     **********************************************************************/
    public String
    getDatasetLogDir()
    {
	return(datasetLogDir);
    }

	
    /**********************************************************************
     * Returns the name of the application that does FITS verification 
	 *
     **********************************************************************/
    public String
    getFitsVerifyAppname()
    {
	return(fitsVerifyAppname);
    }
    
	
    /**********************************************************************
     * Returns the value of the string that specifies
	 * how much FITS verification is to be performed
	 *
     **********************************************************************/
    public String
    getFitsVerifyLevel()
    {
	return(fitsVerifyLevel);
    }
    
	
    /**********************************************************************
     * Prints all ValidationInfo objects to log file
	 *
	 * @see IngValMessageReporting#printToLogs
	 *
     **********************************************************************/
    public void
    printValidationInfoContainerContents()
    {
	// Iterates in HashMap key order, so classes are printed in no fixed order.
	Iterator iterator = validationInfoContainer.keySet().iterator();
	
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
					   "-------- ValidationInfo Container Contents --------" + "\n");

	while(iterator.hasNext() == true)
	    {
		ValidationInfo validationInfoObj;
		String key = (String)iterator.next();
		
		validationInfoObj = this.getValidationInfoObj(key);

		validationInfoObj.printContents();

	    }
    }
}
