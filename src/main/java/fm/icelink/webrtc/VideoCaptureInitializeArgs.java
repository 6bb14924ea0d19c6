package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Settings for a video capture provider at initialization. The video fields (device, size, frame
 * rate, clock rate) sit alongside the audio settings of the same start request.
 */
public class VideoCaptureInitializeArgs
{
    private boolean _audio;

    public boolean getAudio()
    {
        return _audio;
    }

    /**
     * Starts as an empty NullableInteger rather than null, like the video device number.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();

    public NullableInteger getAudioDeviceNumber()
    {
        return _audioDeviceNumber;
    }

    private int _clockRate;

    public int getClockRate()
    {
        return _clockRate;
    }

    /**
     * Starts as an empty NullableInteger rather than null, so an unset device number reads as no
     * value. The setter can still store null.
     */
    private NullableInteger _deviceNumber = new NullableInteger();

    public NullableInteger getDeviceNumber()
    {
        return _deviceNumber;
    }

    private int _frameRate;

    public int getFrameRate()
    {
        return _frameRate;
    }

    private int _height;

    public int getHeight()
    {
        return _height;
    }

    private LocalMediaStream _localStream;

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    private int _width;

    public int getWidth()
    {
        return _width;
    }

    public void setAudio(boolean value)
    {
        _audio = value;
    }

    public void setAudioDeviceNumber(NullableInteger value)
    {
        _audioDeviceNumber = value;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public void setDeviceNumber(NullableInteger value)
    {
        _deviceNumber = value;
    }

    public void setFrameRate(int value)
    {
        _frameRate = value;
    }

    public void setHeight(int value)
    {
        _height = value;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    public void setWidth(int value)
    {
        _width = value;
    }
}
