/*
 * Records an encoding name, clock rate and channel count together with a callback that builds a
 * codec; createCodec invokes that callback, then initializes the new codec with these three
 * values, and the key from AudioCodec.createKey doubles as the text form.
 */
package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.IntegerExtensions;

class AudioRegistration extends Registration
{
	private EmptyFunction<AudioCodec> _createCodecCallback;
	public EmptyFunction<AudioCodec> getCreateCodecCallback()
	{
		return _createCodecCallback;
	}
	public void setCreateCodecCallback(EmptyFunction<AudioCodec> value)
	{
		_createCodecCallback = value;
	}

	private int _channels;
	public int getChannels()
	{
		return _channels;
	}
	public void setChannels(int value)
	{
		_channels = value;
	}

	public String getKey() {
		return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), getChannels());
	}
	public AudioRegistration() {
		
	}
	
	public AudioCodec createCodec() throws Exception {
		AudioCodec codec = this.getCreateCodecCallback().invoke();
		codec.initialize(super.getEncodingName(), super.getClockRate(), this.getChannels());
		return codec;
	}
	public String getEncodingParameters() {
		// Channel count appears as an encoding parameter only above one, so mono yields null.
		if (this.getChannels() > 1) {
			return IntegerExtensions.toString(this.getChannels());
		}
		else {
			return null;
		}
	}
	@Override
	public String toString() {
		return getKey();
	}
}
