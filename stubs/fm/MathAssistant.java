// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Math helpers. */
public class MathAssistant
{
    /** Returns the largest whole number not above the value. */
    public static double floor(double value)
    {
        return Math.floor(value);
    }

    /** Returns the smaller value. */
    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    /** Returns the larger value. */
    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }
}
