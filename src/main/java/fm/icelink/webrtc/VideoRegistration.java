package fm.icelink.webrtc;

import fm.EmptyFunction;

class VideoRegistration extends Registration
{
	private EmptyFunction<VideoCodec> _createCodecCallback;
	public EmptyFunction<VideoCodec> getCreateCodecCallback()
	{
		return _createCodecCallback;
	}
	public void setCreateCodecCallback(EmptyFunction<VideoCodec> value)
	{
		_createCodecCallback = value;
	}

	public String getKey() {
		return VideoCodec.createKey(super.getEncodingName(), super.getClockRate());
	}
	public VideoRegistration() {
		
	}
	
	/**
	 * The codec callback must be set. The codec is initialized with this registration's name and
	 * rate, and is returned even if initialize reports false.
	 */
	public VideoCodec createCodec() throws Exception {
		VideoCodec codec = this.getCreateCodecCallback().invoke();
		codec.initialize(super.getEncodingName(), super.getClockRate());
		return codec;
	}
	/**
	 * Video registrations carry no encoding parameters.
	 */
	public String getEncodingParameters() {
		return null;
	}
	@Override
	public String toString() {
		return getKey();
	}
}
