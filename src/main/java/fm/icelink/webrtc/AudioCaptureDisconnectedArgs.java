/*
 * Event arguments carrying the audio capture provider that reported a disconnect, through a single
 * get/set property.
 */
package fm.icelink.webrtc;

public class AudioCaptureDisconnectedArgs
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
