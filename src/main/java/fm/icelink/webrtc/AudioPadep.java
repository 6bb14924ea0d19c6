/*
 * Yields RTP timestamps, each call returning the previous value.
 */
package fm.icelink.webrtc;

public abstract class AudioPadep extends Padep
{
	private int _timestamp = 0;

	protected AudioPadep() {}

	static final int msPerChunk = 20;

	@Override
	public long getNextTimestamp(int clockRate)
	{
		int oldTimestamp = _timestamp;
		// At 48000 Hz each call advances 960 ticks.
		_timestamp = _timestamp + msPerChunk * clockRate / 1000;
		return oldTimestamp;
	}

}
