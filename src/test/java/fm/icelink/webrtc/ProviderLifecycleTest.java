/*
 * Exercises the base provider classes through small subclasses whose hooks append to a shared log.
 * A second consecutive call of each Internal wrapper returns false and runs no hook, mute and
 * unmute raise events only on change, and a device switch restarts capture with the new desired
 * number. Audio frames that pass while muted are zeroed within their window, while muted video
 * frames never reach render. Each test reads the log as one string, so hook order is asserted
 * exactly.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;

import fm.NullableInteger;
import org.junit.Test;

public class ProviderLifecycleTest
{
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty log.
     */
    private final StringBuilder log = new StringBuilder();

    private class Cap extends AudioCaptureProvider
    {
        public void initialize(AudioCaptureInitializeArgs a)
        {
            log.append("init ");
        }
        public boolean start()
        {
            log.append("start ");
            // Adopting the desired number raises the device-number event that the test logs.
            setDeviceNumber(getDesiredDeviceNumber().getValue());
            return true;
        }
        public void stop()
        {
            log.append("stop ");
        }
        public void destroy()
        {
            log.append("destroy ");
        }
        public String[] getDeviceNames()
        {
            return null;
        }
        public String getLabel()
        {
            return null;
        }
    }

    private class Ren extends AudioRenderProvider
    {
        /**
         * Copy of the bytes the last render call received.
         */
        byte[] last;
        public void initialize(AudioRenderInitializeArgs a)
        {
            log.append("init ");
        }
        public void destroy()
        {
            log.append("destroy ");
        }
        public void render(AudioBuffer b)
        {
            last = b.getData().clone();
        }
    }

    // Guards the audio capture provider: run-once hooks, mute events, silenced frames, device switch.
    @Test
    public void audioCaptureProviderRules() throws Exception
    {
        Cap p = new Cap();
        AudioCaptureInitializeArgs a = new AudioCaptureInitializeArgs();
        a.setDeviceNumber(new NullableInteger(0));
        assertTrue(p.initializeInternal(a));
        assertFalse(p.initializeInternal(a));
        p.addOnDeviceNumberChanged(e -> log.append("n" + e.getLastDeviceNumber() + e.getDeviceNumber() + " "));
        p.addOnMuted(e -> log.append("m "));
        p.addOnUnmuted(e -> log.append("u "));
        p.addOnDisconnected(e -> log.append("gone"));
        byte[][] seen = new byte[1][];
        // Stores a copy of each frame's backing array as the listener saw it.
        p.addOnFrame(e -> seen[0] = e.getBuffer().getData().clone());
        // Start adopts device 0, logged as n00 even though the last number was also 0.
        assertTrue(p.startInternal());
        assertFalse(p.startInternal());

        assertTrue(p.mute());
        assertFalse(p.mute());
        // The window is bytes 1 to 3 (index 1, length 3); muting zeroes just those, so the
        // listener sees 1 0 0 0 5.
        p.raiseFrame(new AudioBuffer(new byte[] {1, 2, 3, 4, 5}, 1, 3));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 5}, seen[0]);
        assertTrue(p.unmute());
        assertFalse(p.unmute());
        p.raiseFrame(new AudioBuffer(new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, seen[0]);

        // Switching stops and restarts with desired 2 (stop start n02); the repeat to 2 still
        // returns true but logs nothing.
        assertTrue(p.switchToDeviceNumber(2));
        assertTrue(p.switchToDeviceNumber(2));
        assertTrue(p.stopInternal());
        assertFalse(p.stopInternal());
        assertTrue(p.destroyInternal());
        assertFalse(p.destroyInternal());
        // gone comes from the disconnected event raised after the destroy hook, and it ends the
        // log without a trailing space.
        assertEquals("init start n00 m u stop start n02 stop destroy gone", log.toString());
    }

    // Guards the audio render provider: run-once hooks, mute events, muted frames zeroed before render.
    @Test
    public void audioRenderProviderRules() throws Exception
    {
        Ren r = new Ren();
        AudioRenderInitializeArgs a = new AudioRenderInitializeArgs();
        assertTrue(r.initializeInternal(a));
        assertFalse(r.initializeInternal(a));
        r.addOnMuted(e -> log.append("m "));
        r.addOnUnmuted(e -> log.append("u "));
        assertTrue(r.mute());
        assertFalse(r.mute());
        // Muted audio still reaches render, with its window (bytes 1 and 2) zeroed.
        r.renderInternal(new AudioBuffer(new byte[] {7, 8, 9}, 1, 2));
        assertArrayEquals(new byte[] {7, 0, 0}, r.last);
        assertTrue(r.unmute());
        assertFalse(r.unmute());
        r.renderInternal(new AudioBuffer(new byte[] {7, 8}));
        assertArrayEquals(new byte[] {7, 8}, r.last);
        assertTrue(r.destroyInternal());
        assertFalse(r.destroyInternal());
        // Render calls add nothing to the log; only hooks and mute events do.
        assertEquals("init m u destroy ", log.toString());
    }

    // Guards the video twins: run-once hooks, preview mute, device switch, muted frames not rendered.
    @Test
    public void videoProviderRules() throws Exception
    {
        VideoCaptureProvider c = new VideoCaptureProvider()
        {
            public void initialize(VideoCaptureInitializeArgs a)
            {
                log.append("init ");
            }
            public boolean start()
            {
                setDeviceNumber(getDesiredDeviceNumber().getValue());
                // Logs the adopted number, so start0 and start1 show which device each start used.
                log.append("start" + getDeviceNumber() + " ");
                return true;
            }
            public void stop()
            {
                log.append("stop ");
            }
            public void destroy()
            {
                log.append("destroy ");
            }
            public String[] getDeviceNames()
            {
                return null;
            }
            public String getLabel()
            {
                return null;
            }
            public int getFrontDeviceNumber()
            {
                return 1;
            }
            public int getRearDeviceNumber()
            {
                return 0;
            }
            public Object getPreviewControl()
            {
                return null;
            }
        };
        VideoCaptureInitializeArgs a = new VideoCaptureInitializeArgs();
        a.setDeviceNumber(new NullableInteger(0));
        assertTrue(c.initializeInternal(a) && !c.initializeInternal(a));
        assertTrue(c.startInternal() && !c.startInternal());
        assertTrue(c.mutePreview() && !c.mutePreview() && c.getIsPreviewMuted());
        assertTrue(c.unmutePreview() && !c.unmutePreview());
        // A repeat switch to the current device returns true without a stop or start.
        assertTrue(c.switchToDeviceNumber(1) && c.switchToDeviceNumber(1));
        assertTrue(c.stopInternal() && !c.stopInternal());
        assertTrue(c.destroyInternal() && !c.destroyInternal());
        assertEquals("init start0 stop start1 stop destroy ", log.toString());

        VideoBuffer[] shown = new VideoBuffer[1];
        VideoRenderProvider r = new VideoRenderProvider()
        {
            public void initialize(VideoRenderInitializeArgs a)
            {
                log.append("init ");
            }
            public void destroy()
            {
                log.append("destroy ");
            }
            public void render(VideoBuffer f)
            {
                shown[0] = f;
            }
            public Object getControl()
            {
                return null;
            }
        };
        VideoRenderInitializeArgs ra = new VideoRenderInitializeArgs();
        VideoBuffer f = new VideoBuffer(2, 2, new VideoPlane(new byte[6]));
        assertTrue(r.initializeInternal(ra) && !r.initializeInternal(ra));
        assertTrue(r.mute() && !r.mute());
        r.renderInternal(f);
        // Unlike audio, a muted video frame is dropped, so render never sees it.
        assertNull(shown[0]);
        assertTrue(r.unmute() && !r.unmute());
        r.renderInternal(f);
        assertSame(f, shown[0]);
        assertTrue(r.destroyInternal() && !r.destroyInternal());
        // The log still holds the capture trace, so only its end is checked.
        assertTrue(log.toString().endsWith("destroy init destroy "));
    }
}
