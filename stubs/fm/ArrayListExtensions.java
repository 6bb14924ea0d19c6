// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

import java.util.ArrayList;
import java.util.Collections;

/** ArrayList helpers. */
public class ArrayListExtensions
{
    /** Returns the number of items in the list. */
    public static <T> int getCount(ArrayList<T> list)
    {
        return list.size();
    }

    /** Returns the list itself, for indexed access. */
    public static <T> ArrayList<T> getItem(ArrayList<T> list)
    {
        return list;
    }

    /** Adds every item of the array to the list, in order. */
    public static <T> void addRange(ArrayList<T> list, T[] items)
    {
        Collections.addAll(list, items);
    }
}
