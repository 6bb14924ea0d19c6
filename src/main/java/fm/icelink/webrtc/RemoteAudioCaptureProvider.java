/*
 * Feeds a remote peer's incoming audio into the capture-provider model. Once started, it listens
 * on a Link for RTP and RTCP. It maps each RTP packet to a codec by payload type, depacketizes it,
 * decodes it unless the stream bypasses codecs, and raises the result as a captured frame. RTCP
 * packets go to every codec and are also queued on the paired render provider, if there is one.
 * The constructor builds the codec map and handler objects, start and stop attach and detach those
 * same handler instances, and destroy releases the codecs.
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

class RemoteAudioCaptureProvider extends AudioCaptureProvider
{
	/**
	 * Kept in fields so that stop removes the exact handler instances that start added.
	 */
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
	/**
	 * Maps a payload-type string to its codec; it is filled once in the constructor and read for
	 * every RTP packet.
	 */
	private HashMap<String, AudioCodec> _codecHash;
	private Link _link;
	private Stream _negotiatedStream;
	private AudioStream _stream;
	private AudioCodec[] _codecs;
	private RemoteAudioRenderProvider _renderProvider;
	
	@Override
	public void destroy()
	{
		// A codec whose teardown throws is logged and skipped, so the remaining codecs are still
		// destroyed.
		for (AudioCodec codec : getCodecs())
		{
			Log.infoFormat("Destroying audio decoder: {0}", new String[] { codec.getKey() });

			try
			{
				codec.destroyInternal();
			}
			catch (Exception exception)
			{
				Log.error(StringExtensions.format("Could not destroy audio decoder: {0}", codec.getKey()), exception);
			}
		}
	}
	
	public AudioCodec[] getCodecs()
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
	public String getLabel()
	{
		ArrayList<String> codecList = new ArrayList<String>();

		for (AudioCodec codec : getCodecs())
		{
			codecList.add(codec.getEncodingName());
		}

		// For codecs named opus and PCMU this yields "Remote Audio Capture (opus, PCMU)"; with no
		// codecs the parentheses are empty.
		return StringExtensions.format("Remote Audio Capture ({0})", StringExtensions.join(", ", codecList.toArray(new String[0])));
	}
	
	public Link getLink()
	{
		return _link;
	}

	public Stream getNegotiatedStream()
	{
		return _negotiatedStream;
	}

	public RemoteAudioRenderProvider getRenderProvider()
	{
		return _renderProvider;
	}
	
	public AudioStream getStream()
	{
		return _stream;
	}
	
	@Override
	public void initialize(AudioCaptureInitializeArgs captureArgs)
	{
	}
	
	private void onLinkReceiveRTCP(LinkReceiveRTCPArgs e)
	{
		try
		{
			StreamType type = e.getStream().getType();
			if (type == StreamType.Audio)
			{
				// Mute only keeps feedback away from the codecs; the render provider below still
				// receives every RTCP batch.
				if (!super.getIsMuted())
				{
					for (AudioCodec codec : getCodecs())
					{
						codec.processRTCP(e.getPackets());
					}
				}

				// Queued packets stay there until the render provider's dequeueRtcpPackets takes
				// them.
				if (getRenderProvider() != null)
				{
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not capture remote audio RTCP frame.", exception);
		}
	}
	
	private void onLinkReceiveRTP(LinkReceiveRTPArgs e)
	{
		try
		{
			StreamType type = e.getStream().getType();
			if (!super.getIsMuted() && type == StreamType.Audio)
			{
				Holder<AudioCodec> codecHolder = new Holder<AudioCodec>(null);

				// codecs are keyed by their payload type
				if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(e.getPacket().getPayloadType()), codecHolder))
				{
					AudioCodec codec = codecHolder.getValue();

					// When depacketize returns null, nothing is raised for this packet.
					byte[] encodedBuffer = codec.depacketize(e.getPacket());

					if (encodedBuffer != null)
					{
						// In bypass mode the encoded bytes are raised unchanged and the decoder is
						// skipped.
						if (getStream().getBypassCodec())
						{
							super.raiseFrame(new AudioBuffer(encodedBuffer));
						}
						else
						{
							// A null decode result is dropped without logging.
							AudioBuffer frame = codec.decodeInternal(encodedBuffer);

							if (frame != null)
							{
								super.raiseFrame(frame);
							}
						}
					}
				}
			}
		}
		catch (Exception exception)
		{
			Log.error("Could not capture remote audio frame.", exception);
		}
	}
	
	public RemoteAudioCaptureProvider(Link link, Stream negotiatedStream, AudioStream stream, AudioCodec[] codecs, RemoteAudioRenderProvider renderProvider)
	{
		_codecHash = new HashMap<String, AudioCodec>();

		setLink(link);
		setNegotiatedStream(negotiatedStream);
		setStream(stream);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

		// Each codec is stored under the string form of its payload type, which matches the key
		// built from incoming packets. A later codec with the same payload type replaces the
		// earlier one in the map but stays in the codec array, so it still receives RTCP and
		// destroy.
		for (AudioCodec codec : codecs)
		{
			HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
		}

		// Any exception leaving the handler is caught here, so it never reaches the link's event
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
	
	private void setCodecs(AudioCodec[] value)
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

	private void setRenderProvider(RemoteAudioRenderProvider value)
	{
		_renderProvider = value;
	}

	private void setStream(AudioStream value)
	{
		_stream = value;
	}
	
	@Override
	public boolean start()
	{
		// Needs a non-null link; no packets reach the handlers until this runs.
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
