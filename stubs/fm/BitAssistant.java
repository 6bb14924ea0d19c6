// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

import java.util.Arrays;

/** Byte array helpers. */
public class BitAssistant
{
    /** Sets length bytes from index to the value. */
    public static void set(byte[] array, int index, int length, int value)
    {
        Arrays.fill(array, index, index + length, (byte) value);
    }

    /** Copies length bytes from the source to the destination. */
    public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length)
    {
        System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
    }
}
