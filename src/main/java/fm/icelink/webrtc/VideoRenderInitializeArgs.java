package fm.icelink.webrtc;

/**
 * Input to VideoRenderProvider.initializeInternal, which copies the clock rate into the provider
 * before calling initialize().
 */
public class VideoRenderInitializeArgs
{
	private LocalMediaStream _localStream;
	public LocalMediaStream getLocalStream()
	{
		return _localStream;
	}
	public void setLocalStream(LocalMediaStream value)
	{
		_localStream = value;
	}

	private MediaStream _remoteStream;
	public MediaStream getRemoteStream()
	{
		return _remoteStream;
	}
	public void setRemoteStream(MediaStream value)
	{
		_remoteStream = value;
	}

	private int _clockRate;
	public int getClockRate()
	{
		return _clockRate;
	}
	public void setClockRate(int value)
	{
		_clockRate = value;
	}
}
