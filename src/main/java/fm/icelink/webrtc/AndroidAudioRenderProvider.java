/*
 * Plays 16-bit PCM frames through an Android AudioTrack in streaming mode and keeps the playback
 * backlog short by dropping incoming frames. initialize must run before render, because it derives
 * the queue limits from the static maxQueueLengthMillis and starts the track. render compares the
 * samples it has written with the playback head, and once the backlog passes the maximum it
 * discards frames until playback drains it to half. destroy stops and releases the track.
 */
package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import fm.Log;

import java.util.Locale;

public class AndroidAudioRenderProvider extends AudioRenderProvider
{
    private AudioTrack _audioTrack;
    // Bytes per 16-bit PCM sample.
    private int _sampleLength = 2;
    private int _maxSamples = 0;
    private int _cutSamples = 0;
    private int _maxBytes = 0;
    /**
     * True while incoming frames are being dropped, between passing the max and falling back to
     * the cut level.
     */
    private boolean _cutting = false;
    /**
     * Per-channel samples written so far; frames dropped while cutting are not counted.
     */
    private long _writtenSamples = 0;

    /**
     * The number of milliseconds after which
     * audio output queue will be cut to its half.
     * Defaults to 250 ms.
     */
    private static int maxQueueLengthMillis = 250;

    /**
     * The limits are computed in initialize, so a new value affects only providers initialized
     * after it is set.
     */
    public static void setMaxQueueLengthMillis(int value)
    {
        maxQueueLengthMillis = value;
    }

    public static int getMaxQueueLengthMillis()
    {
        return maxQueueLengthMillis;
    }

    @Override
    public void initialize(AudioRenderInitializeArgs renderArgs) throws Exception
    {
        Log.info(String.format(Locale.getDefault(), "Audio render: %dHz, %d channels", getClockRate(), getChannels()));

        int sampleRateInHz = getClockRate();
        int audioChannelConfig = getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

        float maxQueueLengthSeconds = maxQueueLengthMillis / 1000f;
        // Queue limits derived from maxQueueLengthMillis, in per-channel samples like the buffered
        // count in render. For example, 250 ms at 48000 Hz stereo gives a max of 12000, a cut
        // level of 6000, and 48000 bytes.
        _maxSamples = (int)(getClockRate() * maxQueueLengthSeconds);
        _cutSamples = (int)(getClockRate() * maxQueueLengthSeconds / 2f);
        _maxBytes = _maxSamples * _sampleLength * getChannels();

        if (Log.getIsDebugEnabled())
        {
            Log.debug(String.format(Locale.getDefault(), "Audio render queue limits: %d max samples (%d bytes)", _maxSamples, _maxBytes));
        }

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, audioChannelConfig, audioEncoding);
        _audioTrack = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRateInHz,
            audioChannelConfig,
            audioEncoding,
            minBufferSize,
            AudioTrack.MODE_STREAM
        );

        _audioTrack.play();
    }

    @Override
    public void render(AudioBuffer frame)
    {
        if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        int playedSamples = _audioTrack.getPlaybackHeadPosition();
        long bufferedSamples = _writtenSamples - playedSamples;

        // With a max of 12000 and a cut level of 6000, a backlog of 12001 starts dropping, and
        // writing resumes only once the backlog is 6000 or less.
        if (_cutting)
        {
            if (bufferedSamples <= _cutSamples)
            {
                _cutting = false;
            }
        }
        else if (bufferedSamples > _maxSamples)
        {
            Log.debug(String.format(Locale.getDefault(), "Audio render queue exceeded %d samples. Trimming to %d samples.", _maxSamples, _cutSamples));
            _cutting = true;
        }

        if (!_cutting)
        {
            int written = _audioTrack.write(frame.getData(), frame.getIndex(), frame.getLength());
            // write reports bytes, so dividing by bytes per sample times channels gives
            // per-channel samples; for example, 3840 bytes of stereo is 960.
            _writtenSamples = _writtenSamples + (written / (_sampleLength * getChannels()));
        }
    }

    @Override
    public void destroy()
    {
        // The track is null if initialize never created it.
        if (_audioTrack != null)
        {
            _audioTrack.stop();
            _audioTrack.release();
        }
    }
}
