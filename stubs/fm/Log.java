// Stand-in for the vendor's helper library, which no package registry serves; written for this
// project from its callers.
package fm;

/** Writes one line per call to standard error, prefixed with its level. */
public class Log
{
    private static volatile boolean _isDebugEnabled;

    /** Gets whether debug lines are written. */
    public static boolean getIsDebugEnabled()
    {
        return _isDebugEnabled;
    }

    /** Sets whether debug lines are written. */
    public static void setIsDebugEnabled(boolean value)
    {
        _isDebugEnabled = value;
    }

    /** Writes a debug line when debug is enabled. */
    public static void debug(String message)
    {
        if (_isDebugEnabled)
        {
            write("DEBUG", message);
        }
    }

    /** Writes an info line. */
    public static void info(String message)
    {
        write("INFO", message);
    }

    /** Writes an info line, with {0}, {1}, ... replaced by the arguments. */
    public static void infoFormat(String format, String... args)
    {
        write("INFO", StringExtensions.format(format, (Object[]) args));
    }

    /** Writes a warning line. */
    public static void warn(String message)
    {
        write("WARN", message);
    }

    /** Writes a warning line, with {0}, {1}, ... replaced by the arguments. */
    public static void warnFormat(String format, String... args)
    {
        write("WARN", StringExtensions.format(format, (Object[]) args));
    }

    /** Writes an error line. */
    public static void error(String message)
    {
        write("ERROR", message);
    }

    /** Writes an error line naming the exception. */
    public static void error(String message, Exception ex)
    {
        write("ERROR", message + ": " + ex);
    }

    /** Writes a fatal line naming the exception. */
    public static void fatal(String message, Exception ex)
    {
        write("FATAL", message + ": " + ex);
    }

    private static void write(String level, String message)
    {
        System.err.println(level + " " + message);
    }
}
