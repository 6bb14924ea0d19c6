package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.DoubleAction;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.RTCPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Joins one capture provider to its render providers. Each captured frame goes to every render
 * provider that is initialized and not destroyed. In a local track the frame is first encoded for
 * each remote render provider, with one encoder per registration key. The render lists and
 * encoders are guarded by one lock; frames are rendered outside it, from a copy of the list.
 */
public class MediaStreamTrack
{
	private AudioCaptureProvider _audioCaptureProvider;
	private VideoCaptureProvider _videoCaptureProvider;
	private boolean _isLocal;

	private SingleAction<AudioFrameCapturedArgs> _onAudioFrame;
	private DoubleAction<VideoCaptureProvider, VideoBuffer> _onVideoFrame;

	private ArrayList<AudioRenderProvider> _audioRenders = new ArrayList<AudioRenderProvider>();
	private ArrayList<VideoRenderProvider> _videoRenders = new ArrayList<VideoRenderProvider>();
	private HashMap<String, AudioCodec> _audioEncoders = new HashMap<String, AudioCodec>();
	private HashMap<String, VideoCodec> _videoEncoders = new HashMap<String, VideoCodec>();
	private Object _rendersLock = new Object();

	/**
	 * Creates an audio track and starts listening to the provider's frames.
	 * @param captureProvider The audio capture provider.
	 * @param local Whether the track carries local media.
	 */
	public MediaStreamTrack(AudioCaptureProvider captureProvider, boolean local)
	{
		_audioCaptureProvider = captureProvider;
		_isLocal = local;

		_onAudioFrame = new SingleAction<AudioFrameCapturedArgs>() { public void invoke(AudioFrameCapturedArgs e) { onAudioFrame(e.getBuffer()); } };
		captureProvider.addOnFrame(_onAudioFrame);
	}

	/**
	 * Creates a video track and starts listening to the provider's frames.
	 * @param captureProvider The video capture provider.
	 * @param local Whether the track carries local media.
	 */
	public MediaStreamTrack(VideoCaptureProvider captureProvider, boolean local)
	{
		_videoCaptureProvider = captureProvider;
		_isLocal = local;

		_onVideoFrame = new DoubleAction<VideoCaptureProvider, VideoBuffer>() { public void invoke(VideoCaptureProvider p, VideoBuffer frame) { onVideoFrame(frame); } };
		captureProvider.addOnFrame(_onVideoFrame);
	}

	/**
	 * Gets the audio capture provider, or null for a video track.
	 * @return The result.
	 */
	public AudioCaptureProvider getAudioCaptureProvider()
	{
		return _audioCaptureProvider;
	}

	/**
	 * Gets the video capture provider, or null for an audio track.
	 * @return The result.
	 */
	public VideoCaptureProvider getVideoCaptureProvider()
	{
		return _videoCaptureProvider;
	}

	/**
	 * Adds an audio render provider. In a local track a remote provider also gets the track's
	 * encoder for its registration key, created the first time the key is seen.
	 * @param renderProvider The audio render provider.
	 */
	public void addAudioRender(AudioRenderProvider renderProvider)
	{
		synchronized (_rendersLock)
		{
			_audioRenders.add(renderProvider);

			if (_isLocal && renderProvider instanceof RemoteAudioRenderProvider)
			{
				AudioRegistration registration = ((RemoteAudioRenderProvider) renderProvider).getRegistration();
				String key = registration.getKey();
				if (!_audioEncoders.containsKey(key))
				{
					Log.infoFormat("Creating audio encoder: {0}", key);
					try
					{
						_audioEncoders.put(key, registration.createCodec());
					}
					catch (Exception ex)
					{
						// Without an encoder the providers of this key get no encoded data and send nothing.
						Log.error(StringExtensions.format("Could not create audio encoder: {0}", key), ex);
					}
				}
			}
		}
	}

	/**
	 * Adds a video render provider. In a local track a remote provider also gets the track's
	 * encoder for its registration key, created the first time the key is seen.
	 * @param renderProvider The video render provider.
	 */
	public void addVideoRender(VideoRenderProvider renderProvider)
	{
		synchronized (_rendersLock)
		{
			_videoRenders.add(renderProvider);

			if (_isLocal && renderProvider instanceof RemoteVideoRenderProvider)
			{
				VideoRegistration registration = ((RemoteVideoRenderProvider) renderProvider).getRegistration();
				String key = registration.getKey();
				if (!_videoEncoders.containsKey(key))
				{
					Log.infoFormat("Creating video encoder: {0}", key);
					try
					{
						_videoEncoders.put(key, registration.createCodec());
					}
					catch (Exception ex)
					{
						Log.error(StringExtensions.format("Could not create video encoder: {0}", key), ex);
					}
				}
			}
		}
	}

	/**
	 * Removes an audio render provider and destroys it. The encoder of its key is destroyed when no
	 * other remote provider uses it. A provider not in the track is left alone.
	 * @param renderProvider The audio render provider.
	 */
	public void removeAudioRender(AudioRenderProvider renderProvider)
	{
		String key = null;
		AudioCodec encoder = null;
		synchronized (_rendersLock)
		{
			if (!_audioRenders.remove(renderProvider))
			{
				return;
			}

			if (_isLocal && renderProvider instanceof RemoteAudioRenderProvider)
			{
				key = ((RemoteAudioRenderProvider) renderProvider).getRegistration().getKey();
				boolean keyInUse = false;
				for (AudioRenderProvider other : _audioRenders)
				{
					if (other instanceof RemoteAudioRenderProvider && key.equals(((RemoteAudioRenderProvider) other).getRegistration().getKey()))
					{
						keyInUse = true;
					}
				}
				if (!keyInUse)
				{
					encoder = _audioEncoders.remove(key);
				}
			}
		}

		// Destroyed outside the lock: destroyInternal waits for an encode under way on the capture thread.
		if (encoder != null)
		{
			destroyEncoder(key, encoder);
		}
		destroyAudioRender(renderProvider);
	}

	/**
	 * Removes a video render provider and destroys it. The encoder of its key is destroyed when no
	 * other remote provider uses it. A provider not in the track is left alone.
	 * @param renderProvider The video render provider.
	 */
	public void removeVideoRender(VideoRenderProvider renderProvider)
	{
		String key = null;
		VideoCodec encoder = null;
		synchronized (_rendersLock)
		{
			if (!_videoRenders.remove(renderProvider))
			{
				return;
			}

			if (_isLocal && renderProvider instanceof RemoteVideoRenderProvider)
			{
				key = ((RemoteVideoRenderProvider) renderProvider).getRegistration().getKey();
				boolean keyInUse = false;
				for (VideoRenderProvider other : _videoRenders)
				{
					if (other instanceof RemoteVideoRenderProvider && key.equals(((RemoteVideoRenderProvider) other).getRegistration().getKey()))
					{
						keyInUse = true;
					}
				}
				if (!keyInUse)
				{
					encoder = _videoEncoders.remove(key);
				}
			}
		}

		if (encoder != null)
		{
			destroyEncoder(key, encoder);
		}
		destroyVideoRender(renderProvider);
	}

	/**
	 * Stops listening, stops and destroys the capture provider, then destroys every render provider
	 * and encoder. Each failure is logged and the rest still run.
	 */
	public void end()
	{
		if (_audioCaptureProvider != null)
		{
			_audioCaptureProvider.removeOnFrame(_onAudioFrame);
			try
			{
				_audioCaptureProvider.stopInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not stop audio capture provider.", ex);
			}
			try
			{
				_audioCaptureProvider.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not destroy audio capture provider.", ex);
			}
		}

		if (_videoCaptureProvider != null)
		{
			_videoCaptureProvider.removeOnFrame(_onVideoFrame);
			try
			{
				_videoCaptureProvider.stopInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not stop video capture provider.", ex);
			}
			try
			{
				_videoCaptureProvider.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error("Could not destroy video capture provider.", ex);
			}
		}

		AudioRenderProvider[] audioRenders;
		VideoRenderProvider[] videoRenders;
		HashMap<String, Codec> encoders = new HashMap<String, Codec>();
		synchronized (_rendersLock)
		{
			audioRenders = _audioRenders.toArray(new AudioRenderProvider[0]);
			videoRenders = _videoRenders.toArray(new VideoRenderProvider[0]);
			encoders.putAll(_audioEncoders);
			encoders.putAll(_videoEncoders);
			_audioRenders.clear();
			_videoRenders.clear();
			_audioEncoders.clear();
			_videoEncoders.clear();
		}

		for (AudioRenderProvider renderProvider : audioRenders)
		{
			destroyAudioRender(renderProvider);
		}
		for (VideoRenderProvider renderProvider : videoRenders)
		{
			destroyVideoRender(renderProvider);
		}
		for (Map.Entry<String, Codec> entry : encoders.entrySet())
		{
			destroyEncoder(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Renderers may change an audio frame in place (a muted one zeroes it, encoding downmixes it),
	 * so none sees another's changes: the remote providers of one encoder key share one copy of the
	 * bytes, and every other provider gets a copy of its own. The caller's frame is not changed.
	 */
	private void onAudioFrame(AudioBuffer frame)
	{
		AudioRenderProvider[] renderProviders;
		HashMap<String, AudioCodec> encoders;
		synchronized (_rendersLock)
		{
			renderProviders = _audioRenders.toArray(new AudioRenderProvider[0]);
			encoders = new HashMap<String, AudioCodec>(_audioEncoders);
		}

		HashMap<String, AudioBuffer> keyFrames = new HashMap<String, AudioBuffer>();
		for (AudioRenderProvider renderProvider : renderProviders)
		{
			if (!renderProvider.getIsInitialized() || renderProvider.getIsDestroyed())
			{
				continue;
			}

			try
			{
				AudioBuffer renderFrame;
				RemoteAudioRenderProvider remote = (renderProvider instanceof RemoteAudioRenderProvider ? (RemoteAudioRenderProvider) renderProvider : null);
				if (_isLocal && remote != null && !remote.getStream().getBypassCodec())
				{
					String key = remote.getRegistration().getKey();
					renderFrame = keyFrames.get(key);
					if (renderFrame == null)
					{
						renderFrame = copyFrame(frame);
						keyFrames.put(key, renderFrame);
					}

					AudioCodec encoder = encoders.get(key);
					if (encoder != null)
					{
						RTCPPacket[] packets = remote.dequeueRtcpPackets();
						if (packets.length > 0)
						{
							encoder.processRTCP(packets);
						}
						// The copy caches its encoding per key, so the providers of one key encode once.
						renderFrame.encode(encoder);
					}
				}
				else
				{
					renderFrame = copyFrame(frame);
				}

				renderProvider.renderInternal(renderFrame);
			}
			catch (Exception ex)
			{
				Log.error("Could not render audio frame.", ex);
			}
		}
	}

	/**
	 * Video frames are not changed in place by renderers, so every provider gets the same frame.
	 */
	private void onVideoFrame(VideoBuffer frame)
	{
		VideoRenderProvider[] renderProviders;
		HashMap<String, VideoCodec> encoders;
		synchronized (_rendersLock)
		{
			renderProviders = _videoRenders.toArray(new VideoRenderProvider[0]);
			encoders = new HashMap<String, VideoCodec>(_videoEncoders);
		}

		for (VideoRenderProvider renderProvider : renderProviders)
		{
			if (!renderProvider.getIsInitialized() || renderProvider.getIsDestroyed())
			{
				continue;
			}

			try
			{
				RemoteVideoRenderProvider remote = (renderProvider instanceof RemoteVideoRenderProvider ? (RemoteVideoRenderProvider) renderProvider : null);
				if (_isLocal && remote != null && !remote.getStream().getBypassCodec())
				{
					VideoCodec encoder = encoders.get(remote.getRegistration().getKey());
					if (encoder != null)
					{
						// Queued RTCP (such as a PLI from the peer) reaches the encoder before it encodes.
						RTCPPacket[] packets = remote.dequeueRtcpPackets();
						if (packets.length > 0)
						{
							encoder.processRTCP(packets);
						}
						frame.encode(encoder);
					}
				}

				renderProvider.renderInternal(frame);
			}
			catch (Exception ex)
			{
				Log.error("Could not render video frame.", ex);
			}
		}
	}

	private static AudioBuffer copyFrame(AudioBuffer frame)
	{
		byte[] data = new byte[frame.getLength()];
		BitAssistant.copy(frame.getData(), frame.getIndex(), data, 0, frame.getLength());
		return new AudioBuffer(data);
	}

	private static void destroyEncoder(String key, Codec encoder)
	{
		Log.infoFormat("Destroying encoder: {0}", key);
		try
		{
			encoder.destroyInternal();
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not destroy encoder: {0}", key), ex);
		}
	}

	private static void destroyAudioRender(AudioRenderProvider renderProvider)
	{
		try
		{
			renderProvider.destroyInternal();
		}
		catch (Exception ex)
		{
			Log.error("Could not destroy audio render provider.", ex);
		}
	}

	private static void destroyVideoRender(VideoRenderProvider renderProvider)
	{
		try
		{
			renderProvider.destroyInternal();
		}
		catch (Exception ex)
		{
			Log.error("Could not destroy video render provider.", ex);
		}
	}
}
