/*
 * Holds the event data that VideoCaptureProvider.setDeviceNumber fills in and passes to the
 * device-number-changed handlers.
 */
package fm.icelink.webrtc;

/**
 * Carries the video capture provider and its previous and new device numbers.
 */
public class VideoDeviceNumberChangedArgs
{
    private VideoCaptureProvider _captureProvider;

    public VideoCaptureProvider getCaptureProvider()
    {
        return _captureProvider;
    }

    public void setCaptureProvider(VideoCaptureProvider value)
    {
        _captureProvider = value;
    }

    /**
     * Set from the provider's number before the change; it can equal the new number, since the
     * event fires even when the number is unchanged.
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
