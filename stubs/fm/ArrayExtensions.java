// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Array helpers. */
public class ArrayExtensions
{
    /** Returns the array's length. */
    public static int getLength(byte[] array)
    {
        return array.length;
    }

    /** Returns the array's length. */
    public static int getLength(short[] array)
    {
        return array.length;
    }

    /** Returns the array's length. */
    public static int getLength(float[] array)
    {
        return array.length;
    }

    /** Returns the array's length. */
    public static int getLength(Object[] array)
    {
        return array.length;
    }
}
