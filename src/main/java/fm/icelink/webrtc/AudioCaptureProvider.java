package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Delegate;
import fm.IntegerExtensions;
import fm.Log;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Base for audio capture sources. Each xxxInternal method guards one lifecycle step with its own
 * flag and lock, so the matching abstract hook runs only on a real state change.
 */
public abstract class AudioCaptureProvider extends CaptureProvider
{
	/**
	 * Occurs when the capture device number is changed.
	 */
	private SingleAction<AudioDeviceNumberChangedArgs> _onDeviceNumberChanged;
	public void addOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.combine(_onDeviceNumberChanged, value);
	}
	public void removeOnDeviceNumberChanged(SingleAction<AudioDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = (SingleAction<AudioDeviceNumberChangedArgs>) Delegate.remove(_onDeviceNumberChanged, value);
	}
		
	/**
	 * Occurs when a capture device becomes disconnected.
	 */
	private SingleAction<AudioCaptureDisconnectedArgs> _onDisconnected;
	public void addOnDisconnected(SingleAction<AudioCaptureDisconnectedArgs> value)
	{
		_onDisconnected = (SingleAction<AudioCaptureDisconnectedArgs>) Delegate.combine(_onDisconnected, value);
	}
	public void removeOnDisconnected(SingleAction<AudioCaptureDisconnectedArgs> value)
	{
		_onDisconnected = (SingleAction<AudioCaptureDisconnectedArgs>) Delegate.remove(_onDisconnected, value);
	}
		
	/**
	 * Occurs when a frame is captured.
	 */
	private SingleAction<AudioFrameCapturedArgs> _onFrame;
	public void addOnFrame(SingleAction<AudioFrameCapturedArgs> value)
	{
		_onFrame = (SingleAction<AudioFrameCapturedArgs>) Delegate.combine(_onFrame, value);
	}
	public void removeOnFrame(SingleAction<AudioFrameCapturedArgs> value)
	{
		_onFrame = (SingleAction<AudioFrameCapturedArgs>) Delegate.remove(_onFrame, value);
	}
		
	/**
	 * Occurs when capture is muted.
	 */
	private SingleAction<AudioCaptureMutedArgs> _onMuted;
	public void addOnMuted(SingleAction<AudioCaptureMutedArgs> value)
	{
		_onMuted = (SingleAction<AudioCaptureMutedArgs>) Delegate.combine(_onMuted, value);
	}
	public void removeOnMuted(SingleAction<AudioCaptureMutedArgs> value)
	{
		_onMuted = (SingleAction<AudioCaptureMutedArgs>) Delegate.remove(_onMuted, value);
	}
		
	/**
	 * Occurs when capture is unmuted.
	 */
	private SingleAction<AudioCaptureUnmutedArgs> _onUnmuted;
	public void addOnUnmuted(SingleAction<AudioCaptureUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<AudioCaptureUnmutedArgs>) Delegate.combine(_onUnmuted, value);
	}
	public void removeOnUnmuted(SingleAction<AudioCaptureUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<AudioCaptureUnmutedArgs>) Delegate.remove(_onUnmuted, value);
	}
	
	private boolean __initialized;
	private boolean __running;
	private boolean __destroyed;
	private boolean __muted;
	
	private Object __initializedLock;
	private Object __runningLock;
	private Object __destroyedLock;
	private Object __mutedLock;
	
	private NullableInteger __desiredDeviceNumber;
	private int __desiredClockRate;
	private int __desiredChannels;
	
	private int __deviceNumber;
	
	protected AudioCaptureProvider()
	{
		// Flags.
		__initialized = false;
		__running = false;
		__destroyed = false;
		__muted = false;
		
		// Locks.
		__initializedLock = new Object();
		__runningLock = new Object();
		__destroyedLock = new Object();
		__mutedLock = new Object();
		
		// CaptureArgs.
		__desiredDeviceNumber = new NullableInteger();
	}
	
	// Publics
	
	/**
	 * Destroy the audio capture provider.
	 */
	public abstract void destroy();
		
	/**
	 * Returns false on repeat calls, so destroy() runs at most once. The disconnected event is
	 * raised after __destroyedLock is released, so handlers never run while holding it.
	 */
	boolean destroyInternal() {
		synchronized(__destroyedLock)
		{
			if (__destroyed) return false;
			__destroyed = true;
			// The flag is set before destroy(). If destroy() throws, the provider still reads as
			// destroyed and no disconnected event is raised.
			destroy();
		}
		
		// Handlers are read into a local once, so a concurrent remove cannot null the field
		// between the check and the invoke.
		SingleAction<AudioCaptureDisconnectedArgs> onDisconnected = _onDisconnected;
		if (onDisconnected != null) {
			AudioCaptureDisconnectedArgs p = new AudioCaptureDisconnectedArgs();
			p.setCaptureProvider(this);
			onDisconnected.invoke(p);
		}
		return true;
	}
	
	/**
	 * Gets the number of audio channels to capture.
	 * @return The result.
	 */
	public int getDesiredChannels() {
		return __desiredChannels;
	}
	
	/**
	 * Gets the clock rate to capture.
	 * @return The result.
	 */
	public int getDesiredClockRate() {
		return __desiredClockRate;
	}
	
	/**
	 * Gets the initial device number to capture.
	 * @return The result.
	 */
	public NullableInteger getDesiredDeviceNumber() {
		return __desiredDeviceNumber;
	}
	
	/**
	 * Gets the list of all names corresponding to valid capture devices.
	 * @return The result.
	 */
	public abstract String[] getDeviceNames();		
	
	/**
	 * Gets the device number that is currently being captured.
	 * @return The result.
	 */
	public int getDeviceNumber() {
		return __deviceNumber;
	}
	
	/**
	 * Gets whether the audio capture provider is destroyed.
	 * @return The result.
	 */
	public boolean getIsDestroyed() {
		synchronized(__destroyedLock)
		{
			return __destroyed;
		}
	}
	
	/**
	 * Gets whether the audio capture provider is initialized.
	 * @return The result.
	 */
	public boolean getIsInitialized() {
		synchronized(__initializedLock)
		{
			return __initialized;
		}
	}
	
	/**
	 * Gets whether audio is muted.
	 * @return The result.
	 */
	public boolean getIsMuted() {
		synchronized(__mutedLock)
		{
			return __muted;
		}
	}
	
	/**
	 * Gets whether the audio capture provider is currently running.
	 * @return The result.
	 */
	public boolean getIsRunning() {
		synchronized(__runningLock)
		{
			return __running;
		}
	}
	
	/**
	 * Gets the label of the audio capture provider.
	 * @return The result.
	 */
	public abstract String getLabel();
	
	/**
	 * Initialize the audio capture provider.
	 * @param captureArgs The AudioCaptureInitializeArgs.
	 */
	public abstract void initialize(AudioCaptureInitializeArgs captureArgs) throws Exception;	
		
	/**
	 * Only the first call returns true. Desired values are stored before initialize() so a
	 * subclass can read them through the getters during it. If initialize() throws, __initialized
	 * stays true and a later call returns false.
	 */
	boolean initializeInternal(AudioCaptureInitializeArgs captureArgs) throws Exception {
		synchronized(__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
			__initialized = true;
			// captureArgs must not be null; it is dereferenced without a check.
			__desiredDeviceNumber = captureArgs.getDeviceNumber();
			__desiredClockRate = captureArgs.getClockRate();
			__desiredChannels = captureArgs.getChannels();
			
			initialize(captureArgs);
			return true;
		}
	}
	
	/**
	 * Mute audio.
	 * @return Whether audio was muted.
	 */
	public boolean mute() {
		synchronized(__mutedLock)
		{
			// An already muted provider returns false and raises no event, so onMuted fires only
			// on an actual transition.
			if (__muted) return false;
			__muted = true;
		}
		
		SingleAction<AudioCaptureMutedArgs> onMuted = _onMuted;
		if (onMuted != null) {
			AudioCaptureMutedArgs p = new AudioCaptureMutedArgs();
			p.setCaptureProvider(this);
			onMuted.invoke(p);
		}
		return true;
	}
		
	/**
	 * Frames raised this way carry null peer IDs.
	 */
	protected void raiseFrame(AudioBuffer buffer) {
		raiseFrame(buffer, null);
	}
	
	protected void raiseFrame(AudioBuffer buffer, String[] peerIds)
	{
		// While muted, the caller's buffer is zeroed in place. Subscribers still receive frames,
		// but they contain silence, and the caller's data is overwritten.
		if (getIsMuted()) {
			BitAssistant.set(buffer.getData(), buffer.getIndex(), buffer.getLength(), 0);
		}
		
		SingleAction<AudioFrameCapturedArgs> onFrame = _onFrame;
		if (onFrame != null) {
			AudioFrameCapturedArgs p = new AudioFrameCapturedArgs();
			p.setCaptureProvider(this);
			p.setBuffer(buffer);
			p.setPeerIds(peerIds);
			onFrame.invoke(p);
		}
	}
		
	/**
	 * The event fires even when value equals the current number. It carries both the previous and
	 * the new device number.
	 */
	protected void setDeviceNumber(int value) {
		int oldDeviceNumber = __deviceNumber;
		__deviceNumber = value;
		
		SingleAction<AudioDeviceNumberChangedArgs> onDeviceNumberChanged = _onDeviceNumberChanged;
		if (onDeviceNumberChanged != null) {
			AudioDeviceNumberChangedArgs p = new AudioDeviceNumberChangedArgs();
			p.setCaptureProvider(this);
			p.setLastDeviceNumber(oldDeviceNumber);
			p.setDeviceNumber(value);
			onDeviceNumberChanged.invoke(p);
		}
	}
	
	/**
	 * Starts capturing audio.
	 * @return Whether audio capture was started.
	 */
	public abstract boolean start() throws Exception;
		
	/**
	 * __running is set before start(). If start() throws, the flag stays true and further calls
	 * return false until stopInternal. If start() returns false, the flag is cleared again.
	 */
	boolean startInternal() throws Exception
	{
		synchronized(__runningLock)
		{
			if (__running) return false;
			__running = true;
			
			__running = start();
			return __running;
		}
	}
	
	/**
	 * Stops capturing audio.
	 */
	public abstract void stop();
	
	/**
	 * stop() is called only if the provider was marked running.
	 */
	boolean stopInternal()
	{
		synchronized(__runningLock)
		{
			if (!__running) return false;
			__running = false;
			
			stop();
			return true;
		}
	}
	
	/**
	 * Switches to the given device.
	 * @param deviceNumber The device number.
	 * @return Whether the provider was switched to the given device.
	 */
	public boolean switchToDeviceNumber(int deviceNumber)
	{
		// Compares against the current device number, not the desired one. An equal number returns
		// true without restarting.
		if (deviceNumber != __deviceNumber)
		{
			// Stop.
			stopInternal();

			// Start with new number.
			__desiredDeviceNumber = new NullableInteger(deviceNumber);

			try
			{
				return startInternal();
			}
			catch (Exception ex)
			{
				// Start failures are logged and reported as false rather than thrown to the
				// caller.
				Log.error(StringExtensions.format("Could not switch audio capture to device {0}.", IntegerExtensions.toString(deviceNumber)), ex);
				return false;
			}
		}
		else
		{
			return true;
		}
	}
		
	/**
	 * Unmute audio.
	 * @return Whether audio was unmuted.
	 */
	public boolean unmute() {
		// Mirrors mute(): unmuting an unmuted provider returns false, and the event fires only on
		// a transition.
		synchronized(__mutedLock)
		{
			if (!__muted) return false;
			__muted = false;
		}
		
		SingleAction<AudioCaptureUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null) {
			AudioCaptureUnmutedArgs p = new AudioCaptureUnmutedArgs();
			p.setCaptureProvider(this);
			onUnmuted.invoke(p);
		}
		return true;
	}
}
