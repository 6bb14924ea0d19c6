package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

/**
 * G.711 A-law (PCMA) codec: 8000 Hz mono, 20 ms packets, one byte a sample.
 */
public class PcmaCodec extends AudioCodec
{
	private AudioPadep _padep = new AudioPadep() {};

	/**
	 * Creates a PCMA codec with 20 ms packets.
	 */
	public PcmaCodec()
	{
		super(20);
	}

	/**
	 * Encodes 16-bit PCM to A-law.
	 * @param frame The 16-bit little-endian PCM frame.
	 * @return One A-law byte per sample.
	 */
	@Override
	public byte[] encode(AudioBuffer frame)
	{
		return SoundUtility.encodeSamples(frame, PcmaCodec::encodeSample);
	}

	/**
	 * Decodes A-law to 16-bit PCM.
	 * @param encodedFrame One A-law byte per sample.
	 * @return The 16-bit little-endian PCM frame.
	 */
	@Override
	public AudioBuffer decode(byte[] encodedFrame)
	{
		return SoundUtility.decodeSamples(encodedFrame, PcmaCodec::decodeSample);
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
	 * Does nothing: PCMA has no feedback to act on.
	 */
	@Override
	public void processRTCP(RTCPPacket[] packets)
	{
	}

	/**
	 * Does nothing: PCMA holds no resources.
	 */
	@Override
	public void destroy()
	{
	}

	/**
	 * ITU-T G.711 A-law: the 16-bit sample is cut to 13 bits and coded as sign, 3-bit segment and
	 * 4 mantissa bits, with the even bits inverted (XOR 0x55). Positive samples carry the sign bit.
	 */
	static int encodeSample(int sample)
	{
		int value = sample >> 3;
		int mask = 0xD5;
		if (value < 0)
		{
			value = -value - 1;
			mask = 0x55;
		}
		int segment = value < 32 ? 0 : 27 - Integer.numberOfLeadingZeros(value);
		int mantissa = (value >> (segment == 0 ? 1 : segment)) & 0x0F;
		return ((segment << 4) | mantissa) ^ mask;
	}

	/**
	 * The inverse of encodeSample, scaled to 16 bits and taken at the middle of the step.
	 */
	static int decodeSample(int code)
	{
		int value = code ^ 0x55;
		int segment = (value >> 4) & 0x07;
		int magnitude = segment == 0 ? ((value & 0x0F) << 4) + 8 : (((value & 0x0F) << 4) + 0x108) << (segment - 1);
		return (value & 0x80) != 0 ? magnitude : -magnitude;
	}
}
