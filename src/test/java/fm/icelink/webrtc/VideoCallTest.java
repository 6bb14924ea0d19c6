/*
 * A Robolectric test that pushes camera preview frames through two in-process linked media streams
 * and checks what the receiving renderer gets. The Cam shadow keeps the camera that got a preview
 * callback, so frame() can inject data into it and then wait for the capture provider's frame
 * count. TestCodec puts a key-frame flag byte before each frame's data and decodes nothing until a
 * flagged frame arrives; a PLI sets that flag for the next encode. The static fields are shared by
 * every TestCodec the registry creates and by the test, so the test resets them first.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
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
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoCallTest.Cam.class)
public class VideoCallTest
{
    /**
     * Each injected frame is W * H * 3 / 2 = 320 * 240 * 3 / 2 = 115200 bytes.
     */
    static final int W = 320, H = 240;
    /**
     * Static, so codec instances built by the registry write where the test reads.
     */
    static volatile long rtpSsrc, pliSsrc;
    static volatile int encodes;
    LocalMediaStream a, b;

    @Implements(Camera.class)
    public static class Cam extends ShadowCamera
    {
        /**
         * Set only for a non-null callback, so clearing the callback keeps the reference the test
         * uses.
         */
        static volatile Camera last;
        @RealObject
        Camera real;

        @Implementation
        protected void setPreviewCallback(Camera.PreviewCallback cb)
        {
            super.setPreviewCallback(cb);
            if (cb != null)
            {
                last = real;
            }
        }
    }

    static class Rec extends VideoRenderProvider
    {
        final List<VideoBuffer> got = new CopyOnWriteArrayList<>();

        public Object getControl()
        {
            return null;
        }

        public void initialize(VideoRenderInitializeArgs args)
        {
        }

        public void render(VideoBuffer f)
        {
            got.add(f);
        }

        public void destroy()
        {
        }
    }

    static class TestCodec extends VideoCodec
    {
        /**
         * key marks the next encode as a key frame; haveKey records that the decoder has seen one;
         * n counts this instance's encodes.
         */
        boolean key, haveKey;
        int n;

        public byte[] encode(VideoBuffer f)
        {
            n++;
            encodes++;
            byte[] d = f.getPlane().getData();
            byte[] e = new byte[d.length + 1];
            e[0] = (byte) (key ? 1 : 0);
            // Cleared at once, so only the one frame after a PLI carries flag 1.
            key = false;
            System.arraycopy(d, 0, e, 1, d.length);
            return e;
        }

        public VideoBuffer decode(byte[] e)
        {
            // Once a flag of 1 is seen it stays set, so the first frame (flag 0) decodes to null
            // and only later frames render.
            haveKey |= e[0] == 1;
            return haveKey ? new VideoBuffer(W, H, new VideoPlane(Arrays.copyOfRange(e, 1, e.length))) : null;
        }

        public boolean decoderNeedsKeyFrame()
        {
            return !haveKey;
        }

        public RTPPacket[] packetize(byte[] e)
        {
            return new RTPPacket[] { new RTPPacket(e) };
        }

        public byte[] depacketize(RTPPacket p)
        {
            rtpSsrc = p.getSynchronizationSource();
            return p.getPayload();
        }

        public void processRTCP(RTCPPacket[] ps)
        {
            for (RTCPPacket p : ps)
            {
                // Ignoring PLIs before any encode makes the key flag land on a frame encoded after
                // one was already sent.
                if (p instanceof RTCPPliPacket && n > 0)
                {
                    pliSsrc = ((RTCPPliPacket) p).getMediaSourceSynchronizationSource();
                    key = true;
                }
            }
        }

        public void destroy()
        {
        }
    }

    @After
    public void tearDown() throws Exception
    {
        if (a != null)
        {
            a.stop();
        }
        // Camera info and the recorded camera are static and would leak into the next test.
        ShadowCamera.clearCameraInfo();
        Cam.last = null;
    }

    // Guards a video call: camera frame → encoder → RTP → peer decoder → render; PLI to the encoder; bypass; close.
    @Test
    public void videoCallOverLink() throws Exception
    {
        rtpSsrc = pliSsrc = encodes = 0;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        VideoStream.registerCodec("TESTVIDEO", 90000, () -> new TestCodec());
        Rec rb = new Rec();
        a = new LocalMediaStream();
        a.setVideoCaptureProvider(new AndroidVideoCaptureProvider(RuntimeEnvironment.getApplication()));
        a.setCreateVideoRenderProvider(() -> new Rec());
        a.initialize();
        LocalStartArgs args = new LocalStartArgs();
        args.setVideo(true);
        args.setVideoWidth(W);
        args.setVideoHeight(H);
        args.setVideoFrameRate(15);
        a.start(args);
        b = new LocalMediaStream();
        b.setCreateVideoRenderProvider(() -> rb);
        b.initialize();
        AtomicInteger frames = new AtomicInteger();
        a.getVideoCaptureProvider().addOnFrame((p, f) -> frames.incrementAndGet());
        VideoStream va = new VideoStream(a), vb = new VideoStream(b);
        Link la = new Link("b", new Stream[] { va }), lb = new Link("a", new Stream[] { vb });
        la.connect(lb);
        // Read after start and connect, when the capture provider has registered its preview
        // callback.
        Camera cam = Cam.last;

        frame(cam, 1, frames);
        byte[] f2 = frame(cam, 2, frames);
        // The PLI named the same SSRC that the RTP packets carried.
        assertEquals(rtpSsrc, pliSsrc);
        assertEquals(1, rb.got.size());
        assertEquals(W, rb.got.get(0).getWidth());
        assertArrayEquals(f2, rb.got.get(0).getPlane().getData());

        va.setBypassCodec(true);
        vb.setBypassCodec(true);
        byte[] f3 = frame(cam, 3, frames);
        assertEquals(2, rb.got.size());
        // Width 0 shows this buffer did not come from TestCodec.decode, which always sets W.
        assertEquals(0, rb.got.get(1).getWidth());
        assertArrayEquals(f3, rb.got.get(1).getPlane().getData());
        // Still 2 from frames 1 and 2, so frame 3 skipped the encoder.
        assertEquals(2, encodes);

        la.close();
        assertTrue(rb.getIsDestroyed());
        frame(cam, 4, frames);
        assertEquals(2, rb.got.size());
        // Closing the link must not release the camera; stream a is stopped only in tearDown.
        assertFalse(shadowOf(cam).isReleased());
    }

    private static byte[] frame(Camera cam, int n, AtomicInteger frames) throws InterruptedException
    {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, (byte) n);
        // Lets work posted to the main looper run before the frame is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A clone goes to the camera, so the returned array stays untouched for comparison.
        shadowOf(cam).invokePreviewCallback(f.clone());
        // The capture provider's count equals n once frame n has been handled.
        await(() -> frames.get() == n);
        return f;
    }

    private static void await(BooleanSupplier c) throws InterruptedException
    {
        // Polls for up to 5 seconds; the final assert fails the test on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        assertTrue(c.getAsBoolean());
    }
}
