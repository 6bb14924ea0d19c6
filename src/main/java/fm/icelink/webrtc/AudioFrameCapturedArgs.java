package fm.icelink.webrtc;

/**
 * Carries a captured audio frame, its capture provider and the peer IDs it is meant for
 * (null for every peer).
 */
public class AudioFrameCapturedArgs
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

    private AudioBuffer _buffer;

    public AudioBuffer getBuffer()
    {
        return _buffer;
    }

    public void setBuffer(AudioBuffer value)
    {
        _buffer = value;
    }

    private String[] _peerIds;

    public String[] getPeerIds()
    {
        return _peerIds;
    }

    public void setPeerIds(String[] value)
    {
        _peerIds = value;
    }
}
