/*
 * Checked exception holding only a message, thrown when validation info is missing or FITS
 * verification fails.
 */
package QUARAREL;

public class InvalidValueException extends Exception
{
  public InvalidValueException(String s)
  {
    super(s);
  }
}
