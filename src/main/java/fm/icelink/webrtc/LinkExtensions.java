package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * Per-link values kept in the link's dynamic values: the remote media stream and the render
 * providers that the audio and video streams attach to a link.
 */
class LinkExtensions
{
	private static final String __remoteStreamKey = "fm.icelink.webrtc.remoteStream";
	private static final String __remoteAudioRenderProviderKey = "fm.icelink.webrtc.remoteAudioRenderProvider";
	private static final String __localAudioRenderProviderKey = "fm.icelink.webrtc.localAudioRenderProvider";
	private static final String __remoteVideoRenderProviderKey = "fm.icelink.webrtc.remoteVideoRenderProvider";
	private static final String __localVideoRenderProviderKey = "fm.icelink.webrtc.localVideoRenderProvider";

	/**
	 * Gets the link's remote stream, creating and storing it on first use. Synchronized on the
	 * link, so the audio and video streams get the same instance.
	 */
	static MediaStream getInsertRemoteStream(Link link)
	{
		synchronized (link)
		{
			MediaStream remoteStream = (MediaStream) link.getDynamicValue(__remoteStreamKey);
			if (remoteStream == null)
			{
				remoteStream = new MediaStream();
				link.setDynamicValue(__remoteStreamKey, remoteStream);
			}
			return remoteStream;
		}
	}

	/**
	 * Takes the link's remote stream off the link and returns it, or null when there is none.
	 */
	static MediaStream getDeleteRemoteStream(Link link)
	{
		synchronized (link)
		{
			MediaStream remoteStream = (MediaStream) link.getDynamicValue(__remoteStreamKey);
			link.unsetDynamicValue(__remoteStreamKey);
			return remoteStream;
		}
	}

	static RemoteAudioRenderProvider getRemoteAudioRenderProvider(Link link)
	{
		return (RemoteAudioRenderProvider) link.getDynamicValue(__remoteAudioRenderProviderKey);
	}

	static void setRemoteAudioRenderProvider(Link link, RemoteAudioRenderProvider value)
	{
		link.setDynamicValue(__remoteAudioRenderProviderKey, value);
	}

	static boolean unsetRemoteAudioRenderProvider(Link link)
	{
		return link.unsetDynamicValue(__remoteAudioRenderProviderKey);
	}

	static AudioRenderProvider getLocalAudioRenderProvider(Link link)
	{
		return (AudioRenderProvider) link.getDynamicValue(__localAudioRenderProviderKey);
	}

	static void setLocalAudioRenderProvider(Link link, AudioRenderProvider value)
	{
		link.setDynamicValue(__localAudioRenderProviderKey, value);
	}

	static boolean unsetLocalAudioRenderProvider(Link link)
	{
		return link.unsetDynamicValue(__localAudioRenderProviderKey);
	}

	static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link)
	{
		return (RemoteVideoRenderProvider) link.getDynamicValue(__remoteVideoRenderProviderKey);
	}

	static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider value)
	{
		link.setDynamicValue(__remoteVideoRenderProviderKey, value);
	}

	static boolean unsetRemoteVideoRenderProvider(Link link)
	{
		return link.unsetDynamicValue(__remoteVideoRenderProviderKey);
	}

	static VideoRenderProvider getLocalVideoRenderProvider(Link link)
	{
		return (VideoRenderProvider) link.getDynamicValue(__localVideoRenderProviderKey);
	}

	static void setLocalVideoRenderProvider(Link link, VideoRenderProvider value)
	{
		link.setDynamicValue(__localVideoRenderProviderKey, value);
	}

	static boolean unsetLocalVideoRenderProvider(Link link)
	{
		return link.unsetDynamicValue(__localVideoRenderProviderKey);
	}
}
