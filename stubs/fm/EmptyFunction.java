// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** A function taking no argument. */
public interface EmptyFunction<R>
{
    /** Runs the function and returns its result. */
    R invoke();
}
