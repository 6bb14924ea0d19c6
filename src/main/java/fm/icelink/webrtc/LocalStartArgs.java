/*
 * Carries the settings and callbacks for starting local media as independent get/set pairs with no
 * checks, no links between fields and no required call order; whatever a caller sets is read back
 * unchanged.
 */
package fm.icelink.webrtc;

import fm.NullableInteger;
import fm.SingleAction;

/**
 * The request to LocalMediaStream.start: which media to start, on which devices, at what video
 * size and frame rate, and the callbacks for the outcome. Device numbers start empty.
 */
public class LocalStartArgs
{
    /**
     * False until set, like _video; the two flags are not checked against each other, so both may
     * be false at once.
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
     * The setter replaces this empty holder outright, so passing null makes getAudioDeviceNumber
     * return null rather than an empty value; the same holds for _videoDeviceNumber.
     */
    private NullableInteger _audioDeviceNumber = new NullableInteger();

    public NullableInteger getAudioDeviceNumber()
    {
        return _audioDeviceNumber;
    }

    public void setAudioDeviceNumber(NullableInteger value)
    {
        _audioDeviceNumber = value;
    }

    private NullableInteger _videoDeviceNumber = new NullableInteger();

    public NullableInteger getVideoDeviceNumber()
    {
        return _videoDeviceNumber;
    }

    public void setVideoDeviceNumber(NullableInteger value)
    {
        _videoDeviceNumber = value;
    }

    /**
     * Width, height and frame rate start at 0 and accept any int, zero or negative included, with
     * no check between them.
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
     * Both callbacks stay null until a setter fills them.
     */
    private SingleAction<LocalStartSuccessArgs> _onSuccess;

    public SingleAction<LocalStartSuccessArgs> getOnSuccess()
    {
        return _onSuccess;
    }

    public void setOnSuccess(SingleAction<LocalStartSuccessArgs> value)
    {
        _onSuccess = value;
    }

    private SingleAction<LocalStartFailureArgs> _onFailure;

    public SingleAction<LocalStartFailureArgs> getOnFailure()
    {
        return _onFailure;
    }

    public void setOnFailure(SingleAction<LocalStartFailureArgs> value)
    {
        _onFailure = value;
    }
}
