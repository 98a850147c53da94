package QUARAREL;

import OPUS.JOPUS.JMsg.Severity;
import OPUS.JOPUS.JMsg.Type;

/** 
 * This object contains the validation info needed in order to validate a
 * given type of files.
 * 
 */
public class ValidationInfo
{
  private String archClass;
  private String fileType;
  private String validationType;

  /**
   * Used only by printContents.
   */
  private IngValMessageReporting msgRpt = null;
  
  // Constructor is used to store data needed for validation
  public ValidationInfo (String archClass, String fileType)
  {
    this.archClass       = archClass;
    this.fileType        = fileType;
    // Stays null until setValidationType is called. Callers must check for null before comparing
    // it.
    this.validationType  = null;
    msgRpt = IngValMessageReporting.getInstance();
  }
  
  public void setValidationType(String validationType)
  {
    this.validationType = validationType;
  }
  public String getArchClass()
  {
    return archClass;
  }
  public String getFileType()
  {
    return fileType;
  }
  public String getValidationType()
  {
    return validationType;
  }

  public void printContents()
  {
    msgRpt.printToLogs(Severity.I, Type.INFO, 
                       "-- ValidationInfo Object Contents --");
    msgRpt.printToLogs(Severity.I, Type.INFO, "archClass = " + archClass);
    msgRpt.printToLogs(Severity.I, Type.INFO, "fileType = " + fileType);
    msgRpt.printToLogs(Severity.I, Type.INFO, "validationType = " + validationType);
  }
}
