// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Holds one value, as an out parameter. */
public class Holder<T>
{
    private T _value;

    /** Creates a holder with the value. */
    public Holder(T value)
    {
        _value = value;
    }

    /** Gets the value. */
    public T getValue()
    {
        return _value;
    }

    /** Sets the value. */
    public void setValue(T value)
    {
        _value = value;
    }
}
