/*
 * Feeds a remote peer's incoming video into the capture-provider model. Once started, it listens
 * on a Link for RTP and RTCP. It picks a codec by each packet's payload type, depacketizes the
 * packet, and either raises the encoded bytes directly in bypass mode or decodes them into a
 * frame. When decoding yields nothing and the decoder reports that it needs a key frame, it asks
 * the sender for one with a picture loss indication. RTCP feeds every codec and is queued on the
 * paired render provider. Handlers are built in the constructor and attached and detached by start
 * and stop.
 */
package fm.icelink.webrtc;

import fm.ByteExtensions;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

class RemoteVideoCaptureProvider extends VideoCaptureProvider
{
	/**
	 * Kept in fields so that stop removes the same instances that start added.
	 */
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
	/**
	 * Maps a payload-type string to its codec; it is filled in the constructor and read for every
	 * RTP packet.
	 */
	private HashMap<String, VideoCodec> _codecHash;
	private Link _link;
	private Stream _negotiatedStream;
	private VideoStream _stream;
	private VideoCodec[] _codecs;
	private RemoteVideoRenderProvider _renderProvider;
	
	@Override
	public void destroy()
	{
		// A failing decoder teardown is logged, and the loop continues with the rest.
		for (VideoCodec codec : getCodecs())
		{
			Log.infoFormat("Destroying video decoder: {0}", new String[] { codec.getKey() });

			try
			{
				codec.destroyInternal();
			}
			catch (Exception exception)
			{
				Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), exception);
			}
		}
	}
	
	public VideoCodec[] getCodecs()
	{
		return _codecs;
	}
	
	@Override
	public String[] getDeviceNames()
	{
		// With no link there is no peer, so the result is an empty array rather than null.
		if (getLink() == null)
		{
			return new String[] { };
		}

		return new String[] { getLink().getPeerId() };
	}
	
	@Override
	public int getFrontDeviceNumber()
	{
		// getDeviceNames lists at most the peer id, so 0 is the only index.
		return 0;
	}
	
	@Override
	public String getLabel()
	{
		ArrayList<String> codecList = new ArrayList<String>();

		for (VideoCodec codec : getCodecs())
		{
			codecList.add(codec.getEncodingName());
		}

		// For codecs named VP8 and H264 this yields "Remote Video Capture (VP8, H264)".
		return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", codecList.toArray(new String[0])));
	}
	
	public Link getLink()
	{
		return _link;
	}

	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}
	
	@Override
	public Object getPreviewControl()
	{
		// There is no preview surface for remote video, so callers get null.
		return null;
	}
	
	@Override
	public int getRearDeviceNumber()
	{
		return 0;
	}

	public RemoteVideoRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}
	
	public VideoStream getStream()
	{
		return _stream;
	}
	
	@Override
	public void initialize(VideoCaptureInitializeArgs captureArgs)
	{
	}
	
	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
	{
		try
		{
			StreamType type = e.getStream().getType();
			if (type == StreamType.Video)
			{
				// Mute keeps feedback away from the codecs, but the render provider below still
				// receives it.
				if (!super.getIsMuted())
				{
					for (VideoCodec codec : getCodecs())
					{
						codec.processRTCP(e.getPackets());
					}
				}

				if (getRenderProvider() != null)
				{
					// Held until the render provider's dequeueRtcpPackets drains it.
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not capture remote video RTCP frame.", exception);
		}
	}
	
	private void onLinkReceiveRTP(LinkReceiveRTPArgs e) throws Exception
	{
		try
		{
			StreamType type = e.getStream().getType();
			if (!super.getIsMuted() && type == StreamType.Video)
			{
				Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(null);

				// codecs are keyed by their payload type
				if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecHolder))
				{
					VideoCodec codec = codecHolder.getValue();

					// When depacketize returns null, nothing is raised for this packet.
					byte[] encodedBuffer = codec.depacketize(e.getPacket());

					if (encodedBuffer != null)
					{
						if (getStream().getBypassCodec())
						{
							// Bypass wraps the encoded bytes in a single plane with width and
							// height 0, because no decoding happened that could supply dimensions.
							super.raiseFrame(new VideoBuffer(0, 0, new VideoPlane(encodedBuffer)));
						}
						else
						{
							VideoBuffer frame = codec.decodeInternal(encodedBuffer);

							if (frame != null)
							{
								super.raiseFrame(frame);
							}
							else
							{
								// When decoding gives no frame and the decoder reports that it
								// needs a key frame, a PLI is sent for the negotiated stream using
								// this packet's payload type and SSRC. This repeats for every such
								// packet until the decoder stops asking.
								if (codec.decoderNeedsKeyFrame())
								{
									getStream().sendPLI(getLink(), getNegotiatedStream(), e.getPacket().getPayloadType(), e.getPacket().getSynchronizationSource(), "Decoder needs keyframe.");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not capture remote video frame.", exception);
		}
	}
	
	public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, VideoCodec[] codecs, RemoteVideoRenderProvider renderProvider) throws Exception
	{
		_codecHash = new HashMap<String, VideoCodec>();

		setLink(link);
		setNegotiatedStream(negotiatedStream);
		setStream(stream);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

		// A later codec with a duplicate payload type replaces the earlier one in the map but
		// stays in the codec array for RTCP and destroy.
		for (VideoCodec codec : codecs)
		{
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
		}

		// Exceptions leaving the handler are caught here, so they never reach the link's event
		// dispatch.
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() 	{ 
			public void invoke(LinkReceiveRTPArgs e)
			{
				try
				{
					onLinkReceiveRTP(e);
				}
				catch (Exception exception)
				{
				}
			}
		};

		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() 	{ 
			public void invoke(LinkReceiveRTCPArgs e)
			{
				try
				{
					onLinkReceiveRTCP(e);
				}
				catch (Exception exception)
				{
				}
			}
		};
	}
	
	private void setCodecs(VideoCodec[] value)
	{
		_codecs = value;
	}
	
	private void setLink(Link value)
	{
		_link = value;
	}

	private void setNegotiatedStream(Stream value)
	{
		_negotiatedStream = value;
	}

	private void setRenderProvider(RemoteVideoRenderProvider value)
	{
		_renderProvider = value;
	}

	private void setStream(VideoStream value)
	{
		_stream = value;
	}
	
	@Override
	public boolean start()
	{
		// Needs a non-null link; packets reach the handlers only after this call.
		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);

		return true;
	}
	
	@Override
	public void stop()
	{
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}
}
