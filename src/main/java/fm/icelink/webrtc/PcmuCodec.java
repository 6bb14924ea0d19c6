package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * G.711 µ-law (PCMU) codec: 8000 Hz mono, 20 ms packets, one byte a sample.
 */
public class PcmuCodec extends AudioCodec
{
	private AudioPadep _padep = new AudioPadep() {};

	/**
	 * Creates a PCMU codec with 20 ms packets.
	 */
	public PcmuCodec()
	{
		super(20);
	}

	/**
	 * Encodes 16-bit PCM to µ-law.
	 * @param frame The 16-bit little-endian PCM frame.
	 * @return One µ-law byte per sample.
	 */
	@Override
	public byte[] encode(AudioBuffer frame)
	{
		return SoundUtility.encodeSamples(frame, PcmuCodec::encodeSample);
	}

	/**
	 * Decodes µ-law to 16-bit PCM.
	 * @param encodedFrame One µ-law byte per sample.
	 * @return The 16-bit little-endian PCM frame.
	 */
	@Override
	public AudioBuffer decode(byte[] encodedFrame)
	{
		return SoundUtility.decodeSamples(encodedFrame, PcmuCodec::decodeSample);
	}

	/**
	 * Puts the encoded frame into one RTP packet; timestamps advance 160 a packet at 8000 Hz.
	 */
	@Override
	public RTPPacket[] packetize(byte[] encodedFrame)
	{
		return _padep.packetize(encodedFrame, getClockRate());
	}

	/**
	 * Returns the payload of the packet.
	 */
	@Override
	public byte[] depacketize(RTPPacket packet)
	{
		return _padep.depacketize(packet);
	}

	/**
	 * Does nothing: PCMU has no feedback to act on.
	 */
	@Override
	public void processRTCP(RTCPPacket[] packets)
	{
	}

	/**
	 * Does nothing: PCMU holds no resources.
	 */
	@Override
	public void destroy()
	{
	}

	/**
	 * ITU-T G.711 µ-law: the 16-bit sample is cut to 14 bits, biased by 33, and coded as sign,
	 * 3-bit segment (position of the top bit) and the 4 bits below the top bit, all inverted.
	 */
	static int encodeSample(int sample)
	{
		int value = sample >> 2;
		int sign = 0;
		if (value < 0)
		{
			value = -value;
			sign = 0x80;
		}
		if (value > 8158)
		{
			value = 8158;
		}
		value += 33;
		int segment = 26 - Integer.numberOfLeadingZeros(value);
		int mantissa = (value >> (segment + 1)) & 0x0F;
		return ~(sign | (segment << 4) | mantissa) & 0xFF;
	}

	/**
	 * The inverse of encodeSample, scaled to 16 bits and taken at the middle of the step.
	 */
	static int decodeSample(int code)
	{
		int value = ~code & 0xFF;
		int segment = (value >> 4) & 0x07;
		int magnitude = ((((value & 0x0F) << 3) + 0x84) << segment) - 0x84;
		return (value & 0x80) != 0 ? -magnitude : magnitude;
	}
}
