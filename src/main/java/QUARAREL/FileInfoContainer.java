package QUARAREL;

import OPUS.JOPUS.JMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/*===============================================================================
 *
 *         Class:	FileInfoContainer
 *
 *       Description:
 *
 *         The FileInfoContainer class represents a container for all files
 *         in a data set that will be validated.
 *
 *
 *      Methods:
 *
 *          FileInfoContainer()	- constructor
 *
 *          setFilePath()		- sets the file path of the dataset
 *          setExpectedFileCount() - sets the expected file count of the dataset
 *
 *          getFilePath()		- returns the dataset file path
 *          getExpectedFileCount() - returns the expected file count
 *
 *          addObject()			- add a FileInfo object to the container
 *          getContainerSize()	 	- get the size of the container
 *          isContainerFull()		- determines if all file info has been loaded
 *								 	- into container object
 *          
 *          getContainerIterator()	- returns an iterator for the container object
 *
 *
 *      Data:
 *
 *          filePath		- the file path for the files in the container
 *          expectedFileCount	- the expected number of files in the container
 *          fileInfoContainer 	- a list (ArrayList) of FileInfo objects
 *
 *===============================================================================
 */
public class
FileInfoContainer
{

    //
    // data members
    //
    private String	filePath;
    /**
     * Zero until setExpectedFileCount is called, so an empty container with no count set reports
     * itself full.
     */
    private int		expectedFileCount;
    /**
     * Raw list of FileInfo objects. Entries keep insertion order, which is the row order of the
     * loading query, and duplicates are kept.
     */
    private ArrayList	fileInfoContainer;


    private IngValMessageReporting	msgRpt;	

	
    //
    // methods
    //
    /***************************************************************
     *         constructor for FileInfoContainer class
     * 
     **************************************************************/
    public
    FileInfoContainer()
    {
	//
	// Get a reference to the IngValMessageReporting object
	//
	msgRpt = IngValMessageReporting.getInstance();
	
	fileInfoContainer = new ArrayList();
    }

    /**
     * Adds a trailing slash only when it is missing, so a file name can be appended directly:
     * "data/in" becomes "data/in/", and "data/in/" is kept. A null path throws
     * NullPointerException.
     */
    public void
    setFilePath(String filePath)
    {
	if(filePath.endsWith("/"))
	    {
		this.filePath = filePath;
	    }
	else
	    {
		this.filePath = filePath + "/";
	    }
    } 

    public void
    setExpectedFileCount(int expectedFileCount)
    {
	this.expectedFileCount = expectedFileCount;
    }


    public String
    getFilePath()
    {
	return(this.filePath);
    }

    public int
    getExpectedFileCount()
    {
	return (this.expectedFileCount);
    }
	 
    /*****************************************************************
     * Adds a FileInfo object to the FileInfoContainer ArrayList
     *
     *****************************************************************/
    public void
    addObject(FileInfo fileInfoObj)
    {
	fileInfoContainer.add(fileInfoObj);
    }

    /*****************************************************************
     * Returns the size of the FileInfoContainer ArrayList
     *
     *****************************************************************/
    public int
    getContainerSize()
    {
	return(fileInfoContainer.size());
    }

    /*****************************************************************
     * Returns true if ArrayList contains an object for all files
     * in the dataset, false otherwise
     *
     *****************************************************************/
    public boolean
    isContainerFull()
    {
		// Requires an exact match, so a container holding more FileInfo objects than expected is
		// not full either.
		if(this.getContainerSize() == this.expectedFileCount)
	    {
			return(true);
	    }
		else
	    {
			return(false);
	    }
    }
    
    /*****************************************************************
     * Returns an iterator for the FileInfoContainer ArrayList
     *
     *****************************************************************/
    public ListIterator
    getContainerIterator()
    {
		// The iterator works on the underlying list. Adding an object while iterating makes the
		// next call on the iterator throw ConcurrentModificationException.
		return(fileInfoContainer.listIterator());
    }
    

    /**********************************************************************
     * Calls the printContents method of all FileInfo objects in the container
     *
     * @see FileInfo#printContents
     **********************************************************************/
    public void
    printContents()
    {
	Iterator containerIterator = this.getContainerIterator();

	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO, "");
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "----------- File Info Container Contents -----------");
	msgRpt.printToLogs(JMsg.Severity.I, JMsg.Type.INFO,
			   "number of objects in container is: " +
			   this.getContainerSize());

	while(containerIterator.hasNext() == true)
	    {
		// The cast holds because addObject accepts only FileInfo objects.
		FileInfo currentFileInfoObj = (FileInfo)containerIterator.next();
		
		currentFileInfoObj.printContents();
	    }
    }

}
