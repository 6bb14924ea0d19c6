package fm.icelink.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the Android UI (main looper) thread.
 */
public class DefaultAndroidProviders
{
    /**
     * Runs the runnable on the UI thread: at once when already on it, otherwise posted to the
     * main looper.
     * @param runnable The work to run.
     */
    public static void runOnUIThread(Runnable runnable)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Runs the runnable on the UI thread, as runOnUIThread(Runnable) does.
     * @param wait Whether to block until a posted runnable has run.
     * @param runnable The work to run.
     * @throws InterruptedException If the wait is interrupted.
     */
    public static void runOnUIThread(boolean wait, final Runnable runnable) throws Exception
    {
        if (!wait || Looper.myLooper() == Looper.getMainLooper())
        {
            runOnUIThread(runnable);
            return;
        }

        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    runnable.run();
                }
                finally
                {
                    done.countDown();
                }
            }
        });
        done.await();
    }
}
