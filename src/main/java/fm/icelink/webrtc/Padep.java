package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

/**
 * Packetizer/depacketizer: puts encoded frames into RTP packets and takes them out again.
 */
public abstract class Padep
{
	/**
	 * Gets the RTP timestamp for the next packet.
	 * @param clockRate The clock rate of the encoding.
	 * @return The timestamp.
	 */
	public abstract long getNextTimestamp(int clockRate);

	/**
	 * Puts an encoded frame into one RTP packet stamped with the next timestamp.
	 * @param encodedFrame The encoded frame.
	 * @param clockRate The clock rate of the encoding.
	 * @return The packets.
	 */
	public RTPPacket[] packetize(byte[] encodedFrame, int clockRate)
	{
		RTPPacket packet = new RTPPacket(encodedFrame);
		packet.setTimestamp(getNextTimestamp(clockRate));
		return new RTPPacket[] { packet };
	}

	/**
	 * Takes the encoded frame out of a packet.
	 * @param packet The RTP packet.
	 * @return The payload.
	 */
	public byte[] depacketize(RTPPacket packet)
	{
		return packet.getPayload();
	}
}
