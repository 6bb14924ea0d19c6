// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Multicast events built from SingleAction and DoubleAction handlers. */
public class Delegate
{
    /** Returns a handler that invokes a's handlers, then b's; null plus x gives x. */
    public static Object combine(Object a, Object b)
    {
        if (a == null)
        {
            return b;
        }
        if (b == null)
        {
            return a;
        }
        Object[] first = handlers(a);
        Object[] second = handlers(b);
        Object[] all = new Object[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return new Multicast(all);
    }

    /** Returns a without the last occurrence of handler b, or null when none is left. */
    public static Object remove(Object a, Object b)
    {
        if (a == null || b == null)
        {
            return a;
        }
        Object[] current = handlers(a);
        for (int i = current.length - 1; i >= 0; i--)
        {
            if (current[i] == b)
            {
                Object[] rest = new Object[current.length - 1];
                System.arraycopy(current, 0, rest, 0, i);
                System.arraycopy(current, i + 1, rest, i, rest.length - i);
                if (rest.length == 0)
                {
                    return null;
                }
                return rest.length == 1 ? rest[0] : new Multicast(rest);
            }
        }
        return a;
    }

    private static Object[] handlers(Object handler)
    {
        return handler instanceof Multicast ? ((Multicast) handler)._handlers : new Object[] { handler };
    }

    // Holds an array that is never changed after construction, so invoking is safe while others combine.
    @SuppressWarnings("unchecked")
    private static class Multicast implements SingleAction<Object>, DoubleAction<Object, Object>
    {
        private final Object[] _handlers;

        Multicast(Object[] handlers)
        {
            _handlers = handlers;
        }

        public void invoke(Object p)
        {
            for (Object handler : _handlers)
            {
                ((SingleAction<Object>) handler).invoke(p);
            }
        }

        public void invoke(Object p1, Object p2)
        {
            for (Object handler : _handlers)
            {
                ((DoubleAction<Object, Object>) handler).invoke(p1, p2);
            }
        }
    }
}
