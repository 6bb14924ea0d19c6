// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** A callback taking one argument. */
public interface SingleAction<T>
{
    /** Runs the callback. */
    void invoke(T p);
}
