/*
 * Mutable settings bag for audio capture initialization. It carries the channel count, clock rate,
 * audio device number, local stream, a video flag and video device, frame rate and size, each
 * through a plain getter and setter.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;

public class AudioCaptureInitializeArgs
{
    private int _channels;

    public int getChannels()
    {
        return _channels;
    }

    private int _clockRate;

    public int getClockRate()
    {
        return _clockRate;
    }

    /**
     * Starts as a fresh NullableInteger rather than null, so it can be read before any setter
     * runs; the setter may replace it with null.
     */
    private NullableInteger _deviceNumber = new NullableInteger();

    public NullableInteger getDeviceNumber()
    {
        return _deviceNumber;
    }

    private LocalMediaStream _localStream;

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    /**
     * A flag alone; nothing in this class ties it to the video fields below.
     */
    private boolean _video;

    public boolean getVideo()
    {
        return _video;
    }

    /**
     * Like the audio device number, it starts as an empty NullableInteger rather than null.
     */
    private NullableInteger _videoDeviceNumber = new NullableInteger();

    public NullableInteger getVideoDeviceNumber()
    {
        return _videoDeviceNumber;
    }

    private int _videoFrameRate;

    public int getVideoFrameRate()
    {
        return _videoFrameRate;
    }

    private int _videoHeight;

    public int getVideoHeight()
    {
        return _videoHeight;
    }

    private int _videoWidth;

    public int getVideoWidth()
    {
        return _videoWidth;
    }

    public void setChannels(int value)
    {
        _channels = value;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    public void setDeviceNumber(NullableInteger value)
    {
        _deviceNumber = value;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }

    public void setVideo(boolean value)
    {
        _video = value;
    }

    public void setVideoDeviceNumber(NullableInteger value)
    {
        _videoDeviceNumber = value;
    }

    public void setVideoFrameRate(int value)
    {
        _videoFrameRate = value;
    }

    public void setVideoHeight(int value)
    {
        _videoHeight = value;
    }

    public void setVideoWidth(int value)
    {
        _videoWidth = value;
    }
}
