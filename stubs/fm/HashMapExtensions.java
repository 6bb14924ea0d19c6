// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/** HashMap helpers. */
public class HashMapExtensions
{
    /** Returns a copy of the map's values, safe to iterate while the map changes. */
    public static <K, V> Collection<V> getValues(HashMap<K, V> map)
    {
        return new ArrayList<V>(map.values());
    }

    /** Returns the map itself, for keyed access. */
    public static <K, V> HashMap<K, V> getItem(HashMap<K, V> map)
    {
        return map;
    }

    /** Puts the key's value in the holder and returns true, or puts null and returns false. */
    public static <K, V> boolean tryGetValue(HashMap<K, V> map, K key, Holder<V> holder)
    {
        boolean found = map.containsKey(key);
        holder.setValue(found ? map.get(key) : null);
        return found;
    }
}
