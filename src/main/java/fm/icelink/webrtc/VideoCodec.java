package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.RTPPacket;

/**
 * Base for video codecs. Each captured frame is encoded whole into one encoded frame, which
 * packetize() splits into RTP packets.
 */
public abstract class VideoCodec extends Codec
{
	/**
	 * Creates a unique key out of the given encoding name and clock rate.
	 * @param encodingName The name of the encoding.
	 * @param clockRate The clock rate of the encoding.
	 * @return The result.
	 */
	public static String createKey(String encodingName, int clockRate)
	{
		// Encoding names are uppercased so keys match regardless of case, e.g. ("vp8", 90000)
		// gives "VP8:90000".
		return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
	}
		
	/**
	 * RTP video uses a 90 kHz clock.
	 */
	private static int __captureClockRate = 90000;
	/**
	 * Gets the clock rate of the default capture device.
	 * @return The result.
	 */
	public static int getCaptureClockRate() {
		return __captureClockRate;
	}
	
	public String getKey()
	{
		return createKey(super.getEncodingName(), super.getClockRate());
	}
	
	// Publics
	
	/**
	 * Decode the next frame.
	 * @param encodedFrame An encoded frame.
	 * @return The decoded video buffer, or null if no frame is ready.
	 */
	public abstract VideoBuffer decode(byte[] encodedFrame);
		
	/**
	 * Returns null while __destroying is set or when decode throws; __decoding is cleared on every
	 * path.
	 */
	VideoBuffer decodeInternal(byte[] encodedFrame) {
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
			Log.error(StringExtensions.format("Could not decode video frame ({0}).", getKey()), ex);
			return null;
		}
		finally
		{
			__decoding = false;
		}
	}

	/**
	 * Gets whether the decoder cannot go on until it receives a key frame.
	 * @return The result.
	 */
	public abstract boolean decoderNeedsKeyFrame();

	/**
	 * Extracts the encoded frame from the next depacketized buffer.
	 * @param packet
	 * @return The encoded frame, or null if it is not yet complete.
	 */
	public abstract byte[] depacketize(RTPPacket packet);

	/**
	 * Encode the next frame.
	 * @param frame The next frame.
	 * @return The encoded frame or null if the encoded frame is not yet ready.
	 */
	public abstract byte[] encode(VideoBuffer frame);
		
	/**
	 * Returns null while __destroying is set or when encode throws; __encoding is cleared on every
	 * path.
	 */
	byte[] encodeInternal(VideoBuffer frame) {
		__encoding = true;

		try
		{
			if (__destroying) {
				return null;
			}

			return encode(frame);
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not encode video frame ({0}).", getKey()), ex);
			return null;
		}
		finally
		{
			__encoding = false;
		}
	}
		
	/**
	 * Packetize the given encoded frame.
	 * @param encodedFrame An encoded frame.
	 * @return An array of RTPPackets.
	 */
	public abstract RTPPacket[] packetize(byte[] encodedFrame);
		
	/**
	 * Returns false if the base was already initialized.
	 */
	boolean initialize(String encodingName, int clockRate) throws Exception {
		return super.initializeBase(encodingName, clockRate);
	}
}
