package QUARAREL;

import OPUS.JOPUS.JMsg;

/*===============================================================================
 *
 *         Class:		IngValMessageReporting
 *
 *       Description:
 *
 *         The IngValMessageReporting class represents a message reporting
 * 		   class for the validation classes
 *
 *		   Singleton class which obtains the singleton JMsg instance and
 * 		   provides a convenience method to write messages to the log files
 *
 *      Methods:
 *
 *         getInstance() - provide a single point of access 
 *
 *  	   getProcessLogMsgObj()		- returns a JMsg object
 *
 *  	   setReportLevel()		- sets the report level of the
 *								  JMsg instance
 *
 *  	   printToLogs()	- writes a message through the JMsg instance
 *
 *===============================================================================
 */
public final class
IngValMessageReporting
{

    //
    // data members
    //
    private static JMsg procMsgObj = null;
    /**
     * Created lazily by getInstance. The class is final and the constructor is private, so this is
     * the only instance.
     */
    private static IngValMessageReporting theMsgRptObj = null;
    
    //
    // methods
    //
    private
    IngValMessageReporting()
    {
		// The JMsg reference is static, so it is shared by all callers and is set when the first
		// getInstance call runs.
		procMsgObj = JMsg.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized IngValMessageReporting
    getInstance()
    {
		if(IngValMessageReporting.theMsgRptObj == null)
	    {
			IngValMessageReporting.theMsgRptObj = new IngValMessageReporting();
	    }
		
		return(IngValMessageReporting.theMsgRptObj);
    }

	public JMsg
	getProcessLogMsgObj()
	{
		return (this.procMsgObj);
	}
	
    public void
    setReportLevel(String procMsgRptLvl)
    {
		// Matching is exact and case-sensitive, so "info" or any unknown text selects ALL. A null
		// level throws NullPointerException.
		if(procMsgRptLvl.equals("NONE") == true)
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.NONE);
	    }
		else if(procMsgRptLvl.equals("DIAG") == true)
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.DIAG);
	    }
		else if(procMsgRptLvl.equals("INFO") == true)
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.INFO);
	    }
		else if(procMsgRptLvl.equals("WARN") == true)
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.WARN);
	    }
		else if(procMsgRptLvl.equals("ERROR") == true)
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.ERROR);
	    }
		else if(procMsgRptLvl.equals("FATAL") == true)
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.FATAL);
	    }
		else
	    {
			this.procMsgObj.setReportLevel(JMsg.ReportLevel.ALL);
	    }
    }
    
    public void
    printToLogs(JMsg.Severity severity, JMsg.Type type, String msg)
    {
		this.procMsgObj.printMessage(severity, type, msg);
    }


}
