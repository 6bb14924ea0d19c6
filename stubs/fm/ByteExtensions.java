// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Byte helpers. */
public class ByteExtensions
{
    /** Returns the decimal text of the unsigned value, as IntegerExtensions gives for 0-255. */
    public static String toString(byte value)
    {
        return Integer.toString(value & 0xFF);
    }
}
