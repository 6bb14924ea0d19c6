// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

import java.util.Locale;

/** String helpers. */
public class StringExtensions
{
    /** Replaces {0}, {1}, ... with the arguments' text; a null argument gives empty text. */
    public static String format(String format, Object... args)
    {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < format.length())
        {
            int end = format.charAt(i) == '{' ? format.indexOf('}', i) : -1;
            if (end > i + 1 && format.substring(i + 1, end).matches("[0-9]+"))
            {
                Object arg = args[Integer.parseInt(format.substring(i + 1, end))];
                result.append(arg == null ? "" : arg.toString());
                i = end + 1;
            }
            else
            {
                result.append(format.charAt(i));
                i++;
            }
        }
        return result.toString();
    }

    /** Returns the text in upper case, or null for null. */
    public static String toUpper(String value)
    {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    /** Returns the text in lower case, or null for null. */
    public static String toLower(String value)
    {
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    /** Joins the values with the separator between them. */
    public static String join(String separator, String[] values)
    {
        return String.join(separator, values);
    }
}
