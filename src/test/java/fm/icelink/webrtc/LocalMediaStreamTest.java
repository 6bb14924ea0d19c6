/*
 * Runs LocalMediaStream with the Android capture providers against Robolectric's camera and
 * AudioRecord shadows, through a full start-control-stop cycle and through each way start can
 * fail. A shadow subclass records every Camera opened so the test can check each was released. The
 * audio source hook captures the AudioRecord the provider creates, so the test can wait for
 * recording and check its state after pause and stop. Listener callbacks append short codes to a
 * StringBuilder, and assertions compare that log with the exact expected sequence.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioRecord;
import fm.NullableInteger;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalMediaStreamTest.Cam.class)
public class LocalMediaStreamTest
{
    @Implements(Camera.class)
    public static class Cam extends ShadowCamera
    {
        /**
         * Cleared in tearDown, since this static list would otherwise carry cameras into the next
         * test.
         */
        static final List<Camera> opened = new ArrayList<>();

        @Implementation
        protected static Camera open(int id)
        {
            Camera c = ShadowCamera.open(id);
            opened.add(c);
            return c;
        }
    }

    /**
     * Written from the source-provider callback and polled by awaitRecording, hence volatile.
     */
    private volatile AudioRecord mic;

    @Before
    public void setUp()
    {
        // Camera 0 faces back and camera 1 faces front; these surface as the names Rear Camera and
        // Front Camera and as the rear and front device numbers.
        for (int i = 0; i < 2; i++)
        {
            Camera.CameraInfo ci = new Camera.CameraInfo();
            ci.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(i, ci);
        }
        ShadowAudioRecord.setSourceProvider(r ->
        {
            mic = r;
            // Holds each source request for 5 ms before handing back an empty source.
            LockSupport.parkNanos(5_000_000);
            return new ShadowAudioRecord.AudioRecordSource() { };
        });
    }

    @After
    public void tearDown()
    {
        ShadowCamera.clearCameraInfo();
        ShadowAudioRecord.clearSource();
        Cam.opened.clear();
    }

    private static LocalStartArgs req(boolean au, boolean vi, StringBuilder log)
    {
        LocalStartArgs a = new LocalStartArgs();
        a.setAudio(au);
        a.setVideo(vi);
        a.setVideoWidth(640);
        a.setVideoHeight(480);
        a.setVideoFrameRate(15);
        a.setOnSuccess(e -> log.append("ok"));
        // Failures append only the exception message, which failStart returns for comparison.
        a.setOnFailure(e -> log.append(e.getException().getMessage()));
        return a;
    }

    private void awaitRecording()
    {
        // Recording starts asynchronously, so this polls every 2 ms and fails once 5 seconds pass
        // without the captured AudioRecord reporting RECORDSTATE_RECORDING.
        for (long end = System.currentTimeMillis() + 5000; mic == null || mic.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING; LockSupport.parkNanos(2_000_000))
        {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    // Guards the app's flow: start, pause/resume, device switching, preview mute, stop tearing down.
    @Test
    public void startControlAndStop() throws Exception
    {
        StringBuilder log = new StringBuilder();
        AudioCaptureProvider acp = new AndroidAudioCaptureProvider();
        VideoCaptureProvider vcp = new AndroidVideoCaptureProvider(RuntimeEnvironment.getApplication());
        LocalMediaStream ls = new LocalMediaStream();
        ls.setAudioCaptureProvider(acp);
        ls.setVideoCaptureProvider(vcp);
        ls.addOnAudioPaused(s -> log.append("ap "));
        ls.addOnAudioResumed(s -> log.append("ar "));
        ls.addOnVideoPaused(s -> log.append("vp "));
        ls.addOnVideoResumed(s -> log.append("vr "));
        ls.addOnVideoPreviewMuted(s -> log.append("pm "));
        ls.addOnVideoPreviewUnmuted(s -> log.append("pu "));
        ls.addOnAudioDeviceNumberChanged(e -> log.append("a" + e.getDeviceNumber() + " "));
        ls.addOnVideoDeviceNumberChanged(e -> log.append("v" + e.getLastDeviceNumber() + e.getDeviceNumber() + " "));
        ls.initialize();
        LocalStartArgs a = req(true, true, log);
        a.setVideoDeviceNumber(new NullableInteger(0));
        a.setOnSuccess(e -> log.append(e.getLocalStream() == ls).append(e.getAudio()).append(e.getVideo())
            .append(e.getVideoDeviceNumber().getValue())
            .append(e.getVideoWidth()).append(e.getVideoHeight()).append(e.getVideoFrameRate()).append(' '));
        ls.start(a);
        // Reads as: audio device event a0, video event from 0 to 0, then success with the same
        // stream (true), audio and video true, device 0, 640, 480 and 15 fps.
        assertEquals("a0 v00 truetruetrue064048015 ", log.toString());
        log.setLength(0);
        assertSame(acp, ls.getAudioTracks()[0].getAudioCaptureProvider());
        assertSame(vcp, ls.getVideoTracks()[0].getVideoCaptureProvider());
        awaitRecording();

        // Pause and resume return true only when they change state; pausing audio leaves the
        // AudioRecord uninitialized, so resuming needs a fresh wait for recording.
        assertTrue(ls.pauseAudio());
        assertFalse(ls.pauseAudio());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
        assertTrue(ls.resumeAudio());
        assertFalse(ls.resumeAudio());
        awaitRecording();
        assertTrue(ls.pauseVideo());
        assertFalse(ls.pauseVideo());
        assertTrue(ls.resumeVideo());
        assertFalse(ls.resumeVideo());

        assertEquals(1, ls.getAudioDeviceNames().length);
        assertArrayEquals(new String[] { "Rear Camera", "Front Camera" }, ls.getVideoDeviceNames());
        // With a single audio device, next stays on device 0 and no audio event shows in the log
        // below.
        ls.useNextAudioDevice();
        ls.useFrontVideoDevice();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ls.useRearVideoDevice();
        // From rear (0), two nexts step to 1 and wrap back to 0.
        ls.useNextVideoDevice();
        ls.useNextVideoDevice();
        assertEquals(0, ls.getVideoDeviceNumber());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        assertTrue(ls.muteVideoPreview());
        assertFalse(ls.muteVideoPreview());
        // Toggle returns true whichever way it flips; unmute right after it returns false because
        // the toggle has already unmuted.
        assertTrue(ls.toggleVideoPreviewMute());
        assertFalse(ls.unmuteVideoPreview());
        assertTrue(ls.toggleVideoPreviewMute() && ls.getVideoPreviewIsMuted());
        // Resuming raises a device-number event before the resumed event (a0 then ar, v00 then
        // vr), and each device switch logs the last number, then the new one.
        assertEquals("ap a0 ar vp v00 vr v01 v10 v01 v10 pm pu pm ", log.toString());

        // Stop must remove every track, detach and destroy both providers, and release the
        // AudioRecord and every camera opened.
        ls.stop();
        assertEquals(0, ls.getAudioTracks().length + ls.getVideoTracks().length);
        assertNull(ls.getAudioCaptureProvider());
        assertNull(ls.getVideoCaptureProvider());
        assertTrue(acp.getIsDestroyed() && vcp.getIsDestroyed() && !acp.getIsRunning() && !vcp.getIsRunning());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.getState());
        for (Camera c : Cam.opened)
        {
            assertTrue(shadowOf(c).isReleased());
        }
        log.setLength(0);
        // After stop, the providers' device changes must no longer reach the stream's listeners.
        acp.setDeviceNumber(1);
        vcp.setDeviceNumber(1);
        assertEquals("", log.toString());
    }

    /**
     * Starts a stream expected to fail, checks that no track or provider stays attached, and
     * returns whatever the callbacks logged.
     */
    private static String failStart(AudioCaptureProvider acp, VideoCaptureProvider vcp, boolean au, boolean vi) throws Exception
    {
        StringBuilder log = new StringBuilder();
        LocalMediaStream ls = new LocalMediaStream();
        ls.setAudioCaptureProvider(acp);
        ls.setVideoCaptureProvider(vcp);
        ls.initialize();
        ls.start(req(au, vi, log));
        assertEquals(0, ls.getAudioTracks().length + ls.getVideoTracks().length);
        assertNull(ls.getAudioCaptureProvider());
        assertNull(ls.getVideoCaptureProvider());
        return log.toString();
    }

    // Guards start's failure paths: not initialized, missing or failing providers, nothing left running.
    @Test
    public void startFailures() throws Exception
    {
        // Starting before initialize throws instead of calling onFailure.
        assertThrows(Exception.class, () -> new LocalMediaStream().start(new LocalStartArgs()));
        // With no providers the message names audio when both media are requested and video when
        // only video is.
        assertTrue(failStart(null, null, true, true).startsWith("Could not access audio device. "));
        assertTrue(failStart(null, null, false, true).startsWith("Could not access video device. "));

        AudioCaptureProvider bad = new AndroidAudioCaptureProvider()
        {
            @Override
            public boolean start()
            {
                return false;
            }
        };
        assertEquals("Could not access audio device. Audio device is unavailable.", failStart(bad, null, true, false));
        // A provider that fails to start is destroyed, not left running.
        assertTrue(bad.getIsDestroyed() && !bad.getIsRunning());

        AudioCaptureProvider acp = new AndroidAudioCaptureProvider();
        VideoCaptureProvider vbad = new AndroidVideoCaptureProvider(RuntimeEnvironment.getApplication())
        {
            @Override
            public boolean start()
            {
                return false;
            }
        };
        assertEquals("Could not access video device. Video device is unavailable.", failStart(acp, vbad, true, true));
        // Audio started fine, yet the video failure rolls it back too, destroying both.
        assertTrue(acp.getIsDestroyed() && !acp.getIsRunning());
        assertTrue(vbad.getIsDestroyed() && !vbad.getIsRunning());
    }
}
