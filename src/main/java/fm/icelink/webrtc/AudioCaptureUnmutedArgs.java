package fm.icelink.webrtc;

/**
 * Carries the audio capture provider for an unmute event. It is null until set.
 */
public class AudioCaptureUnmutedArgs
{
    private AudioCaptureProvider _captureProvider;

    public AudioCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }

    public void setCaptureProvider(AudioCaptureProvider value)
    {
        _captureProvider = value;
    }
}
