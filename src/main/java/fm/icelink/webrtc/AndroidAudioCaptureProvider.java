package fm.icelink.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import fm.Log;

import java.util.ArrayList;
import java.util.Locale;

public class AndroidAudioCaptureProvider extends AudioCaptureProvider
{
    // Default audio source.
    private static int defaultAudioSource;

    // Default acoustic echo cancellation.
    private static boolean defaultUseAcousticEchoCanceler;

    // Default automatic gain control.
    private static boolean defaultUseAutomaticGainControl;

    // Default noise suppressor.
    private static boolean defaultUseNoiseSuppressor;

    // Gets the default audio source.
    public static int getDefaultAudioSource()
    {
        return defaultAudioSource;
    }

    // Sets the default audio source.
    public static void setDefaultAudioSource(int value)
    {
        defaultAudioSource = value;
    }

    // Gets the default for the use of the acoustic echo canceler.
    public static boolean getDefaultUseAcousticEchoCanceler()
    {
        return defaultUseAcousticEchoCanceler;
    }

    // Sets the default for the use of the acoustic echo canceler.
    public static void setDefaultUseAcousticEchoCanceler(boolean value)
    {
        defaultUseAcousticEchoCanceler = value;
    }

    // Gets the default for the use of the automatic gain control.
    public static boolean getDefaultUseAutomaticGainControl()
    {
        return defaultUseAutomaticGainControl;
    }

    // Sets the default for the use of the automatic gain control.
    public static void setDefaultUseAutomaticGainControl(boolean value)
    {
        defaultUseAutomaticGainControl = value;
    }

    // Gets the default for the use of the noise suppressor.
    public static boolean getDefaultUseNoiseSuppressor()
    {
        return defaultUseNoiseSuppressor;
    }

    // Sets the default for the use of the noise suppressor.
    public static void setDefaultUseNoiseSuppressor(boolean value)
    {
        defaultUseNoiseSuppressor = value;
    }

    // The audio source.
    private int _audioSource;

    // Gets the audio source.
    public int getAudioSource()
    {
        return _audioSource;
    }

    // Sets the audio source.
    public void setAudioSource(int value)
    {
        _audioSource = value;
    }

    // Whether to use the acoustic echo canceler.
    private boolean _useAcousticEchoCanceler;

    // Gets whether to use the acoustic echo canceler.
    public boolean getUseAcousticEchoCanceler()
    {
        return _useAcousticEchoCanceler;
    }

    // Sets whether to use the acoustic echo canceler.
    public void setUseAcousticEchoCanceler(boolean value)
    {
        _useAcousticEchoCanceler = value;
    }

    // Whether to use the automatic gain control.
    private boolean _useAutomaticGainControl;

    // Gets whether to use the automatic gain control.
    public boolean getUseAutomaticGainControl()
    {
        return _useAutomaticGainControl;
    }

    // Sets whether to use the automatic gain control.
    public void setUseAutomaticGainControl(boolean value)
    {
        _useAutomaticGainControl = value;
    }

    // Whether to use the noise suppressor.
    private boolean _useNoiseSuppressor;

    // Gets whether to use the noise suppressor.
    public boolean getUseNoiseSuppressor()
    {
        return _useNoiseSuppressor;
    }

    // Sets whether to use the noise suppressor.
    public void setUseNoiseSuppressor(boolean value)
    {
        _useNoiseSuppressor = value;
    }

    // Static constructor.
    static
    {
        // VOICE_COMMUNICATION exists only from API 11, so older devices fall back to MIC.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            defaultAudioSource = MediaRecorder.AudioSource.MIC;
        }
        else
        {
            defaultAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }

        defaultUseAcousticEchoCanceler = true;
        defaultUseAutomaticGainControl = true;
        defaultUseNoiseSuppressor = true;
    }

    /**
     * Creates an Android audio capture provider.
     */
    public AndroidAudioCaptureProvider()
    {
        // The static defaults are copied at construction. Changing them later does not affect
        // providers that already exist.
        setAudioSource(getDefaultAudioSource());
        setUseAcousticEchoCanceler(getDefaultUseAcousticEchoCanceler());
        setUseAutomaticGainControl(getDefaultUseAutomaticGainControl());
        setUseNoiseSuppressor(getDefaultUseNoiseSuppressor());
    }

    /**
     * Initialize the capture provider.
     */
    @Override
    public void initialize(AudioCaptureInitializeArgs captureArgs)
    {

    }

    private Thread _thread = null;
    private volatile boolean _threadActive = true;
    private AudioRecord _audioRecord = null;
    private Resampler _resampler = null;
    // The effects created for the recorder, released with it.
    private ArrayList<AudioEffect> _effects = new ArrayList<AudioEffect>();

    /**
     * Start the capture provider.
     */
    @Override
    public boolean start()
    {
        // The desired rate and channel count are tried first, then common fallbacks. A value equal
        // to a fallback is simply tried twice. For example, desired 48000 Hz mono tries 48000/1,
        // 48000/2, 48000/1, then moves on to 44100.
        int[] possibleClockRates = new int[] { getDesiredClockRate(), 48000, 44100, 16000, 8000 };
        int[] possibleChannels = new int[] { getDesiredChannels(), 2, 1 };

        // The outer loop runs over rates, so every channel count is tried at one rate before a
        // lower rate is tried. The first combination that starts wins. False means none of them
        // started.
        for (int clockRate : possibleClockRates)
        {
            for (int channels : possibleChannels)
            {
                try
                {
                    startInternal(clockRate, channels);

                    Log.info(String.format(Locale.getDefault(), "Audio capture: %dHz, %d channels", clockRate, channels));

                    return true;
                }
                catch (Exception ex)
                {
                    Log.error(String.format(Locale.getDefault(), "Audio capture format not supported: %dHz, %d channels", clockRate, channels));
                }
            }
        }

        return false;
    }

    /**
     * Opens the recorder, attaches the optional effects, starts recording and launches the read
     * thread. Any exception here makes start() try the next format.
     */
    private boolean startInternal(int clockRate, int channels) throws Exception
    {
        int audioChannelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

        // A zero minimum buffer size is treated as an unsupported format, so the caller moves on.
        final int bufferSizeInBytes = AudioRecord.getMinBufferSize(clockRate, audioChannelConfig, audioEncoding);
        if (bufferSizeInBytes == 0)
        {
            throw new Exception("Audio capture min buffer size must be greater than 0.");
        }

        _audioRecord = new AudioRecord(
            _audioSource,
            clockRate,
            audioChannelConfig,
            audioEncoding,
            bufferSizeInBytes
        );

        // Acoustic echo canceler.
        try
        {
            if (getUseAcousticEchoCanceler() && AcousticEchoCanceler.isAvailable())
            {
                AcousticEchoCanceler fx = AcousticEchoCanceler.create(_audioRecord.getAudioSessionId());
                if (fx != null)
                {
                    _effects.add(fx);
                    // Some devices enable the effect already. The second getEnabled check reports
                    // whether enabling actually took.
                    if (!fx.getEnabled())
                    {
                        fx.setEnabled(true);
                    }

                    if (fx.getEnabled())
                    {
                        Log.info("Acoustic echo canceler is active.");
                    }
                    else
                    {
                        Log.warn("Acoustic echo canceler was created, but could not be enabled.");
                    }
                }
                else
                {
                    Log.warn("Acoustic echo canceler is available, but could not be created.");
                }
            }
            else
            {
                Log.info("Acoustic echo canceler is not available.");
            }
        }
        catch (Exception ex)
        {
            Log.error("Acoustic echo canceler could not be enabled.", ex);
        }

        // Automatic gain control.
        try
        {
            if (getUseAutomaticGainControl() && AutomaticGainControl.isAvailable())
            {
                AutomaticGainControl fx = AutomaticGainControl.create(_audioRecord.getAudioSessionId());
                if (fx != null)
                {
                    _effects.add(fx);
                    if (!fx.getEnabled())
                    {
                        fx.setEnabled(true);
                    }

                    if (fx.getEnabled())
                    {
                        Log.info("Automatic gain control is active.");
                    }
                    else
                    {
                        Log.warn("Automatic gain control was created, but could not be enabled.");
                    }
                }
                else
                {
                    Log.warn("Automatic gain control is available, but could not be created.");
                }
            }
            else
            {
                Log.info("Automatic gain control is not available.");
            }
        }
        catch (Exception ex)
        {
            Log.error("Automatic gain control could not be enabled.", ex);
        }

        // Noise suppressor.
        try
        {
            if (getUseNoiseSuppressor() && NoiseSuppressor.isAvailable())
            {
                NoiseSuppressor fx = NoiseSuppressor.create(_audioRecord.getAudioSessionId());
                if (fx != null)
                {
                    _effects.add(fx);
                    if (!fx.getEnabled())
                    {
                        fx.setEnabled(true);
                    }

                    if (fx.getEnabled())
                    {
                        Log.info("Noise suppressor is active.");
                    }
                    else
                    {
                        Log.warn("Noise suppressor was created, but could not be enabled.");
                    }
                }
                else
                {
                    Log.warn("Noise suppressor is available, but could not be created.");
                }
            }
            else
            {
                Log.info("Noise suppressor is not available.");
            }
        }
        catch (Exception ex)
        {
            Log.error("Noise suppressor could not be enabled.", ex);
        }

        try
        {
            _audioRecord.startRecording();
        }
        catch (Exception ex)
        {
            // A recorder that fails to start is released, with its effects, before the next
            // format is tried.
            releaseEffects();
            _audioRecord.release();
            _audioRecord = null;
            throw ex;
        }

        // A resampler is created only when the device rate differs from the desired rate.
        // Otherwise it is null for resampleAndConvert, also after an earlier start that needed one.
        _resampler = null;
        if (clockRate != getDesiredClockRate())
        {
            _resampler = new Resampler(clockRate, getDesiredClockRate());
        }

        // This provider exposes a single device, matching the one name returned by getDeviceNames.
        setDeviceNumber(0);

        _thread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                // The read loop runs at urgent-audio priority. The check skips the call when the
                // thread already has it.
                if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
                {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                }

                // Size of the read buffer, never below the recorder's minimum. For example, 2
                // channels at 48000 Hz gives 9600, raised to bufferSizeInBytes if that is larger.
                int byteLength = (int)(channels * clockRate * 0.1f);
                if (byteLength < bufferSizeInBytes)
                {
                    byteLength = bufferSizeInBytes;
                }

                byte[] data = new byte[byteLength];
                int bytesRead = 0;
                while (_threadActive)
                {
                    // Reading into a byte array returns a byte count, and that count bounds the
                    // AudioBuffer. Nothing is raised when the result is zero. A negative result is
                    // an error code that every later read repeats, so the loop ends.
                    bytesRead = _audioRecord.read(data, 0, byteLength);
                    if (bytesRead < 0)
                    {
                        break;
                    }
                    if (bytesRead > 0)
                    {
                        try
                        {
                            AudioBuffer frame = new AudioBuffer(data, 0, bytesRead);

                            // Resamples from the capture rate and converts from the captured
                            // channel count to the desired one. Only a successful conversion
                            // raises a frame. Failures are logged per frame and the loop keeps
                            // reading.
                            if (AudioCodec.resampleAndConvert(frame, _resampler, true, channels, getDesiredChannels()))
                            {
                                raiseFrame(frame);
                            }
                            else
                            {
                                Log.error("Could not resample/convert captured Android audio.");
                            }
                        }
                        catch (Exception ex)
                        {
                            Log.error("Could not resample/convert captured Android audio.", ex);
                        }
                    }
                }
            }
        });

        _threadActive = true;

        _thread.start();

        return true;
    }

    /**
     * Stop the capture provider.
     */
    @Override
    public void stop()
    {
        _threadActive = false;

        // A null recorder means start never reached construction, or an earlier stop released it,
        // so there is nothing to release.
        if (_audioRecord != null)
        {
            _audioRecord.stop();

            // Stopping the recorder ends a blocked read. The read thread is waited for before the
            // recorder is released, so the next start leaves exactly one thread reading.
            try
            {
                if (_thread != null)
                {
                    _thread.join();
                }
            }
            catch (InterruptedException ex)
            {
                Log.error("Interrupted while waiting for the audio capture thread to end.", ex);
            }
            releaseEffects();
            _audioRecord.release();
            _audioRecord = null;
        }
    }

    private void releaseEffects()
    {
        for (AudioEffect fx : _effects)
        {
            fx.release();
        }
        _effects.clear();
    }

    /**
     * Destroy the capture provider.
     */
    @Override
    public void destroy()
    {

    }

    /**
     * Gets the device names of the capture provider.
     */
    @Override
    public String[] getDeviceNames()
    {
        return new String[] { getLabel() };
    }

    /**
     * Get the label of the capture provider.
     */
    @Override
    public String getLabel()
    {
        // Known sources get readable names. Any other source shows its numeric value.
        if (_audioSource == MediaRecorder.AudioSource.MIC)
        {
            return "Android Microphone (Mic)";
        }
        else if (_audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        {
            return "Android Microphone (Voice Communication)";
        }
        else
        {
            return "Android Microphone (" + _audioSource + ")";
        }
    }
}
