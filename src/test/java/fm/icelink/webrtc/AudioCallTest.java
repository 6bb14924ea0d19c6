/*
 * End-to-end calls between two in-process Links: a shadowed microphone produces a 1 kHz sine at
 * 48000 Hz stereo, and a listener records every AudioTrack write with its format. Tests either
 * follow the README setup or use call(), then assertToneHeard checks that the latest write is 8000
 * Hz mono with the tone's zero-crossing rate and loudness. The fields are shared between the tests
 * and call(). tearDown closes link and stops caller, so every test must leave both set.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import fm.icelink.Link;
import fm.icelink.Stream;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class AudioCallTest
{
    // What the speakers play: every AudioTrack write, with its format.
    private final List<byte[]> played = new ArrayList<byte[]>();
    private final List<AudioFormat> formats = new ArrayList<AudioFormat>();
    /**
     * Counts microphone reads so the test can check reading stops after hanging up; volatile
     * because a capture thread increments it.
     */
    private volatile int reads;
    private LocalMediaStream caller;
    private AudioStream callerAudio;
    private AudioStream peerAudio;
    private AndroidAudioRenderProvider peerSpeaker;
    private Link link;
    private Link peerLink;
    /**
     * Payload type of the last RTP packet the peer received; -1 until one arrives.
     */
    private volatile int payloadType = -1;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) ->
    {
        // Locked because writes arrive from render threads while the test reads the lists.
        synchronized (played)
        {
            // Cloned so a later write into the same array cannot change what was recorded.
            played.add(data.clone());
            formats.add(format);
        }
    };

    @Before
    public void setUp()
    {
        // A 1 kHz tone at 48000 Hz stereo, paced like a microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            private long n;

            @Override
            public int readInByteArray(byte[] data, int offset, int length, boolean blocking)
            {
                reads++;
                sleep(20);
                // Each 4-byte frame holds one stereo sample with the same value in both channels;
                // n runs across reads so the sine stays continuous.
                for (int i = offset; i + 4 <= offset + length; i += 4, n++)
                {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * n / 48000.0));
                    SoundUtility.writePcmShort(s, data, i);
                    SoundUtility.writePcmShort(s, data, i + 2);
                }
                // Only whole 4-byte frames are reported as read.
                return length - length % 4;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() throws Exception
    {
        link.close();
        caller.stop();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        ShadowCamera.clearCameraInfo();
    }

    // The README's example: the peer's speaker plays the microphone's tone as PCMU, and hanging up
    // stops the audio and releases the microphone.
    @Test
    public void readmeExamplePlacesACall() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // A camera must exist, because the README setup also starts video.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        FrameLayout container = new FrameLayout(context);
        View remoteView = new View(context);

        DefaultProviders.setAndroidContext(context);

        LocalMediaStream localMedia = caller = new LocalMediaStream();
        localMedia.setAudioCaptureProvider(new AndroidAudioCaptureProvider());
        localMedia.setVideoCaptureProvider(new AndroidVideoCaptureProvider());
        localMedia.setCreateAudioRenderProvider(() -> new AndroidAudioRenderProvider());
        localMedia.initialize();

        LocalStartArgs startArgs = new LocalStartArgs();
        startArgs.setAudio(true);
        startArgs.setVideo(true);
        startArgs.setVideoWidth(640);
        startArgs.setVideoHeight(480);
        startArgs.setVideoFrameRate(15);
        startArgs.setOnFailure(e -> fm.Log.error("Could not start local media.", e.getException()));
        localMedia.start(startArgs);

        LocalMediaStream peerMedia = new LocalMediaStream();
        // The peer captures nothing; it only builds a speaker, kept so the test can check it is
        // destroyed.
        peerMedia.setCreateAudioRenderProvider(() -> peerSpeaker = new AndroidAudioRenderProvider());

        link = new Link("peer", new Stream[] { new AudioStream(localMedia), new VideoStream(localMedia) });
        Link peer = new Link("me", new Stream[] { new AudioStream(peerMedia), new VideoStream(peerMedia) });
        link.connect(peer);

        AndroidLayoutManager layoutManager = new AndroidLayoutManager(container);
        layoutManager.setLocalVideoControl(localMedia.getVideoCaptureProvider().getPreviewControl());
        layoutManager.addRemoteVideoControl(link.getPeerId(), remoteView);
        // Runs layout work posted to the main looper before the view count is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertToneHeard();
        // The container's first child holds both the local preview and the remote view.
        assertEquals(2, ((ViewGroup) container.getChildAt(0)).getChildCount());

        link.close();
        localMedia.stop();
        assertTrue(peerSpeaker.getIsDestroyed());
        int count = playedCount();
        int readCount = reads;
        sleep(200);
        assertEquals("nothing is played after hanging up", count, playedCount());
        // One more read is allowed, since a read may be in progress when stop is called.
        assertTrue("the microphone stops", reads <= readCount + 1);
    }

    // A call with PCMA: a preferred registration is offered first and carries the call.
    @Test
    public void preferredPcmaCarriesTheCall() throws Exception
    {
        // Registers PCMA with payload type 8 as preferred.
        AudioStream.registerCodec("PCMA", 8000, 1, 8, () -> new PcmaCodec(), true);
        try
        {
            call();
            assertToneHeard();
            assertEquals(AudioStream.getPcmaPayloadType(), payloadType);
        }
        finally
        {
            // Registration is process-wide, so PCMA is registered again as not preferred for the
            // tests that follow.
            AudioStream.registerCodec("PCMA", 8000, 1, 8, () -> new PcmaCodec(), false);
        }
    }

    // The stream's options act on a running call: capture and render mute send and play silence,
    // bypass sends the microphone's raw bytes, randomized order still delivers, drop 100 sends nothing.
    @Test
    public void streamOptionsAct() throws Exception
    {
        // Set before call() so call() uses this stream, with randomized packet order, instead of
        // building one.
        callerAudio = new AudioStream(caller = new LocalMediaStream());
        callerAudio.setRandomizePacketOrder(true);
        call();
        assertToneHeard();
        assertEquals(AudioStream.getPcmuPayloadType(), payloadType);

        caller.getAudioCaptureProvider().mute();
        waitFor("capture mute plays silence", () -> isSilent(lastPlayed()));
        caller.getAudioCaptureProvider().unmute();
        waitFor("capture unmuted", () -> !isSilent(lastPlayed()));
        peerSpeaker.mute();
        waitFor("render mute plays silence", () -> isSilent(lastPlayed()));
        peerSpeaker.unmute();

        callerAudio.setBypassCodec(true);
        peerAudio.setBypassCodec(true);
        // With the codec bypassed the bytes are not resampled, so each played write is the much
        // larger raw 48 kHz stereo chunk.
        waitFor("bypass sends the raw 48 kHz stereo bytes", () -> lastPlayed().length == 24000);
        byte[] raw = lastPlayed();
        // Bytes 400 and 402 are the left and right halves of one frame, equal because the source
        // writes both channels alike.
        assertEquals(SoundUtility.readPcmShort(raw, 400), SoundUtility.readPcmShort(raw, 402));
        link.close();
        caller.stop();

        // Cleared so the count below covers only the second call.
        clearPlayed();
        callerAudio = new AudioStream(caller = new LocalMediaStream());
        callerAudio.setDropPacketProbability(100);
        call();
        sleep(300);
        // With a drop probability of 100, no audio reaches the peer's speaker.
        assertEquals(0, playedCount());
    }

    // An audio call from the caller (a new one unless the test built it with its stream) to a
    // listening peer.
    private void call() throws Exception
    {
        if (caller == null)
        {
            caller = new LocalMediaStream();
            callerAudio = new AudioStream(caller);
        }
        caller.setAudioCaptureProvider(new AndroidAudioCaptureProvider());
        caller.setCreateAudioRenderProvider(() -> new AndroidAudioRenderProvider());
        caller.initialize();
        LocalStartArgs startArgs = new LocalStartArgs();
        startArgs.setAudio(true);
        caller.start(startArgs);
        LocalMediaStream peerMedia = new LocalMediaStream();
        peerMedia.setCreateAudioRenderProvider(() -> peerSpeaker = new AndroidAudioRenderProvider());
        peerAudio = new AudioStream(peerMedia);
        link = new Link("peer", new Stream[] { callerAudio });
        peerLink = new Link("me", new Stream[] { peerAudio });
        // Records the payload type of each RTP packet the peer receives, checked against the codec
        // expected to carry the call.
        peerLink.addOnReceiveRTP(e -> payloadType = e.getPacket().getPayloadType());
        link.connect(peerLink);
    }

    // The tone arrives at 8000 Hz mono: about one zero crossing every 4 samples, and loud.
    private void assertToneHeard()
    {
        // Twenty writes give the call time to settle before the last one is sampled.
        waitFor("audio played", () -> playedCount() >= 20);
        synchronized (played)
        {
            AudioFormat format = formats.get(formats.size() - 1);
            assertEquals(8000, format.getSampleRate());
            assertEquals(1, format.getChannelCount());
        }
        short[] samples = AudioBuffer.shortFromBinary(lastPlayed());
        int crossings = 0;
        long energy = 0;
        for (int i = 1; i < samples.length; i++)
        {
            if ((samples[i - 1] < 0) != (samples[i] < 0))
            {
                crossings++;
            }
            energy += (long) samples[i] * samples[i];
        }
        // At 8000 Hz a 1 kHz tone has 8 samples per cycle and 2 crossings per cycle, so length/4
        // crossings, within 5%.
        assertEquals(samples.length / 4.0, crossings, samples.length / 20.0);
        // The source's amplitude of 8000 gives an RMS near 5657; more than 4000 shows the tone was
        // not attenuated or muted.
        assertTrue(Math.sqrt(energy / (double) samples.length) > 4000);
    }

    private int playedCount()
    {
        synchronized (played)
        {
            return played.size();
        }
    }

    private byte[] lastPlayed()
    {
        synchronized (played)
        {
            // An empty array when nothing has played, which isSilent treats as not silent.
            return played.isEmpty() ? new byte[0] : played.get(played.size() - 1);
        }
    }

    private void clearPlayed()
    {
        synchronized (played)
        {
            played.clear();
            formats.clear();
        }
    }

    private static boolean isSilent(byte[] data)
    {
        for (byte b : data)
        {
            if (b != 0)
            {
                return false;
            }
        }
        // Empty data is not silent, so waits on silence cannot pass before anything plays.
        return data.length > 0;
    }

    private static void waitFor(String what, BooleanSupplier condition)
    {
        // Fails with the given message if the condition does not hold within 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue(what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
            // Rethrown unchecked so the helper can be called inside lambdas.
            throw new RuntimeException(ex);
        }
    }
}
