// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** An int that may have no value. */
public class NullableInteger
{
    private final boolean _hasValue;
    private final int _value;

    /** Creates one with no value. */
    public NullableInteger()
    {
        _hasValue = false;
        _value = 0;
    }

    /** Creates one with the value. */
    public NullableInteger(int value)
    {
        _hasValue = true;
        _value = value;
    }

    /** Gets whether there is a value. */
    public boolean hasValue()
    {
        return _hasValue;
    }

    /** Gets the value (0 when there is none). */
    public int getValue()
    {
        return _value;
    }
}
