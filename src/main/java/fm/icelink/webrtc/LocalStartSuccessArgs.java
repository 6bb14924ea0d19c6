/*
 * Reports a successful start of local media as plain get/set fields: the request values and the
 * local stream, with no exception field and no checks.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;

/**
 * Passed to LocalStartArgs.onSuccess: the request values and the started local stream.
 */
public class LocalStartSuccessArgs
{
    /**
     * Audio and video flags start false until set.
     */
    private boolean _audio;

    public boolean getAudio()
    {
        return _audio;
    }

    public void setAudio(boolean value)
    {
        _audio = value;
    }

    private boolean _video;

    public boolean getVideo()
    {
        return _video;
    }

    public void setVideo(boolean value)
    {
        _video = value;
    }

    /**
     * Null until set, unlike the empty NullableInteger that LocalStartArgs starts with; the same
     * holds for _videoDeviceNumber.
     */
    private NullableInteger _audioDeviceNumber;

    public NullableInteger getAudioDeviceNumber()
    {
        return _audioDeviceNumber;
    }

    public void setAudioDeviceNumber(NullableInteger value)
    {
        _audioDeviceNumber = value;
    }

    private NullableInteger _videoDeviceNumber;

    public NullableInteger getVideoDeviceNumber()
    {
        return _videoDeviceNumber;
    }

    public void setVideoDeviceNumber(NullableInteger value)
    {
        _videoDeviceNumber = value;
    }

    /**
     * Width, height and frame rate start at 0 and hold whatever int is set.
     */
    private int _videoWidth;

    public int getVideoWidth()
    {
        return _videoWidth;
    }

    public void setVideoWidth(int value)
    {
        _videoWidth = value;
    }

    private int _videoHeight;

    public int getVideoHeight()
    {
        return _videoHeight;
    }

    public void setVideoHeight(int value)
    {
        _videoHeight = value;
    }

    private int _videoFrameRate;

    public int getVideoFrameRate()
    {
        return _videoFrameRate;
    }

    public void setVideoFrameRate(int value)
    {
        _videoFrameRate = value;
    }

    /**
     * Null until setLocalStream is called.
     */
    private LocalMediaStream _localStream;

    public LocalMediaStream getLocalStream()
    {
        return _localStream;
    }

    public void setLocalStream(LocalMediaStream value)
    {
        _localStream = value;
    }
}
