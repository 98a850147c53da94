package QUARAREL;

import OPUS.JOPUS.JMsg.Severity;
import OPUS.JOPUS.JMsg.Type;
import OPUS.OPUS_API.BB.BBStateInfo;
import OPUS.OPUS_API.Field;
import OPUS.OPUS_API.OPUSUSER.EVENT_TYPE;
import OPUS.OPUS_API.OPUSUSER.Event;
import OPUS.OPUS_API.OPUSUSER.PipelineAppContext;
import OPUS.OPUS_API.OPUSUSER.UserContext;
import OPUS.OPUS_API.OPUSUSER.UserContextHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.omg.CORBA.ORB;

/** 
 * Pipeline to validate each file in a dataset.  It performs a checksum on each
 * file in a dataset and can perform fits validation, if necessary.
 * 
 */
public class IngestValidate
{       
  /** resources file values */
  private static IngResFileVal resFileValues;

  /** Message Reporting Object */
  private static IngValMessageReporting msgRpt;

 /**
  * Initialize the application for a new run.  
  */
  private static void initializeProcess(PipelineAppContext thePipelineAppContext)
  {
    // Cleared first so that a failed re-read on REINIT does not leave the previous run's values in
    // place; the process exits on failure in any case.
    resFileValues = null;
    msgRpt = null;

    try
    {
      // Cache Resource File Values
      resFileValues = new IngResFileVal(thePipelineAppContext);
      // Reassigned here even though main has already set it, so a REINIT also takes the current
      // instance.
      msgRpt = IngValMessageReporting.getInstance();
    }
    catch (Exception exp)
    {
      // Uses getInstance() directly because msgRpt was just set to null and may not have been
      // reassigned. The process exits with status 0 even on this error.
      IngValMessageReporting.getInstance().printToLogs(Severity.E, Type.FIO, "ERROR reading Resource File Values; process Exiting");      
      System.exit(0);
    }
  }  

 /**
  * Perform validation of all the files in a dataset
  */
  private static void validateDataset(String dataset, String dataId) throws Exception
  {
    // Declared once for the whole dataset and reused for each file, so they are not scoped to a
    // single file.
    BufferedInputStream inputStream = null;
    BufferedReader stdErrReader     = null;
    BufferedReader stdOutReader     = null;
    Process fitsProc                = null;

    FileInfoContainer fileInfoObjContainer = new FileInfoContainer();
    // The container is passed in before its iterator is taken, so anything this constructor adds
    // to it is seen by the loop. The variable itself is not read again.
    FilesToValidate   filesToValidate      = new FilesToValidate(dataset, resFileValues, fileInfoObjContainer);

    Iterator fileIterator = fileInfoObjContainer.getContainerIterator();

    // Keep track of sum of sizes of files in dataset
    long  datasetFileSizeSum   = 0;

    // initialize filepath
    String filePathName = fileInfoObjContainer.getFilePath();
    
    // Set when any file fails. The loop still goes on to the remaining files, so every file is
    // checksummed and recorded before the exception at the end.
    boolean fitsVerificationFailed = false;

    // There are files in this dataset; validate them one by one
    while(fileIterator.hasNext())
    {
      // init this for each file
      String verificationStatusStr = "N/A";

      // get dataset file info object
      FileInfo fileInfoObj = (FileInfo) fileIterator.next();
    
      // Build the Pathname to File to be validated
      String fileName  = fileInfoObj.getFileName();
      // filePathName is joined with no separator, so it must already end with one.
      String pathname  = filePathName + fileName;
    
      // Searches the whole pathname, so a name without a dot can pick up a suffix from a
      // directory. For example, "/d/x.fits" gives "fits", and "/d/x." gives an empty string.
      int lastperiod   = pathname.lastIndexOf(".");
      String lastwd;
      if (lastperiod > 0)
      {
        lastwd = pathname.substring(lastperiod + 1);
      }
      else
      {
        // "None" never matches "FITS", so files without a dot skip FITS verification.
        lastwd = "None";
      }
 
      // Declared outside the try so the file record below can use them.
      long  fileBytesProcessed = 0;
      int   fileChecksum       = 0;
      
      try
      {
        StreamChecksum checksumComputer = new StreamChecksum();
        inputStream = 
          new BufferedInputStream(new FileInputStream(pathname));

        // The number of bytes actually read is used as the file size, not a size reported by the
        // file system.
        fileBytesProcessed = checksumComputer.update(inputStream);

        // A zero-length file is only logged. It is still recorded, with the CRC32 of an empty
        // stream, which is 0.
        if (fileBytesProcessed == 0)
        {
          msgRpt.printToLogs(Severity.I, Type.INFO, 
            "Zero file size detected for: " + pathname);
        }

        // getValue() returns an unsigned 32-bit value held in a long. Values of 2^31 or more
        // become negative, e.g. 4294967295 becomes -1.
        fileChecksum = StreamChecksum.convertToInt(checksumComputer.getValue());

        // update total filesize sum
        datasetFileSizeSum += fileBytesProcessed;
      }
      catch (Exception streamException)
      {
        // Rethrowing abandons the whole dataset. Later files and the dataset size total are not
        // recorded.
        msgRpt.printToLogs(Severity.E, Type.SEVERE, streamException.toString());
        msgRpt.printToLogs(Severity.E, Type.SEVERE, 
                           "Error computing checksum for: " + pathname);
        // Need to throw the exception
        throw streamException;
      }
      finally
      {
        // Close the input file stream
        if (inputStream != null)
        {
          inputStream.close();
        }
      }

      String fileArchClass = null;
      String fileExtension = null;
      String fileType      = null;
      String validationType= null;
      ValidationInfo fileValInfoObj = null;

      // we must get the archive class and file extension from the FileInfo
      // object, and use that information to get the corresponding 
      // validation info object and from that the corresponding filetype
      try
      {
        fileArchClass   = fileInfoObj.getArchiveClass();
        fileExtension   = fileInfoObj.getFileExtension();
        // The lookup tries the archive class alone first, then the class and the extension joined
        // with nothing in between.
        fileValInfoObj  = resFileValues.getValidationInfoObj(fileArchClass);

        // get the filetype corresponding to the archive class
        if (fileValInfoObj == null)
        {
          fileValInfoObj  = 
            resFileValues.getValidationInfoObj(fileArchClass + fileExtension);
          if (fileValInfoObj == null)
          {
            String msg = 
                   "Can't find resource file validation info for archive class: " +
                   fileArchClass + " or " + fileArchClass + fileExtension;
            throw new InvalidValueException(msg); 
          }
        }
        fileType        = fileValInfoObj.getFileType();
      }
      catch (Exception valInfoException)
      {
        msgRpt.printToLogs(Severity.E, Type.SEVERE, valInfoException.toString());
        msgRpt.printToLogs(Severity.E, Type.SEVERE,
                           "Error getting validation info for: " + pathname);
        // Need to throw the exception
        throw valInfoException;
      }

      // May be null, because ValidationInfo leaves it null until setValidationType is called; the
      // check below allows for this.
      validationType = fileValInfoObj.getValidationType();

      //If the validation type is "fits" style, AND the file type is
      // FITS style AND the file extension of this file is properly
      // FITS style, execute the apropriate FITS VERIFICATION process
      if( (validationType != null) &&
          (validationType.equals("FITS")) && 
          (fileType.equals("FITS")) && 
          (lastwd.compareToIgnoreCase("FITS") == 0))
      { 
        String fitsVerifyAppPathname = resFileValues.getFitsVerifyAppname();

        boolean passedFitsVerification = true;

        // getFitsVerifyLevel() must not return null. Only "s" or "e", in either case, become a
        // flag ("S" gives "-s"); any other value gives a blank, so no level flag is passed.
        String fitsVerifyLevelStr = 
                      resFileValues.getFitsVerifyLevel().toLowerCase();
        String fitsVerifyLevel;
        
        if (fitsVerifyLevelStr.equals("s") || 
            fitsVerifyLevelStr.equals("e") )
          fitsVerifyLevel = "-"+fitsVerifyLevelStr;
        else
          fitsVerifyLevel = " ";

        try
        {
          msgRpt.printToLogs(Severity.I, Type.INFO, 
                             "-- STARTING FITS VERIFICATION for: " + pathname);
        
          //sample command: fitsverify -s -q filename
          // One argument each, so a space in a path stays in it; a blank level passes no flag.
          // stdout is discarded: nothing reads it while stderr is read, so a full pipe would block.
          ProcessBuilder fitsCommand = fitsVerifyLevel.isBlank()
            ? new ProcessBuilder(fitsVerifyAppPathname, "-q", pathname)
            : new ProcessBuilder(fitsVerifyAppPathname, fitsVerifyLevel, "-q", pathname);
          fitsProc = fitsCommand.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
          
          // To avoid hanging process, must scan error and input streams to clear buffers
          // NOTE: MUST DO THIS BEFORE fitsProc.waitFor()
          InputStreamReader isr = new InputStreamReader(fitsProc.getErrorStream());
          stdErrReader = new BufferedReader(isr);
          InputStreamReader isr2 = new InputStreamReader(fitsProc.getInputStream());
          stdOutReader = new BufferedReader(isr2);

          // The non-null starting values force the first read. Each pass reads one line from each
          // stream until both reach end of stream. Only stderr is logged; stdout, discarded above,
          // is at end of stream at once.
          String line_stdErr = "stdErr";  // init not null
          String line_stdOut = "stdOut";
          while (null != line_stdErr || null != line_stdOut)
          {
            if (line_stdErr != null) line_stdErr = stdErrReader.readLine();
            if (line_stdErr != null) 
            {
              // If there is anything in the stderr, report it in the log file
              // Remember, most things do get put here
              msgRpt.printToLogs(Severity.I, Type.INFO, line_stdErr);
            }
            if (line_stdOut != null) line_stdOut = stdOutReader.readLine();
          }

          //now wait for the sub processes to complete
          fitsProc.waitFor();

          // get the return value; success=0; failure (not 0)
          if(fitsProc.exitValue() != 0)
          {
            // Any non-zero exit status counts as a failure.
            passedFitsVerification = false;
          }

          if (!passedFitsVerification)
          {
            // This does not throw here. The failure is raised only after all files are recorded.
            fitsVerificationFailed = true;
            // The status stored for the file is "PASSED" or "FAILED", and "N/A" when FITS
            // verification is not run.
            verificationStatusStr = "FAILED";
            msgRpt.printToLogs(Severity.I, Type.INFO, 
                               "FITS VERIFICATION FAILED for: " + pathname);
          }
          else
          {
            msgRpt.printToLogs(Severity.I, Type.INFO, 
                               "FITS VERIFICATION PASSED for: " + pathname);
            verificationStatusStr = "PASSED";
          }
        }
        catch (Exception fitsProcException)
        {
          // Covers failures to start the tool, read its output, or wait for it.
          msgRpt.printToLogs(Severity.E, Type.SEVERE, fitsProcException.toString());
          msgRpt.printToLogs(Severity.E, Type.SEVERE, 
                             "ERROR spawning sub process for fits verification tool");
          // Need to throw the exception
          throw fitsProcException;
        }
        finally
        {
          // Since we only did this to prevent possible hang-ups due to large buffers,
          // we can just close the streams, rather than check for available info and print
          // it out.
          if (stdErrReader != null) stdErrReader.close();
          if (stdOutReader != null) stdOutReader.close();
          // Must destroy the child processes; if not, the OS level processes
          // won't go away.
          try
          {
            // Runs on both the normal and the exception path. An exception thrown from here
            // replaces any exception raised in the try block.
            if (fitsProc != null) fitsProc.destroy();
          }
          catch (Exception destroyProcException)
          {
            msgRpt.printToLogs(Severity.E, Type.SEVERE, destroyProcException.toString());
            msgRpt.printToLogs(Severity.E, Type.SEVERE, 
                               "ERROR killing sub process that executed the fitsverify tool");
            // Need to throw the exception
            throw destroyProcException;
          }
        }
      }

      // update the files table with the file size, file checksum, and validation status
      try
      {
        String datasetName   = fileInfoObj.getDatasetName();
        String generationDate= fileInfoObj.getGenerationDate();
        String mission       = fileInfoObj.getMission();

        // Built only for what its constructor does; the reference is not used afterward.
        IngestFilesRelation filesRl = new IngestFilesRelation(fileArchClass,
                                                              datasetName,
                                                              generationDate,
                                                              mission,
                                                              fileExtension,
                                                              fileName,
                                                              fileType,
                                                              fileBytesProcessed,
                                                              verificationStatusStr,
                                                              fileChecksum,
                                                              resFileValues);
      }
      catch (Exception dbException)
      {
        // Any failure here stops processing of the rest of the dataset.
        msgRpt.printToLogs(Severity.F, Type.SEVERE, dbException.toString());
        msgRpt.printToLogs(Severity.E, Type.SEVERE, 
                           "Error updating db with checksum, sizes, and validation results");
        // Need to throw the exception
        throw dbException;
      }
    }
    
    // All files in the dataset have been checksummed; update db with dataset filesize info 
    IngestDatasetInfoRelation datasetInfoRec = new IngestDatasetInfoRelation(dataset,
                                                                          resFileValues,
                                                                          datasetFileSizeSum);
    
    // If one of the fits file validations failed, then throw an exception
    if(fitsVerificationFailed)
    {
      // Raised only after every file row and the dataset size total have been written. main turns
      // it into OSF_ERROR.
      throw new InvalidValueException("FITS validation failures occurred for: " + dataset);
    }
  }

  /** 
  * Main Program  
  */
  public static void main (String[] args)
  {
    // init ORB
    ORB      orb;

    orb = org.omg.CORBA.ORB.init(args, null);
  
    // Set before argument parsing so that early errors can be logged.
    msgRpt = IngValMessageReporting.getInstance();

    // iterate over args to get IOR; expect token is "-i"
    String strIOR = null;

    for (int i=0; i <args.length; i++) 
    {
      // Only the first "-i" with an argument after it is used; that argument is taken as the IOR.
      if (args[i].equals("-i") && i + 1 < args.length)
      {
        i++;

        // The IOR is now stored in args[i].
        strIOR = args[i];

          // If you need more args, save the index and check them
          // after this loop is finished.
          break;
      }
    }

    if(strIOR == null)
    {
      msgRpt.printToLogs(Severity.E, Type.MISSING, "IOR not found on command-line");
      System.exit(0);
    }

    // convert the IOR from a string to an object
    org.omg.CORBA.Object theIor = orb.string_to_object(strIOR);

    // narrow the IOR to a UserContext object

    UserContext theUserContext = UserContextHelper.narrow(theIor);

    if(theIor == null)
    {
      msgRpt.printToLogs(Severity.E, Type.MISSING, "IOR not found on command-line");
      System.exit(0);
    }

    // make a copy of the command line args
    String[] copyOfArgs = new String[args.length+1];
    // The array is shifted by one so the program name sits at index 0. For example, {"-i", "x"}
    // becomes {"IngestValidate", "-i", "x"}.
    copyOfArgs[0] = "IngestValidate";
    System.arraycopy(args,0,copyOfArgs,1,args.length);

    PipelineAppContext myPipelineContext = null;
    try
    {
      // register this application with the User Context
      myPipelineContext= theUserContext.registerPipelineApp(copyOfArgs);
    }
    catch (Exception exp)
    {
      msgRpt.printToLogs(Severity.E, Type.SEVERE,
        "Attempt to register application with UserContext failed:\n" + exp.toString());
      System.exit(0);
    }
   
    // Must follow registration, because the resource values are read through the pipeline context.
    initializeProcess(myPipelineContext);

    Event theEvent = null;

    // main event loop
    while (true)
    {
      // poll for next event
      try
      {
        theEvent = myPipelineContext.poll();
      }
      catch(Exception exp)
      {
        // Exits with status 1 here; the HALT and startup paths exit with 0.
        msgRpt.printToLogs(Severity.E, Type.SEVERE, "An error occured during polling:\n" + exp.toString());
        System.exit(1);
      }

      if(theEvent.theEventType == EVENT_TYPE.HALT)
      {
        msgRpt.printToLogs(Severity.I, Type.INFO, "Received HALT event.  Stopping.");
        System.exit(0);
      }
      else if(theEvent.theEventType == EVENT_TYPE.OSF)
      {
        //---Get the BB entry info WITHOUT calling Field.getValue() and
        //---Field.getID()
        BBStateInfo         theStateInfo = theEvent.bb.getState();
        // -999 marks "not found". This assumes no real entry id equals -999.
        int datasetFldId = -999;
        int dataIdFldId  = -999;

        //---Loop through BB to find a match for DATA_ID and DATASET
        for(int i=0;i<theStateInfo.entryInfo.length;i++)
        {   
          //---Search for DATASET entry
          if (theStateInfo.entryInfo[i].value.equals("DATASET") )
          { datasetFldId = theStateInfo.entryInfo[i].id; }

          //---Search for DATA_ID entry
          if (theStateInfo.entryInfo[i].value.equals("DATA_ID") )
          { dataIdFldId = theStateInfo.entryInfo[i].id; }

          //---We got what we came for!
          if ( !((datasetFldId==-999)||(dataIdFldId==-999)) )
          { break; }
        }

        //---If we didn't find requested entry notify user
        if ( (datasetFldId==-999)||(dataIdFldId==-999) )
        {
          // Exits without closing the event.
          msgRpt.printToLogs(Severity.E, Type.MISUSE, 
            "OSF event contains incorrect entry!");
          System.exit(1);
        }

        //---Default values until the entries are found
        String dataset  = "unknown";
        // "unknown" marks "not found", so a field whose actual value is "unknown" is treated as
        // missing.
        String dataId   = "unknown";        

        //---Scan Field's list for entry...
        for (int i=0; i<theEvent.triggers[0].length; i++)
        {
          // Only the first trigger's fields are searched.
          Field[] currFldTmp = theEvent.triggers[0];
          if ( currFldTmp[i].id == datasetFldId )
          { 
            //---Extracted "chunk" found!
            dataset  = currFldTmp[i].value; 

            //---MAke sure that we don't have trailing _'s
            while (dataset.endsWith("_")==true)
            {
              // Trailing underscores are stripped but at least one character is kept. "ab__"
              // becomes "ab", "___" becomes "_", and "_" stays as it is.
              if (dataset.length()>1)
              { dataset = dataset.substring(0,dataset.length()-1); }
              else
              { break; }
            }
          }

          if ( currFldTmp[i].id == dataIdFldId )
          { 
            //---Extracted "chunk" found!
            dataId  = currFldTmp[i].value; 

            //---MAke sure that we don't have trailing _'s
            while (dataId.endsWith("_")==true)
            {
              if (dataId.length()>1)
              { dataId = dataId.substring(0,dataId.length()-1); }
              else
              { break; }
            }
          }

          //---If we found both elements - break out of for loop
          if( !((dataset.equals("unknown")) || (dataId.equals("unknown"))) )
          { break; }
        }

        //---Check if we have all relevant BB entries
        if ( (dataset.equals("unknown")) || (dataId.equals("unknown")) )
        {
          msgRpt.printToLogs(Severity.E, Type.MISUSE, 
            "OSF event contains incorrect entry!");
          System.exit(1);
        }

        //---Attempt to append pipeline's log file
        boolean logFileAppended = true;
        try
        {
          // For example, directory "/logs/", dataset "abc" and data id "x1" give
          // "/logs/abc_x1.log". The directory must end with a separator.
          String logFilePathname = resFileValues.getDatasetLogDir() + dataset + 
                                   "_" + dataId + ".log";
          msgRpt.getProcessLogMsgObj().appendLogFile(logFilePathname);

        }
        catch (Exception logFileErr)
        {
          // True means the log file was opened for appending. False skips validation and leads to
          // OSF_ERROR.
          logFileAppended = false;          
        } 

        // Start processing this dataset
        msgRpt.printToLogs(Severity.I, Type.INFO, 
                           "----- Validation Processing started for: " + 
                           dataset + " -----");
        
        // Stays false on every path except a normal return from validateDataset.
        boolean datasetIsValid = false;
        
        // if there are no problems processing this dataset, then process it.
        if (logFileAppended)
        {  
          try
          {
            // validate the files in the dataset
            validateDataset(dataset, dataId);
            datasetIsValid = true;
          }
          catch (Exception datasetProcessingException)
          {
            // The exception's message is not logged here.
            msgRpt.printToLogs(Severity.E, Type.SEVERE, 
                               "Error validating files in the dataset");

            datasetIsValid = false;
          }
        }
        else
        {
          msgRpt.printToLogs(Severity.E, Type.SEVERE, 
            "ERROR getting archive request log file to append to; can't process this archive request");
        }

        // A failure to close the event is only logged, and the event loop continues.
        try
        {
          // close event
          if (datasetIsValid)
          {
            // closing OSF w/ signal
            myPipelineContext.closeEvent("OSF_SUCCESS", theEvent.eid);
          }
          else
          {
            // closing OSF w/ signal
            myPipelineContext.closeEvent("OSF_ERROR",theEvent.eid);
          }
        }
        catch (Exception excp)
        {
          msgRpt.printToLogs(Severity.E, Type.SEVERE, excp.toString());
          msgRpt.printToLogs(Severity.E, Type.SEVERE, "Error closing osf event");
        }

        msgRpt.printToLogs(Severity.I, Type.INFO, 
                           "----- Validation Processing completed for: " + 
                           dataset + " -----");

      }
      else if(theEvent.theEventType == EVENT_TYPE.REINIT)
      {
        msgRpt.printToLogs(Severity.I, Type.INFO, 
                           "Received REINIT event. -- ReInitializating the Process --");
        // Unlike the OSF and unknown-event branches, no closeEvent call follows.
        initializeProcess(myPipelineContext);
      }
      else // an unknown event occured
      {
        msgRpt.printToLogs(Severity.I, Type.INFO, 
                           "Unhandled event type received; ignoring");
        try
        {
          myPipelineContext.closeEvent("IGNORE_EVENT", theEvent.eid);
        }
        catch (Exception closeex)
        {
          msgRpt.printToLogs(Severity.E, Type.SEVERE, closeex.toString());
          msgRpt.printToLogs(Severity.E, Type.EXEC, "Error closing unhandled event");
        }
      }
    }
  }
}
