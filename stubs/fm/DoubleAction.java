// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** A callback taking two arguments. */
public interface DoubleAction<T1, T2>
{
    /** Runs the callback. */
    void invoke(T1 p1, T2 p2);
}
