package QUARAREL;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

/**************************************************************

      StreamChecksum.java

 Compute checksum on a data stream. Uses java.util.zip.CRC32

 A main is provided to test on a single file

 *************************************************************/

public class StreamChecksum extends CRC32 
{

 //-----------------------------------------------------------------
 //
 //  Method: update
 //
 //-----------------------------------------------------------------

  public long update (InputStream is) throws IOException 
  {

   // Array for reading input file
    byte[] buf = new byte[16 * 1024];

   // Reset Checksum
    super.reset ();

    // Kept as a long so streams larger than 2 GB are counted correctly. The reset above makes each
    // call checksum a single stream from the start, so one instance can be reused. The stream is
    // not closed here; the caller must close it.
    long total = 0;
    int len;

   // Perform checksum
    while ((len = is.read (buf)) > 0) 
    {
      // The loop ends when read() returns -1 at end of stream; with a non-empty buffer, read()
      // never returns 0.
      super.update (buf, 0, len);
      total += len;   // Accumulate number of bytes processed.
    }

    return (total);
  }


 //-----------------------------------------------------------------
 //
 //  Method: convertToInt
 //  Convert long (unsigned int) to signed.
 //
 //  NOTE: we're limited to 32 bit signed ints, since that's 
 //    the largest int supported.
 //
 //-----------------------------------------------------------------

  public static int convertToInt(long unkint)
  {
    // Keeps the low 32 bits: values below 2^31 are unchanged, 2147483648 becomes -2147483648, and
    // 4294967295 becomes -1.
    return (int) unkint;
  }

 //-----------------------------------------------------------------
 //
 //  Method: convertToLong
 //  Convert signed to long 
 //
 //-----------------------------------------------------------------

  public static long convertToLong(int unkint)
  {
    long L = unkint;
    // Inverse of convertToInt for 32-bit unsigned values: -1 becomes 4294967295, and non-negative
    // values are unchanged.
    if(L < 0)
    {
      L = L + 0x100000000L;
    }
    return L;
  }


 //-----------------------------------------------------------------
 //
 //  Method: main
 //
 //-----------------------------------------------------------------

  public static void main (String[] args) 
  {
   // Supply input file
    if (args.length != 1) 
    {
      System.out.println ("Must supply one arg: the full name of input file");
      return;
    }  

    String inputName = args[0];
 
    // "D" in this pattern is the day of the year.
    SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.D H:m:s.S");
    Date currentTime = new Date ();
    String timestamp = formatter.format (currentTime);
 
    System.out.println ("At " + timestamp + ", getting checksum for file: " +
	inputName);

   // Get FileInputStream for argument
    BufferedInputStream inputStream;
    try 
    {
      inputStream =
		new BufferedInputStream (new FileInputStream (inputName));
    } 
    catch (java.io.IOException ex) 
    {
      System.out.println ("Cannot open file: " + inputName +
		". Error: " + ex.toString ());
      return;
    }
 
   // Get Checksum and check for errors
    StreamChecksum CS = new StreamChecksum ();
    long total;
    try (inputStream)
    { 
      total = CS.update (inputStream);  
    } 
    catch (java.io.IOException ex) 
    {
      System.out.println ("Error reading file: " + inputName + ". Error: " +
		ex.toString ());
      return;
    }

    // Get and display checksum
    long checksumLong = CS.getValue ();
    currentTime = new Date ();
    timestamp = formatter.format (currentTime);
 
    int checksumInt = StreamChecksum.convertToInt(checksumLong);
    System.out.println ("At " + timestamp + ", checksum for " + total + 
        " bytes is " + checksumLong + ", " + checksumInt);

    // The reconverted value should equal checksumLong above.
    long convertedLong = StreamChecksum.convertToLong(checksumInt);
    System.out.println("The reconverted int value is: " + convertedLong);

  }

}
