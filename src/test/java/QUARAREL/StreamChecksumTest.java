/*
 * Checks StreamChecksum in two ways: run in its own JVM on a temporary file, it must print the
 * byte count, the CRC32 both unsigned and as a signed int, and the value converted back; called
 * directly, a value with the top bit set must survive convertToInt followed by convertToLong.
 */
package QUARAREL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamChecksumTest
{
  @Test
  void commandPrintsTheChecksumOfAFile(@TempDir Path dir) throws Exception
  {
    byte[] bytes = "checksum me\n".getBytes(StandardCharsets.US_ASCII);
    Path file = Files.write(dir.resolve("f.dat"), bytes);
    CRC32 crc = new CRC32();
    crc.update(bytes);

    String output = IngestValidateTest.run("QUARAREL.StreamChecksum", file.toString())[0];

    assertTrue(output.contains("checksum for " + bytes.length + " bytes is " + crc.getValue() +
                               ", " + (int) crc.getValue()), output);
    assertTrue(output.contains("The reconverted int value is: " + crc.getValue()), output);
  }

  @Test
  void unsignedValuesSurviveTheSignedForm()
  {
    assertEquals(0xFFFFFFFFL, StreamChecksum.convertToLong(StreamChecksum.convertToInt(0xFFFFFFFFL)));
  }
}
