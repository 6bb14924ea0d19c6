package fm.icelink.webrtc;

/**
 * A local media stream.
 */
public class LocalMediaStream
	extends fm.icelink.webrtc.MediaStream {

	private AudioCaptureProvider __audioCaptureProvider;
	private VideoCaptureProvider __videoCaptureProvider;
	private fm.EmptyFunction<AudioRenderProvider> _createAudioRenderProvider;
	private fm.EmptyFunction<VideoRenderProvider> _createVideoRenderProvider;
	private LayoutScale _defaultVideoPreviewScale;
	private LayoutScale _defaultVideoScale;
	private boolean _initialized = false;
	private fm.SingleAction<AudioDeviceNumberChangedArgs> _onAudioDeviceNumberChanged;
	private fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> _onAudioPaused;
	private fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> _onAudioResumed;
	private fm.SingleAction<VideoDeviceNumberChangedArgs> _onVideoDeviceNumberChanged;
	private fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> _onVideoPaused;
	private fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> _onVideoPreviewMuted;
	private fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> _onVideoPreviewUnmuted;
	private fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> _onVideoResumed;
	private fm.SingleAction<AudioDeviceNumberChangedArgs> _raiseOnAudioDeviceNumberChangedEvent;
	private fm.SingleAction<VideoDeviceNumberChangedArgs> _raiseOnVideoDeviceNumberChangedEvent;

	/**
	 * Fires after the audio device in use changes.
	 */
	public void addOnAudioDeviceNumberChanged(fm.SingleAction<AudioDeviceNumberChangedArgs> value) { 
		_onAudioDeviceNumberChanged = (fm.SingleAction<AudioDeviceNumberChangedArgs>)fm.Delegate.combine(_onAudioDeviceNumberChanged, value);
	}

	/**
	 * Fires after the audio stream has been paused.
	 */
	public void addOnAudioPaused(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onAudioPaused = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.combine(_onAudioPaused, value);
	}

	/**
	 * Fires after the audio stream has been resumed.
	 */
	public void addOnAudioResumed(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onAudioResumed = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.combine(_onAudioResumed, value);
	}

	/**
	 * Fires after the video device in use changes.
	 */
	public void addOnVideoDeviceNumberChanged(fm.SingleAction<VideoDeviceNumberChangedArgs> value) { 
		_onVideoDeviceNumberChanged = (fm.SingleAction<VideoDeviceNumberChangedArgs>)fm.Delegate.combine(_onVideoDeviceNumberChanged, value);
	}

	/**
	 * Fires after the video stream has been paused.
	 */
	public void addOnVideoPaused(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoPaused = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.combine(_onVideoPaused, value);
	}

	/**
	 * Fires after the video preview has been muted.
	 */
	public void addOnVideoPreviewMuted(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoPreviewMuted = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.combine(_onVideoPreviewMuted, value);
	}

	/**
	 * Fires after the video preview has been unmuted.
	 */
	public void addOnVideoPreviewUnmuted(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoPreviewUnmuted = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.combine(_onVideoPreviewUnmuted, value);
	}

	/**
	 * Fires after the video stream has been resumed.
	 */
	public void addOnVideoResumed(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoResumed = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.combine(_onVideoResumed, value);
	}

	private void attachAudioEvents(AudioCaptureProvider captureProvider) {
		if (captureProvider != null) {
			captureProvider.addOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}

	private void attachVideoEvents(VideoCaptureProvider captureProvider) {
		if (captureProvider != null) {
			captureProvider.addOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}

	private void detachAudioEvents(AudioCaptureProvider captureProvider) {
		if (captureProvider != null) {
			captureProvider.removeOnDeviceNumberChanged(_raiseOnAudioDeviceNumberChangedEvent);
		}
	}

	private void detachVideoEvents(VideoCaptureProvider captureProvider) {
		if (captureProvider != null) {
			captureProvider.removeOnDeviceNumberChanged(_raiseOnVideoDeviceNumberChangedEvent);
		}
	}

	/**
	 * The audio capture provider to use.
	 */
	public AudioCaptureProvider getAudioCaptureProvider() {
		return __audioCaptureProvider;
	}

	/**
	 * The audio device names.
	 */
	public String[] getAudioDeviceNames() {
		fm.icelink.webrtc.AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider == null) {
			// With no provider this returns an empty array, never null. Callers such as
			// useNextAudioDevice can take its length directly.
			return new String[0];
		}
		return audioCaptureProvider.getDeviceNames();
	}

	/**
	 * The audio device number being used.
	 */
	public int getAudioDeviceNumber() {
		fm.icelink.webrtc.AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider == null) {
			// With no provider this returns 0, the same value as a real first device.
			return 0;
		}
		return audioCaptureProvider.getDeviceNumber();
	}

	/**
	 * True if the audio stream is paused (or was never started), false otherwise.
	 */
	public boolean getAudioIsPaused() {
		fm.icelink.webrtc.AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// This is false when there is no provider. resumeAudio and pauseAudio therefore do nothing
		// in that case.
		return audioCaptureProvider != null && ! audioCaptureProvider.getIsRunning();
	}

	/**
	 * The function that creates audio render providers.
	 */
	public fm.EmptyFunction<AudioRenderProvider> getCreateAudioRenderProvider() {
		return _createAudioRenderProvider;
	}

	/**
	 * The function that creates video render providers.
	 */
	public fm.EmptyFunction<VideoRenderProvider> getCreateVideoRenderProvider() {
		return _createVideoRenderProvider;
	}

	/**
	 * The default scale to use on the video preview when using a layout manager.
	 */
	public LayoutScale getDefaultVideoPreviewScale() {
		return _defaultVideoPreviewScale;
	}

	/**
	 * The default scale to use on the video when using a layout manager.
	 */
	public LayoutScale getDefaultVideoScale() {
		return _defaultVideoScale;
	}

	/**
	 * The front video device number.
	 */
	public int getFrontVideoDeviceNumber() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			// With no provider this returns 0, the same value as a real device number 0.
			return 0;
		}
		return videoCaptureProvider.getFrontDeviceNumber();
	}

	/**
	 * The rear video device number.
	 */
	public int getRearVideoDeviceNumber() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			return 0;
		}
		return videoCaptureProvider.getRearDeviceNumber();
	}

	/**
	 * The video capture provider to use.
	 */
	public VideoCaptureProvider getVideoCaptureProvider() {
		return __videoCaptureProvider;
	}

	/**
	 * The video device names.
	 */
	public String[] getVideoDeviceNames() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			// With no provider this returns an empty array, never null.
			return new String[0];
		}
		return videoCaptureProvider.getDeviceNames();
	}

	/**
	 * The video device number being used.
	 */
	public int getVideoDeviceNumber() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider == null) {
			return 0;
		}
		return videoCaptureProvider.getDeviceNumber();
	}

	/**
	 * True if the video stream is paused, false otherwise.
	 */
	public boolean getVideoIsPaused() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// This is false when there is no provider, so pauseVideo and resumeVideo do nothing in
		// that case.
		return videoCaptureProvider != null && ! videoCaptureProvider.getIsRunning();
	}

	/**
	 * True if the video preview is muted.
	 */
	public boolean getVideoPreviewIsMuted() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// This is false with no provider. toggleVideoPreviewMute then tries to mute, which also
		// returns false.
		return videoCaptureProvider != null && videoCaptureProvider.getIsPreviewMuted();
	}

	/**
	 * Initialize local LocalMediaStream.
	 */
	public void initialize(fm.SingleAction<LocalMediaStream> callback) {
		// The flag is set before the callback runs, so the callback may call start right away.
		// Nothing shown here resets it; stop leaves it set.
		_initialized = true;
		if (callback != null) {
			callback.invoke(this);
		}
	}

	/**
	 * Initialize local LocalMediaStream.
	 */
	public void initialize() {
		initialize(null);
	}

	/**
	 * Initializes a new local media stream.
	 */
	public LocalMediaStream() {
		super();

		_raiseOnAudioDeviceNumberChangedEvent = new fm.SingleAction<AudioDeviceNumberChangedArgs>() {
			// One wrapper instance per kind is kept in a field, so the same object that
			// attachAudioEvents/attachVideoEvents register can later be removed by
			// detachAudioEvents/detachVideoEvents. Exceptions from subscriber handlers are
			// swallowed here, so they never propagate back into the capture provider that raised
			// the change.
			public void invoke(AudioDeviceNumberChangedArgs e) { try { raiseOnAudioDeviceNumberChanged(e); } catch (Exception ex) { } }
		};
		_raiseOnVideoDeviceNumberChangedEvent = new fm.SingleAction<VideoDeviceNumberChangedArgs>() {
			public void invoke(VideoDeviceNumberChangedArgs e) { try { raiseOnVideoDeviceNumberChanged(e); } catch (Exception ex) { } }
		};
	}

	/**
	 * Mutes the preview for this video stream.
	 */
	public boolean muteVideoPreview() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// The muted event fires only when the provider reports that the mute took effect.
		if (videoCaptureProvider != null && videoCaptureProvider.mutePreview()) {
			if (_onVideoPreviewMuted != null) { _onVideoPreviewMuted.invoke(this); }
			return true;
		}
		return false;
	}

	/**
	 * Pauses the audio for this stream.
	 */
	public boolean pauseAudio() {
		fm.icelink.webrtc.AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// The call only acts while audio is running. Pausing twice returns false the second time
		// and raises no event.
		if (audioCaptureProvider != null && ! getAudioIsPaused()) {
			boolean paused = false;
			try {
				// Any exception is logged and treated as not paused. The paused event fires only
				// when stopInternal reports true.
				paused = audioCaptureProvider.stopInternal();
			}
			catch (Exception ex) {
				fm.Log.error("Could not pause audio.", ex);
			}
			if (paused) {
				if (_onAudioPaused != null) { _onAudioPaused.invoke(this); }
			}
			return paused;
		}
		return false;
	}

	/**
	 * Pauses the video for this stream.
	 */
	public boolean pauseVideo() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null && ! getVideoIsPaused()) {
			boolean paused = false;
			try {
				// Any exception is logged and treated as not paused. The event fires only on a
				// reported stop.
				paused = videoCaptureProvider.stopInternal();
			}
			catch (Exception ex) {
				fm.Log.error("Could not pause video.", ex);
			}
			if (paused) {
				if (_onVideoPaused != null) { _onVideoPaused.invoke(this); }
			}
			return paused;
		}
		return false;
	}

	private void raiseOnAudioDeviceNumberChanged(AudioDeviceNumberChangedArgs e) {
		if (_onAudioDeviceNumberChanged != null) { _onAudioDeviceNumberChanged.invoke(e); }
	}

	private void raiseOnVideoDeviceNumberChanged(VideoDeviceNumberChangedArgs e) {
		if (_onVideoDeviceNumberChanged != null) { _onVideoDeviceNumberChanged.invoke(e); }
	}

	private void raiseStartFailure(fm.icelink.webrtc.LocalStartArgs args, Exception ex) {
		fm.SingleAction<LocalStartFailureArgs> onFailure = args.getOnFailure();
		if (onFailure != null) {
			// The failure args repeat the requested settings from args, not values read back from
			// the providers.
			LocalStartFailureArgs failureArgs = new LocalStartFailureArgs();
			failureArgs.setAudio(args.getAudio());
			failureArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			failureArgs.setVideo(args.getVideo());
			failureArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			failureArgs.setVideoWidth(args.getVideoWidth());
			failureArgs.setVideoHeight(args.getVideoHeight());
			failureArgs.setVideoFrameRate(args.getVideoFrameRate());
			failureArgs.setLocalStream(this);
			failureArgs.setException(ex);
			onFailure.invoke(failureArgs);
		}
	}

	private void raiseStartSuccess(fm.icelink.webrtc.LocalStartArgs args) {
		fm.SingleAction<LocalStartSuccessArgs> onSuccess = args.getOnSuccess();
		if (onSuccess != null) {
			LocalStartSuccessArgs successArgs = new LocalStartSuccessArgs();
			successArgs.setAudio(args.getAudio());
			successArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			successArgs.setVideo(args.getVideo());
			successArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			successArgs.setVideoWidth(args.getVideoWidth());
			successArgs.setVideoHeight(args.getVideoHeight());
			successArgs.setVideoFrameRate(args.getVideoFrameRate());
			successArgs.setLocalStream(this);
			onSuccess.invoke(successArgs);
		}
	}

	/**
	 * Fires after the audio device in use changes.
	 */
	public void removeOnAudioDeviceNumberChanged(fm.SingleAction<AudioDeviceNumberChangedArgs> value) { 
		_onAudioDeviceNumberChanged = (fm.SingleAction<AudioDeviceNumberChangedArgs>)fm.Delegate.remove(_onAudioDeviceNumberChanged, value);
	}

	/**
	 * Fires after the audio stream has been paused.
	 */
	public void removeOnAudioPaused(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onAudioPaused = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.remove(_onAudioPaused, value);
	}

	/**
	 * Fires after the audio stream has been resumed.
	 */
	public void removeOnAudioResumed(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onAudioResumed = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.remove(_onAudioResumed, value);
	}

	/**
	 * Fires after the video device in use changes.
	 */
	public void removeOnVideoDeviceNumberChanged(fm.SingleAction<VideoDeviceNumberChangedArgs> value) { 
		_onVideoDeviceNumberChanged = (fm.SingleAction<VideoDeviceNumberChangedArgs>)fm.Delegate.remove(_onVideoDeviceNumberChanged, value);
	}

	/**
	 * Fires after the video stream has been paused.
	 */
	public void removeOnVideoPaused(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoPaused = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.remove(_onVideoPaused, value);
	}

	/**
	 * Fires after the video preview has been muted.
	 */
	public void removeOnVideoPreviewMuted(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoPreviewMuted = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.remove(_onVideoPreviewMuted, value);
	}

	/**
	 * Fires after the video preview has been unmuted.
	 */
	public void removeOnVideoPreviewUnmuted(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoPreviewUnmuted = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.remove(_onVideoPreviewUnmuted, value);
	}

	/**
	 * Fires after the video stream has been resumed.
	 */
	public void removeOnVideoResumed(fm.SingleAction<fm.icelink.webrtc.LocalMediaStream> value) { 
		_onVideoResumed = (fm.SingleAction<fm.icelink.webrtc.LocalMediaStream>)fm.Delegate.remove(_onVideoResumed, value);
	}

	/**
	 * Resumes the audio for this stream.
	 */
	public boolean resumeAudio() {
		fm.icelink.webrtc.AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		if (audioCaptureProvider != null && getAudioIsPaused()) {
			boolean resumed = false;
			try {
				// Any exception is logged and reported as false. The resumed event fires only on
				// success.
				resumed = audioCaptureProvider.startInternal();
			}
			catch (Exception ex) {
				fm.Log.error("Could not resume audio.", ex);
			}
			if (resumed) {
				if (_onAudioResumed != null) { _onAudioResumed.invoke(this); }
			}
			return resumed;
		}
		return false;
	}

	/**
	 * Resumes the video for this stream.
	 */
	public boolean resumeVideo() {
		fm.icelink.webrtc.VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		if (videoCaptureProvider != null && getVideoIsPaused()) {
			boolean resumed = false;
			try {
				// Any exception is logged and reported as false. The resumed event fires only on
				// success.
				resumed = videoCaptureProvider.startInternal();
			}
			catch (Exception ex) {
				fm.Log.error("Could not resume video.", ex);
			}
			if (resumed) {
				if (_onVideoResumed != null) { _onVideoResumed.invoke(this); }
			}
			return resumed;
		}
		return false;
	}

	/**
	 * The audio capture provider to use.
	 */
	public void setAudioCaptureProvider(AudioCaptureProvider value) {
		// The old provider is detached before it is replaced, so it stops relaying device changes
		// into this stream's events. A null value only detaches.
		detachAudioEvents(__audioCaptureProvider);
		__audioCaptureProvider = value;
		attachAudioEvents(__audioCaptureProvider);
	}

	/**
	 * The audio device number being used.
	 */
	public void setAudioDeviceNumber(int audioDeviceNumber) {
		AudioCaptureProvider audioCaptureProvider = getAudioCaptureProvider();
		// The call does nothing without a provider or when that number is already in use. Any
		// change event comes from the provider through the relay wrapper, not from here.
		if (audioCaptureProvider != null && audioCaptureProvider.getDeviceNumber() != audioDeviceNumber) {
			audioCaptureProvider.switchToDeviceNumber(audioDeviceNumber);
		}
	}

	/**
	 * The function that creates audio render providers.
	 */
	public void setCreateAudioRenderProvider(fm.EmptyFunction<AudioRenderProvider> value) {
		_createAudioRenderProvider = value;
	}

	/**
	 * The function that creates video render providers.
	 */
	public void setCreateVideoRenderProvider(fm.EmptyFunction<VideoRenderProvider> value) {
		_createVideoRenderProvider = value;
	}

	/**
	 * The default scale to use on the video preview when using a layout manager.
	 */
	public void setDefaultVideoPreviewScale(LayoutScale value) {
		_defaultVideoPreviewScale = value;
	}

	/**
	 * The default scale to use on the video when using a layout manager.
	 */
	public void setDefaultVideoScale(LayoutScale value) {
		_defaultVideoScale = value;
	}

	/**
	 * The video capture provider to use.
	 */
	public void setVideoCaptureProvider(VideoCaptureProvider value) {
		// The old provider is detached before it is replaced, so it stops relaying device changes.
		// A null value only detaches.
		detachVideoEvents(__videoCaptureProvider);
		__videoCaptureProvider = value;
		attachVideoEvents(__videoCaptureProvider);
	}

	/**
	 * The video device number being used.
	 */
	public void setVideoDeviceNumber(int videoDeviceNumber) {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// The call does nothing without a provider or when that number is already in use.
		if (videoCaptureProvider != null && videoCaptureProvider.getDeviceNumber() != videoDeviceNumber) {
			videoCaptureProvider.switchToDeviceNumber(videoDeviceNumber);
		}
	}

	/**
	 * Start local media.
	 */
	public void start(LocalStartArgs args) throws Exception {

		// Ensure initialized.
		if (! _initialized) {
			throw new Exception("Local media stream must be initialized using Initialize " +
				"before calling Start.");
		}

		// Start audio/video.
		if (args.getAudio()) {
			startAudio(args);
		}
		else if (args.getVideo()) {
			startVideo(args);
		}
		else {
			// Return success.
			raiseStartSuccess(args);
		}
	}

	private void startAudio(LocalStartArgs args) throws Exception {

		try {

			// Initialize audio capture.
			AudioCaptureInitializeArgs initializeArgs = new AudioCaptureInitializeArgs();
			initializeArgs.setLocalStream(this);
			// The audio initialize args also carry the requested video settings, so the audio
			// provider can see the whole request.
			initializeArgs.setVideo(args.getVideo());
			initializeArgs.setVideoDeviceNumber(args.getVideoDeviceNumber());
			initializeArgs.setVideoWidth(args.getVideoWidth());
			initializeArgs.setVideoHeight(args.getVideoHeight());
			initializeArgs.setVideoFrameRate(args.getVideoFrameRate());
			initializeArgs.setDeviceNumber(args.getAudioDeviceNumber());
			// The clock rate and channel count come from AudioCodec's capture settings, not from
			// args.
			initializeArgs.setClockRate(fm.icelink.webrtc.AudioCodec.getCaptureClockRate());
			initializeArgs.setChannels(fm.icelink.webrtc.AudioCodec.getCaptureChannels());
			// A null audio provider throws here. The exception is caught below and reported
			// through onFailure, so start itself does not throw.
			getAudioCaptureProvider().initializeInternal(initializeArgs);

			// Add audio track.
			this.addAudioTrack(new MediaStreamTrack(getAudioCaptureProvider(), true));

			// Attempt to start audio.
			if (getAudioCaptureProvider().startInternal()) {
				startAudioSuccess(args);
			}
			else {
				startAudioFailure(args, new Exception("Audio device is unavailable."));
			}
		}
		catch (Exception ex) {
			startAudioFailure(args, ex);
		}
	}

	private void startAudioFailure(LocalStartArgs args, Exception ex) throws Exception {
		// An exception from stop() is ignored so the failure callback is always raised. stop()
		// cannot fail on the initialized check, because start already required initialization.
		try { this.stop(); } catch (Exception ex2) { };
		// The original exception is kept as the cause. Its message is appended, so "Busy" becomes
		// "Could not access audio device. Busy".
		raiseStartFailure(args, new Exception(fm.StringExtensions.format("Could not access audio device. {0}", ex.getMessage()), ex));
	}

	private void startAudioSuccess(LocalStartArgs args) throws Exception {
		if (args.getVideo()) {
			startVideo(args);
		}
		else {
			// Return success.
			raiseStartSuccess(args);
		}
	}

	private void startVideo(LocalStartArgs args) throws Exception {

		try {

			// Initialize video capture.
			VideoCaptureInitializeArgs initializeArgs = new VideoCaptureInitializeArgs();
			initializeArgs.setLocalStream(this);
			initializeArgs.setAudio(args.getAudio());
			initializeArgs.setAudioDeviceNumber(args.getAudioDeviceNumber());
			initializeArgs.setDeviceNumber(args.getVideoDeviceNumber());
			initializeArgs.setWidth(args.getVideoWidth());
			initializeArgs.setHeight(args.getVideoHeight());
			initializeArgs.setFrameRate(args.getVideoFrameRate());
			// The clock rate comes from VideoCodec's capture setting; size and frame rate come
			// from args.
			initializeArgs.setClockRate(fm.icelink.webrtc.VideoCodec.getCaptureClockRate());
			// A null video provider throws here and is reported through onFailure, as with audio.
			getVideoCaptureProvider().initializeInternal(initializeArgs);

			// Add video track.
			this.addVideoTrack(new MediaStreamTrack(getVideoCaptureProvider(), true));

			// Attempt to start video.
			if (getVideoCaptureProvider().startInternal()) {
				startVideoSuccess(args);
			}
			else {
				startVideoFailure(args, new Exception("Video device is unavailable."));
			}
		}
		catch (Exception ex) {
			startVideoFailure(args, ex);
		}
	}

	private void startVideoFailure(LocalStartArgs args, Exception ex) throws Exception {
		// If audio started earlier in the same start call, this stop() also ends the running
		// audio. The stream never stays half started.
		try { this.stop(); } catch (Exception ex2) { };
		raiseStartFailure(args, new Exception(fm.StringExtensions.format("Could not access video device. {0}", ex.getMessage()), ex));
	}

	private void startVideoSuccess(LocalStartArgs args) {
		raiseStartSuccess(args);
	}

	/**
	 * Ends all tracks in this media stream and releases the capture providers.
	 */
	public void stop() throws Exception {

		// Ensure initialized.
		if (!_initialized) {
			throw new Exception("Local media stream must be initialized using Initialize " +
				"before calling Stop.");
		}

		// Tracks are ended before the providers are released. The failure paths in
		// startAudioFailure and startVideoFailure rely on this to undo a partly started stream.
		super.end();

		setAudioCaptureProvider(null);
		setVideoCaptureProvider(null);
		setCreateAudioRenderProvider(null);
		setCreateVideoRenderProvider(null);
		// These must be cleared only after the providers are set to null above, because that
		// detach step removes these exact instances. Clearing them first would pass null to
		// removeOnDeviceNumberChanged and leave the old providers still relaying to this stream.
		_raiseOnAudioDeviceNumberChangedEvent = null;
		_raiseOnVideoDeviceNumberChangedEvent = null;
	}

	/**
	 * Toggles preview mute on this video stream.
	 */
	public boolean toggleVideoPreviewMute() {

		if (getVideoPreviewIsMuted()) {
			return unmuteVideoPreview();
		}
		else {
			return muteVideoPreview();
		}
	}

	/**
	 * Unmutes the preview for this video stream.
	 */
	public boolean unmuteVideoPreview() {
		VideoCaptureProvider videoCaptureProvider = getVideoCaptureProvider();
		// The unmuted event fires only when the provider reports that the unmute took effect.
		if (videoCaptureProvider != null && videoCaptureProvider.unmutePreview()) {
			if (_onVideoPreviewUnmuted != null) { _onVideoPreviewUnmuted.invoke(this); }
			return true;
		}
		return false;
	}

	/**
	 * Use the front video device.
	 */
	public void useFrontVideoDevice() {
		setVideoDeviceNumber(getFrontVideoDeviceNumber());
	}

	/**
	 * Use the next audio device.
	 */
	public void useNextAudioDevice() {

		int audioDeviceCount = fm.ArrayExtensions.getLength(getAudioDeviceNames());
		// The number wraps to 0 after the last device. With 3 names and device 2 in use, 3 >= 3
		// gives 0. With no names, the count is 0, so the result is also 0.
		int nextAudioDeviceNumber = getAudioDeviceNumber() + 1;
		if (nextAudioDeviceNumber >= audioDeviceCount) {
			nextAudioDeviceNumber = 0;
		}
		setAudioDeviceNumber(nextAudioDeviceNumber);
	}

	/**
	 * Use the next video device.
	 */
	public void useNextVideoDevice() {
	
		int videoDeviceCount = fm.ArrayExtensions.getLength(getVideoDeviceNames());
		// The number wraps to 0 after the last device. With 2 names and device 1 in use, 2 >= 2
		// gives 0.
		int nextVideoDeviceNumber = getVideoDeviceNumber() + 1;
		if (nextVideoDeviceNumber >= videoDeviceCount) {
			nextVideoDeviceNumber = 0;
		}
		setVideoDeviceNumber(nextVideoDeviceNumber);
	}

	/**
	 * Use the rear video device.
	 */
	public void useRearVideoDevice() {
		setVideoDeviceNumber(getRearVideoDeviceNumber());
	}
}
