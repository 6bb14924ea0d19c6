/*
 * Sends locally rendered audio to a remote peer. Each frame passed to render becomes one or more
 * encoded buffers. A codec created from the registration packetizes each buffer into RTP, and the
 * packets are sent over the Link on the given stream and format. Optional test aids can shuffle
 * packet order or drop packets with a clamped percentage probability. A locked RTCP queue is
 * filled by the capture provider and drained by callers through dequeueRtcpPackets.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteAudioRenderProvider extends AudioRenderProvider
{
	private AudioStream _stream;
	private StreamFormat _format;
	private Link _link;
	/**
	 * A percentage from 0 to 100; 0 skips the per-packet drop check entirely.
	 */
	private int __dropPacketProbability = 0;
	private boolean _randomizePacketOrder;
	private AudioCodec _packetizer;
	private AudioRegistration _registration;
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
	/**
	 * Guards _rtcpPackets, so enqueue and dequeue on different threads see a consistent list.
	 */
	private Object _rtcpPacketsLock = new Object();
	
	public RTCPPacket[] dequeueRtcpPackets()
	{
		RTCPPacket[] packets = null;

		synchronized (_rtcpPacketsLock)
		{
			// Copies and clears under one lock, so each queued packet is returned by exactly one
			// dequeue; an empty queue yields an empty array, not null.
			packets = _rtcpPackets.toArray(new RTCPPacket[0]);
			_rtcpPackets.clear();
		}

		return packets;
	}
	
	@Override
	public void destroy()
	{
		// Null when packetizer creation failed in the constructor, so there is nothing to release.
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying audio packetizer: {0}", new String[] { _packetizer.getKey() });

			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception exception)
			{
				Log.error(StringExtensions.format("Could not destroy audio packetizer: {0}", _packetizer.getKey()), exception);
			}
		}
	}
	
	public void enqueueRtcpPackets(RTCPPacket[] packets)
	{
		synchronized (_rtcpPacketsLock)
		{
			ArrayListExtensions.addRange(_rtcpPackets, packets);
		}
	}
	
	public int getDropPacketProbability()
	{
		return __dropPacketProbability;
	}
	
	public StreamFormat getFormat()
	{
		return _format;
	}
	
	public Link getLink()
	{
		return _link;
	}
	
	public boolean getRandomizePacketOrder()
	{
		return _randomizePacketOrder;
	}
	
	public AudioRegistration getRegistration()
	{
		return _registration;
	}
	
	public AudioStream getStream()
	{
		return _stream;
	}
	
	@Override
	public void initialize(AudioRenderInitializeArgs renderArgs)
	{
	}
	
	public RemoteAudioRenderProvider(Link link, AudioStream stream, StreamFormat format, AudioRegistration registration) throws Exception
	{
		setLink(link);
		setStream(stream);
		setFormat(format);
		setRegistration(registration);

		Log.infoFormat("Creating audio packetizer: {0}", new String[] { registration.getKey() });

		try
		{
			// A failure is logged but not rethrown, which leaves _packetizer null; render then
			// sends nothing.
			_packetizer = registration.createCodec();
		}
		catch (Exception exception)
		{
			Log.error(StringExtensions.format("Could not create audio packetizer: {0}", registration.getKey()), exception);
		}
	}
	
	@Override
	public void render(AudioBuffer frame)
	{
		try
		{
			if (!super.getIsMuted())
			{
				// Bypass sends the frame's raw data as one buffer. Otherwise the frame supplies
				// the buffers encoded for this registration's key, possibly several, and each is
				// packetized separately.
				byte[][] encodedBuffers = (getStream().getBypassCodec() ? new byte[][] { frame.getData() } : frame.getEncodedData(getRegistration().getKey()));

				if (encodedBuffers != null)
				{
					for (byte[] encodedBuffer : encodedBuffers)
					{
						if (_packetizer != null)
						{
							RTPPacket[] packets = _packetizer.packetize(encodedBuffer);

							if (packets != null)
							{
								if (getRandomizePacketOrder())
								{
									// Shuffles within this buffer's packet array only, before any
									// drop decision.
									super.randomizePackets(packets);
								}

								// The per-packet drop roll happens only when a drop chance is set.
								if (getDropPacketProbability() > 0)
								{
									for (RTPPacket packet : packets)
									{
										if (!super.shouldDropPacket(getDropPacketProbability()))
										{
											getLink().sendRTP(getStream(), getFormat(), packet);
										}
									}
								}
								else
								{
									for (RTPPacket packet : packets)
									{
										getLink().sendRTP(getStream(), getFormat(), packet);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			// Errors are logged, so one bad frame does not propagate to the caller.
			Log.error("Could not render remote audio frame.", exception);
		}
	}
	
	public void setDropPacketProbability(int value)
	{
		// Clamps to 0..100; for example, 150 becomes 100 and -5 becomes 0.
		__dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private void setFormat(StreamFormat value)
	{
		_format = value;
	}
	
	private void setLink(Link value)
	{
		_link = value;
	}
	
	public void setRandomizePacketOrder(boolean value)
	{
		_randomizePacketOrder = value;
	}
	
	private void setRegistration(AudioRegistration value)
	{
		_registration = value;
	}
	
	private void setStream(AudioStream value)
	{
		_stream = value;
	}
}
