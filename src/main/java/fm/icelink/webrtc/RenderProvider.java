package fm.icelink.webrtc;

import fm.icelink.RTPPacket;

import java.util.Random;

/**
 * Common base of the audio and video render providers. It holds the packet shuffling and the
 * simulated packet loss that the remote render providers apply before sending.
 */
public abstract class RenderProvider
{
	private Random _random = new Random();

	/**
	 * Shuffles the packets in place (Fisher-Yates).
	 * @param packets The packets to shuffle.
	 */
	protected void randomizePackets(RTPPacket[] packets)
	{
		for (int i = packets.length - 1; i > 0; i--)
		{
			int j = _random.nextInt(i + 1);
			RTPPacket packet = packets[i];
			packets[i] = packets[j];
			packets[j] = packet;
		}
	}

	/**
	 * Decides whether to drop a packet.
	 * @param percent The chance of a drop in percent: 0 or less never drops, 100 or more always does.
	 * @return Whether to drop the packet.
	 */
	protected boolean shouldDropPacket(int percent)
	{
		if (percent <= 0)
		{
			return false;
		}
		if (percent >= 100)
		{
			return true;
		}
		return _random.nextInt(100) < percent;
	}
}
