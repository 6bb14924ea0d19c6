package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

/**
 * Base for audio codecs. It cuts captured PCM into fixed-size packets, resamples and converts
 * channels to the codec's format, then hands each packet to encode().
 */
public abstract class AudioCodec extends Codec
{
	/**
	 * Creates a unique key out of the given encoding name, clock rate and channel count.
	 * @param encodingName The name of the encoding.
	 * @param clockRate The clock rate of the encoding.
	 * @param channelCount The channel count of the encoding.
	 * @return The result.
	 */
	public static String createKey(String encodingName, int clockRate, int channelCount)
	{
		// Encoding names are uppercased so keys match regardless of case, e.g. ("opus", 48000, 2)
		// gives "OPUS:48000:2".
		return StringExtensions.format("{0}:{1}:{2}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate), IntegerExtensions.toString(channelCount));
	}
		
	/**
	 * Captured audio is assumed to be 48000 Hz stereo; packet sizing and resampling are both
	 * computed from these values.
	 */
	private static int __captureClockRate = 48000;
	/**
	 * Gets the clock rate of the default capture device.
	 * @return The result.
	 */
	public static int getCaptureClockRate() {
		return __captureClockRate;
	}
	
	private static int __captureChannels = 2;
	/**
	 * Gets the number of channels of the default capture device.
	 * @return The result.
	 */
	public static int getCaptureChannels() {
		return __captureChannels;
	}
	
	private int _bytesPerSample;
	public int getBytesPerSample() {
		return _bytesPerSample;
	}		
	private void setBytesPerSample(int value) {
		_bytesPerSample = value;
	}
	private int _channels;
	public int getChannels()
	{
		return _channels;
	}
	private void setChannels(int value)
	{
		_channels = value;
	}
	public String getKey()
	{
		return createKey(super.getEncodingName(), super.getClockRate(), getChannels());
	}
	private int _packetSize;
	public int getPacketSize() {
		return _packetSize;
	}
	private void setPacketSize(int value) {
		_packetSize = value;
	}
	private int _packetTime;
	public int getPacketTime() {
		return _packetTime;
	}
	private void setPacketTime(int value) {
		_packetTime = value;
	}
	private static int _millisecondsPerSecond = 1000;
	private byte[] _packetOverflow = null;
	private int _packetOverflowLength = 0;
	private Resampler _resampler;
	Resampler getResampler()
	{
		return _resampler;
	}
	private void setResampler(Resampler value)
	{
		_resampler = value;
	}
	
	public AudioCodec(int packetTime) {
		this(packetTime, 2);
	}
	
	public AudioCodec(int packetTime, int bytesPerSample) {
		this.setPacketTime(packetTime);
		this.setBytesPerSample(bytesPerSample);
		
		if (this.getPacketTime() > 0 && this.getBytesPerSample() > 0)
		{
			// The division comes last so integer truncation happens once. For 20 ms at 2 bytes per
			// sample: 48000*2*2*20/1000 = 3840 bytes.
			this.setPacketSize(AudioCodec.getCaptureClockRate() * AudioCodec.getCaptureChannels() * this.getBytesPerSample() * this.getPacketTime() / _millisecondsPerSecond);
			_packetOverflow = new byte[this.getPacketSize()];
		}
		else
		{
			// A size of 0 means each captured frame is encoded whole, without splitting or
			// carry-over.
			this.setPacketSize(0);
		}
	}
	
	// Publics
	
	/**
	 * Decode the next frame.
	 * @param encodedFrame An encoded frame.
	 * @return The decoded audio buffer.
	 */
	public abstract AudioBuffer decode(byte[] encodedFrame);
		
	/**
	 * Returns null while __destroying is set or when decode throws; __decoding is cleared on every
	 * path.
	 */
	AudioBuffer decodeInternal(byte[] encodedFrame) {
		__decoding = true;

		try
		{
			if (__destroying) {
				return null;
			}

			return decode(encodedFrame);
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not decode audio frame ({0}).", getKey()), ex);
			return null;
		}
		finally
		{
			__decoding = false;
		}
	}

	/**
	 * Extracts the encoded frame from the next depacketized buffer.
	 * @param packet
	 * @return The result.
	 */
	public abstract byte[] depacketize(RTPPacket packet);

	/**
	 * Encode the next frame.
	 * @param frame The next frame.
	 * @return The encoded frame or null if the encoded frame is not yet ready.
	 */
	public abstract byte[] encode(AudioBuffer frame);
		
	/**
	 * Returns null when the buffered bytes are still short of one packet, while destroying, or on
	 * error. Otherwise it returns one entry per full packet, and leftover bytes are kept for the
	 * next call. An entry can be null when encode() has no frame ready.
	 */
	byte[][] encodeInternal(AudioBuffer frame) throws Exception {
		__encoding = true;

		try
		{
			if (!__destroying)
			{
				int packetSize = getPacketSize();

				if (packetSize == 0)
				{
					return new byte[][] {this.resampleAndEncode(frame)};
				}
				else
				{
					byte[] frameData = frame.getData();
					int frameIndex = frame.getIndex();
					int frameLength = frame.getLength();

					// Append packet overflow if any.
					if (_packetOverflowLength + frameLength < packetSize)
					{
						BitAssistant.copy(frameData, frameIndex, _packetOverflow, _packetOverflowLength, frameLength);
						_packetOverflowLength += frameLength;
						return null;
					}

					//Get array size.
					int numEncodedFrames = (int)MathAssistant.floor((frameLength + _packetOverflowLength)/ (float)this.getPacketSize());
					int currentEncodedFrame = 0;

					byte[][] encodedFrames = new byte[numEncodedFrames][];

					//Add overflow.
					if (_packetOverflowLength > 0)
					{
						//Get overflow length.
						int overflowLength = _packetOverflowLength;

						//Copy overflow into new buffer.
						byte[] packetOverflowFullData = new byte[this.getPacketSize()];
						BitAssistant.copy(_packetOverflow, 0, packetOverflowFullData, 0, overflowLength);

						//Copy remaining data into the new buffer.
						int toCopy = packetSize - overflowLength;
						// This cannot overrun the frame, because the check above guarantees
						// overflow + frameLength >= packetSize.
						BitAssistant.copy(frameData, frameIndex, packetOverflowFullData, overflowLength, toCopy);

						//Encode the new buffer.
						encodedFrames[currentEncodedFrame++] = this.resampleAndEncode(new AudioBuffer(packetOverflowFullData));
						frameIndex += toCopy;
						frameLength -= toCopy;
						_packetOverflowLength = 0;
					}

					//Encode rest.
					while (frameLength >= packetSize)
					{
						//Create buffer.
						AudioBuffer frameNew = new AudioBuffer(frameData, frameIndex, packetSize);
						frameIndex += packetSize;
						frameLength -= packetSize;

						//Encode current buffer.
						encodedFrames[currentEncodedFrame++] = this.resampleAndEncode(frameNew);
					}

					//Synchronize overflow.
					if (frameLength > 0)
					{
						// The remainder is always below packetSize, so it fits in _packetOverflow.
						BitAssistant.copy(frameData, frameIndex, _packetOverflow, 0, frameLength);
						_packetOverflowLength = frameLength;
					}

					return encodedFrames;
				}
			}
		} catch (Exception ex) {
			Log.error(StringExtensions.format("Could not encode audio frame ({0}).", getKey()), ex);
		}
		finally {
			__encoding = false;
		}

		return null;
	}

	/**
	 * The resampler is created on the first frame only when the codec clock rate differs from
	 * 48000, then reused for later frames.
	 */
	byte[] resampleAndEncode(AudioBuffer frame) throws Exception {
		// Setup resampler.
		if (getResampler() == null && super.getClockRate() != AudioCodec.getCaptureClockRate()) {
			Log.info(StringExtensions.format("Captured audio will be resampled from {0}Hz to {1}Hz for {2}.", IntegerExtensions.toString(AudioCodec.getCaptureClockRate()), IntegerExtensions.toString(super.getClockRate()), getKey()));
			setResampler(new Resampler(AudioCodec.getCaptureClockRate(), super.getClockRate()));
		}

		// Convert next frame.
		if (!AudioCodec.resampleAndConvert(frame, this.getResampler(), true, AudioCodec.getCaptureChannels(), this.getChannels())) {
			throw new Exception("Could not resample/convert captured audio.");
		}

		// Encode next frame.
		return this.encode(frame);
	}
		
	/**
	 * Packetize the given encoded frame.
	 * @param encodedFrame An encoded frame.
	 * @return An array of RTPPackets.
	 */
	public abstract RTPPacket[] packetize(byte[] encodedFrame);
		
	/**
	 * Returns false, leaving channels unset, if the base was already initialized. A channel count
	 * <= 0 throws.
	 */
	boolean initialize(String encodingName, int clockRate, int channels) throws Exception {
		if (super.initializeBase(encodingName, clockRate)) {
			if (channels <= 0) {
				throw new Exception("Invalid channel count.");
			}
			this.setChannels(channels);
			return true;
		}
		else {
			return false;
		}
	}
	
	// Statics

	/**
	 * Resamples and converts the given audio buffer.
	 * @param buffer The raw audio buffer.
	 * @param lastBatch Whether the given audio buffer is the last batch and thus can be zero-padded.
	 * @param sourceChannelCount The channel count of the source buffer.
	 * @param destChannelCount The channel count of the destination buffer.
	 * @return The result.
	 */
	public static boolean resampleAndConvert(AudioBuffer buffer, Resampler resampler, boolean lastBatch, int sourceChannelCount, int destChannelCount) throws Exception {
		// Convert from stereo to mono if needed.
		if (sourceChannelCount != destChannelCount && sourceChannelCount == 2 && destChannelCount == 1) {
			// Downmixing happens before resampling so the resampler handles half the samples. Only
			// 2-to-1 and 1-to-2 are converted; other mismatches pass through unchanged.
			if (!buffer.convertStereoToMono()) {
				Log.error("Could not convert stereo audio buffer to mono.");
				return false;
			}
		}

		// Resample buffer.
		if (resampler != null) {
			if (!resampler.resample(buffer, lastBatch)) {
				Log.error("Could not resample audio buffer.");
				return false;
			}
		}

		// Convert from mono to stereo if needed.
		if (sourceChannelCount != destChannelCount && sourceChannelCount == 1 && destChannelCount == 2) {
			// Upmixing happens after resampling for the same reason.
			if (!buffer.convertMonoToStereo()) {
				Log.error("Could not convert mono audio buffer to stereo.");
				return false;
			}
		}

		return true;
	}
	
	/**
	 * @return The result.
	 */
	@Override
	public String toString() {
		return StringExtensions.format("{0}, {1}Hz, {2}-channel", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()), IntegerExtensions.toString(this.getChannels()));
	}
}
