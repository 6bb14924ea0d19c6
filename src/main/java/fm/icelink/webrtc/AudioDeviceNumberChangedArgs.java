/*
 * Each getter returns what its setter last stored, with no checks or copies, and the fields start
 * as null and 0, so an unset device number reads as 0 and can't be told apart from device 0.
 */
package fm.icelink.webrtc;

/**
 * Carries the audio capture provider and its previous and new device numbers.
 */
public class AudioDeviceNumberChangedArgs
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

    /**
     * The number from before the change; _deviceNumber holds the new one, and the two may be
     * equal.
     */
    private int _lastDeviceNumber;

    public int getLastDeviceNumber()
    {
        return _lastDeviceNumber;
    }

    public void setLastDeviceNumber(int value)
    {
        _lastDeviceNumber = value;
    }

    private int _deviceNumber;

    public int getDeviceNumber()
    {
        return _deviceNumber;
    }

    public void setDeviceNumber(int value)
    {
        _deviceNumber = value;
    }
}
