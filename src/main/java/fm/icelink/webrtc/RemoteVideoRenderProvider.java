/*
 * Sends locally rendered video to a remote peer. Each frame passed to render yields one encoded
 * buffer: the plane data in bypass mode, otherwise the encoding stored under the registration's
 * key. A codec created from the registration packetizes that buffer into RTP, and the packets go
 * out over the Link on the given stream and format. Packet order can optionally be shuffled and
 * packets dropped by a clamped percentage. A locked RTCP queue is filled by the capture provider
 * and drained through dequeueRtcpPackets.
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

class RemoteVideoRenderProvider extends VideoRenderProvider
{
	private VideoStream _stream;
	private StreamFormat _format;
	private Link _link;
	/**
	 * A percentage from 0 to 100; 0 skips the per-packet drop check.
	 */
	private int __dropPacketProbability = 0;
	private boolean _randomizePacketOrder;
	private VideoCodec _packetizer;
	private VideoRegistration _registration;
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
			// Copies and clears under one lock, so each packet is handed out once; an empty queue
			// yields an empty array, not null.
			packets = _rtcpPackets.toArray(new RTCPPacket[0]);
			_rtcpPackets.clear();
		}

		return packets;
	}
	
	@Override
	public void destroy()
	{
		// Null when creation failed in the constructor.
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying video packetizer: {0}", new String[] { _packetizer.getKey() });

			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception exception)
			{
				Log.error(StringExtensions.format("Could not destroy video packetizer: {0}", _packetizer.getKey()), exception);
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
	
	@Override
	public Object getControl()
	{
		// Remote rendering draws nothing locally, so there is no control.
		return null;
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
	
	public VideoRegistration getRegistration()
	{
		return _registration;
	}
	
	public VideoStream getStream()
	{
		return _stream;
	}
	
	@Override
	public void initialize(VideoRenderInitializeArgs renderArgs)
	{
	}
	
	public RemoteVideoRenderProvider(Link link, VideoStream stream, StreamFormat format, VideoRegistration registration) throws Exception
	{
		setLink(link);
		setStream(stream);
		setFormat(format);
		setRegistration(registration);

		Log.infoFormat("Creating video packetizer: {0}", new String[] { registration.getKey() });

		try
		{
			// A failure is only logged, which leaves _packetizer null; render then sends nothing.
			_packetizer = registration.createCodec();
		}
		catch (Exception exception)
		{
			Log.error(StringExtensions.format("Could not create video packetizer: {0}", registration.getKey()), exception);
		}
	}
	
	@Override
	public void render(VideoBuffer frame)
	{
		try
		{
			if (!super.getIsMuted())
			{
				// Video carries one encoded buffer per frame, unlike audio, which may carry
				// several.
				byte[] encodedBuffer = (getStream().getBypassCodec() ? frame.getPlane().getData() : frame.getEncodedData(getRegistration().getKey()));

				// A frame with no encoding for this key, or no packetizer, is skipped without
				// logging.
				if (encodedBuffer != null && _packetizer != null)
				{
					RTPPacket[] packets = _packetizer.packetize(encodedBuffer);

					if (packets != null)
					{
						if (getRandomizePacketOrder())
						{
							super.randomizePackets(packets);
						}

						// The drop roll runs per packet only when a chance above 0 is set.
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
		catch (Exception exception)
		{
			Log.error("Could not render remote video frame.", exception);
		}
	}
	
	public void setDropPacketProbability(int value)
	{
		// Clamps to 0..100; for example, 250 becomes 100 and -1 becomes 0.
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
	
	private void setRegistration(VideoRegistration value)
	{
		_registration = value;
	}
	
	private void setStream(VideoStream value)
	{
		_stream = value;
	}
}
