package fm.icelink.webrtc;

import android.content.Context;

/**
 * Holds defaults shared by the providers. The app sets the Android context once, before it
 * creates providers with the constructors that take no context.
 */
public class DefaultProviders
{
    private static Context _androidContext;

    /**
     * Gets the Android context that providers use when none is given.
     */
    public static Context getAndroidContext()
    {
        return _androidContext;
    }

    /**
     * Sets the Android context that providers use when none is given.
     */
    public static void setAndroidContext(Context value)
    {
        _androidContext = value;
    }
}
