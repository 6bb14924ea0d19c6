// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** A function taking one argument. */
public interface SingleFunction<T, R>
{
    /** Runs the function and returns its result. */
    R invoke(T p);
}
