/*
 * Robolectric tests of the Android microphone, speaker and camera providers, each run against
 * shadows that stand in for the platform. HeldTrack lets a test set the speaker's playback head,
 * Cam exposes the camera the provider opened, and FailingRecord makes recorders fail at 48000 Hz.
 * Each test drives a provider through its initialize, start, stop or render and destroy calls,
 * then asserts on what the shadows and listeners recorded. tearDown resets the static state the
 * tests share: the record source, the audio listener, camera info, the renderer's maximum queue
 * length and the Android context.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Parcel;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class AndroidProvidersTest
{
    /**
     * Reports a playback head the test sets directly, so the renderer's count of unplayed samples
     * is fixed by the test rather than by real playback.
     */
    @Implements(AudioTrack.class)
    public static class HeldTrack extends ShadowAudioTrack
    {
        /**
         * Volatile so a value the test writes is seen by whichever thread reads the head.
         */
        static volatile int head;

        @Implementation
        protected int getPlaybackHeadPosition()
        {
            return head;
        }
    }

    /**
     * Keeps the camera shadow that last received a preview callback, so a test can reach the
     * camera the provider opened and push preview frames through it.
     */
    @Implements(Camera.class)
    public static class Cam extends ShadowCamera
    {
        static volatile Cam last;
        @RealObject
        Camera real;

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback cb)
        {
            super.setPreviewCallback(cb);
            last = this;
        }
    }

    // A microphone whose recorders fail to initialize at 48000 Hz.
    @Implements(AudioRecord.class)
    public static class FailingRecord
    {
        /**
         * Both lists record recorders in order, so the test can compare which ones failed with
         * which ones were released.
         */
        static final List<AudioRecord> failed = new CopyOnWriteArrayList<>();
        static final List<AudioRecord> released = new CopyOnWriteArrayList<>();
        @RealObject
        AudioRecord real;

        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format)
        {
            // A fixed minimum buffer size, so recorder construction does not depend on native
            // code.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int mask, int indexMask, int format,
            int size, int[] session, Parcel source, long handle, int history, int flags)
        {
            // Every rate other than 48000 Hz sets up successfully.
            if (rate[0] != 48000)
            {
                return AudioRecord.SUCCESS;
            }
            failed.add(real);
            return AudioRecord.ERROR;
        }

        @Implementation
        protected void native_release()
        {
            released.add(real);
        }
    }

    /**
     * Kept in a field so tearDown can remove the same listener after the test.
     */
    private ShadowAudioTrack.OnAudioDataWrittenListener speaker;
    /**
     * The thread that delivered frames, joined at the end to show that stopping ends it.
     */
    private volatile Thread worker;

    @After
    public void tearDown()
    {
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowCamera.clearCameraInfo();
        AndroidAudioRenderProvider.setMaxQueueLengthMillis(250);
        DefaultProviders.setAndroidContext(null);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds, then asserts once more so a timeout fails
     * the test.
     */
    private static void await(BooleanSupplier c) throws Exception
    {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    // Guards the microphone: format fallback, resampling to the desired format, one reader after pause/resume, label, stop.
    @Test
    public void microphoneFallsBackAndResamples() throws Exception
    {
        // Holds the last recorder the provider created, read after stop to check its rate,
        // channels and state.
        AudioRecord[] rec = new AudioRecord[1];
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSourceProvider(r ->
        {
            rec[0] = r;
            return new ShadowAudioRecord.AudioRecordSource()
            {
                @Override
                public int readInByteArray(byte[] d, int off, int len, boolean blocking)
                {
                    // Each thread that reads the microphone is added, so the test can count live
                    // readers.
                    readers.add(Thread.currentThread());
                    for (int i = off; i < off + len; i += 2)
                    {
                        // Every 16-bit little-endian sample is 0x03E8, which is 1000, the value
                        // the resampled frame is checked against.
                        d[i] = (byte) 0xE8;
                        d[i + 1] = 3;
                    }
                    // A 10 ms pause per read paces the source like a real microphone.
                    LockSupport.parkNanos(10_000_000);
                    return len;
                }
            };
        });
        AndroidAudioCaptureProvider p = new AndroidAudioCaptureProvider();
        List<AudioBuffer> frames = new CopyOnWriteArrayList<>();
        p.addOnFrame(e ->
        {
            worker = Thread.currentThread();
            frames.add(e.getBuffer());
        });
        AudioCaptureInitializeArgs a = new AudioCaptureInitializeArgs();
        a.setClockRate(2000);
        a.setChannels(1);
        p.initializeInternal(a);
        assertTrue(p.startInternal());
        // Waits for the first frame before pausing, so the capture loop is known to be running.
        await(() -> !frames.isEmpty());
        // Pause then resume at once: afterwards a single thread reads the microphone.
        p.stopInternal();
        assertTrue(p.startInternal());
        // Readers are cleared only after the resume, so the count below holds only threads still
        // reading after it.
        readers.clear();
        Thread.sleep(100);
        assertEquals(1, readers.size());
        p.stopInternal();
        // 2000 Hz is below AudioRecord's range: it opens at 48000 Hz; 12000 samples read give 500.
        assertEquals(48000, rec[0].getSampleRate());
        assertEquals(1, rec[0].getChannelCount());
        AudioBuffer f = frames.get(0);
        short[] want = new short[500];
        Arrays.fill(want, (short) 1000);
        // A constant input stays 1000 after resampling, so all 500 samples must match.
        assertArrayEquals(want, AudioBuffer.shortFromBinary(f.getData(), f.getIndex(), f.getLength()));
        assertEquals("Android Microphone (Voice Communication)", p.getLabel());
        // Stop leaves the recorder uninitialized, that is, released.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, rec[0].getState());
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    // A format whose recorder fails to start is released before the next format is tried.
    @Test
    @Config(shadows = FailingRecord.class)
    public void microphoneReleasesRecordersThatFailToStart() throws Exception
    {
        AndroidAudioCaptureProvider p = new AndroidAudioCaptureProvider();
        AudioCaptureInitializeArgs a = new AudioCaptureInitializeArgs();
        a.setClockRate(48000);
        a.setChannels(1);
        p.initializeInternal(a);
        // Start still succeeds, because a later fallback rate other than 48000 Hz opens.
        assertTrue(p.startInternal());
        // 48000 Hz is both the desired rate and the first fallback: six recorders fail.
        assertEquals(6, FailingRecord.failed.size());
        // Equal lists show that each failed recorder was released, in the order it failed, and no
        // other recorder was released.
        assertEquals(FailingRecord.failed, FailingRecord.released);
        p.stopInternal();
    }

    // Guards the speaker: writes at the given format, muted zeros, backlog trimming to half, destroy.
    @Test
    @Config(shadows = HeldTrack.class)
    public void speakerPlaysAndTrimsBacklogToHalf() throws Exception
    {
        // With the head at 0, every sample written counts as unplayed.
        HeldTrack.head = 0;
        AndroidAudioRenderProvider.setMaxQueueLengthMillis(100);
        List<byte[]> out = new ArrayList<>();
        AudioTrack[] track = new AudioTrack[1];
        AudioFormat[] fmt = new AudioFormat[1];
        speaker = (t, d, f) ->
        {
            track[0] = t;
            fmt[0] = f;
            out.add(d);
        };
        ShadowAudioTrack.addAudioDataListener(speaker);
        AndroidAudioRenderProvider p = new AndroidAudioRenderProvider();
        AudioRenderInitializeArgs a = new AudioRenderInitializeArgs();
        a.setClockRate(8000);
        a.setChannels(1);
        p.initializeInternal(a);
        // 320 bytes is 160 mono 16-bit samples, 20 ms at 8000 Hz.
        byte[] tone = new byte[320];
        Arrays.fill(tone, (byte) 5);
        p.renderInternal(new AudioBuffer(tone));
        assertArrayEquals(tone, out.get(0));
        assertEquals(8000, fmt[0].getSampleRate());
        assertEquals(1, fmt[0].getChannelCount());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track[0].getPlayState());
        p.mute();
        // While muted, a write of the same length is all zeros.
        p.renderInternal(new AudioBuffer(tone.clone()));
        assertArrayEquals(new byte[320], out.get(1));
        p.unmute();
        // Max 800 samples, cut at 400: 160-sample frames go in until 960 are unplayed.
        for (int i = 0; i < 10; i++)
        {
            p.renderInternal(new AudioBuffer(tone));
        }
        // Two earlier writes plus four more reach 960 unplayed samples; writes seven to ten exceed
        // the 800 maximum and are dropped.
        assertEquals(6, out.size());
        // Head 500 leaves 960 - 500 = 460 unplayed, still above the 400 cut, so the frame is
        // dropped.
        HeldTrack.head = 500;
        p.renderInternal(new AudioBuffer(tone));
        assertEquals(6, out.size());
        // Head 560 leaves exactly 400 unplayed, so writing resumes.
        HeldTrack.head = 560;
        p.renderInternal(new AudioBuffer(tone));
        assertEquals(7, out.size());
        p.destroyInternal();
        // Destroy stops playback and releases the track.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track[0].getPlayState());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());

        // Stereo keeps the same 100 ms limits: they count per-channel samples, as the head does.
        HeldTrack.head = 0;
        out.clear();
        AndroidAudioRenderProvider stereo = new AndroidAudioRenderProvider();
        a.setChannels(2);
        stereo.initializeInternal(a);
        for (int i = 0; i < 10; i++)
        {
            // 640 bytes of stereo is 160 samples per channel, so the same six writes fit before
            // dropping starts.
            stereo.renderInternal(new AudioBuffer(new byte[640]));
        }
        assertEquals(6, out.size());
        stereo.destroyInternal();
    }

    // Guards the camera: choice, size and fps, rotation, preview, throttle, mutes, devices, stop, destroy.
    @Test
    @Config(shadows = Cam.class)
    public void cameraRaisesThrottledRotatedFrames() throws Exception
    {
        // Camera 0 keeps the default info, which faces back; camera 1 faces front.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        DefaultProviders.setAndroidContext(RuntimeEnvironment.getApplication());
        AndroidVideoCaptureProvider p = new AndroidVideoCaptureProvider();
        List<VideoBuffer> frames = new CopyOnWriteArrayList<>();
        p.addOnFrame((c, b) ->
        {
            worker = Thread.currentThread();
            frames.add(b);
        });
        VideoCaptureInitializeArgs a = new VideoCaptureInitializeArgs();
        a.setWidth(352);
        a.setHeight(288);
        a.setFrameRate(30);
        p.initializeInternal(a);
        assertTrue(p.startInternal());
        Cam cam = Cam.last;
        // The front camera, device 1, is chosen.
        assertEquals(1, p.getDeviceNumber());
        Camera.Parameters cp = cam.real.getParameters();
        assertEquals(320, cp.getPreviewSize().width);
        assertEquals(240, cp.getPreviewSize().height);
        int[] fps = new int[2];
        cp.getPreviewFpsRange(fps);
        // Android fps ranges are scaled by 1000, so the requested 30 fps appears as 30000.
        assertArrayEquals(new int[] {10000, 30000}, fps);
        assertEquals(90, cam.getDisplayOrientation());
        assertArrayEquals(new String[] {"Rear Camera", "Front Camera"}, p.getDeviceNames());
        assertEquals(1, p.getFrontDeviceNumber());
        assertEquals(0, p.getRearDeviceNumber());

        TextureView view = (TextureView) ((FrameLayout) p.getPreviewControl()).getChildAt(0);
        // The preview starts only once the preview's surface texture becomes available.
        assertFalse(cam.isPreviewing());
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        assertTrue(cam.isPreviewing());

        // NV21 preview size: a 320x240 luma plane plus half as many bytes of interleaved chroma.
        int n = 320 * 240 * 3 / 2;
        byte[] f1 = new byte[n];
        Arrays.fill(f1, (byte) 7);
        cam.invokePreviewCallback(f1);
        // A second frame sent with no time passing is throttled; only two frames exist after f3.
        cam.invokePreviewCallback(new byte[n]);
        await(() -> !frames.isEmpty());
        VideoBuffer b = frames.get(0);
        // The frame wraps the camera's own array, not a copy.
        assertSame(f1, b.getPlane().getData());
        assertArrayEquals(new int[] {320, 240, 320, 270}, new int[] {b.getWidth(), b.getHeight(), b.getPlane().getStride(), b.getRotate()});

        p.mute();
        p.mutePreview();
        // Advancing the clock 40 ms, more than one frame interval at 30 fps (about 33 ms), lets
        // the next frame through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        byte[] f3 = f1.clone();
        cam.invokePreviewCallback(f3);
        await(() -> frames.size() > 1);
        // Runs main-looper work, such as the preview's visibility change, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, frames.size());
        assertSame(f3, frames.get(1).getPlane().getData());
        byte[] black = new byte[n];
        // A muted frame is overwritten in place with black: zero luma and neutral 128 chroma.
        Arrays.fill(black, 320 * 240, n, (byte) 128);
        assertArrayEquals(black, f3);
        assertNotEquals(View.VISIBLE, view.getVisibility());

        // Switching releases the open camera and opens camera 0.
        assertTrue(p.switchToDeviceNumber(0));
        assertTrue(cam.isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        p.stopInternal();
        // Cam.last now holds the camera opened by the switch, which stop releases.
        assertTrue(Cam.last.isReleased());
        p.destroyInternal();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
