// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Integer helpers. */
public class IntegerExtensions
{
    /** Returns the decimal text of the value. */
    public static String toString(int value)
    {
        return Integer.toString(value);
    }
}
