package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;
import fm.IntegerExtensions;
import fm.Log;
import fm.NullableInteger;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Base for video capture sources. Each xxxInternal method guards one lifecycle step with its own
 * flag and lock, so the matching abstract hook runs only on a real state change.
 */
public abstract class VideoCaptureProvider extends CaptureProvider
{
	/**
	 * Occurs when the capture device number is changed.
	 */
	private SingleAction<VideoDeviceNumberChangedArgs> _onDeviceNumberChanged;
	public void addOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.combine(_onDeviceNumberChanged, value);
	}
	public void removeOnDeviceNumberChanged(SingleAction<VideoDeviceNumberChangedArgs> value)
	{
		_onDeviceNumberChanged = (SingleAction<VideoDeviceNumberChangedArgs>) Delegate.remove(_onDeviceNumberChanged, value);
	}
		
	/**
	 * Occurs when a frame is captured. The handler receives this provider and the frame.
	 */
	private DoubleAction<VideoCaptureProvider, VideoBuffer> _onFrame;
	public void addOnFrame(DoubleAction<VideoCaptureProvider, VideoBuffer> value)
	{
		_onFrame = (DoubleAction<VideoCaptureProvider, VideoBuffer>) Delegate.combine(_onFrame, value);
	}
	public void removeOnFrame(DoubleAction<VideoCaptureProvider, VideoBuffer> value)
	{
		_onFrame = (DoubleAction<VideoCaptureProvider, VideoBuffer>) Delegate.remove(_onFrame, value);
	}
	
	private boolean __initialized;
	private boolean __running;
	private boolean __destroyed;
	private boolean __muted;
	private boolean __previewMuted;
	
	private Object __initializedLock;
	private Object __runningLock;
	private Object __destroyedLock;
	private Object __mutedLock;
	private Object __previewMutedLock;
	
	private NullableInteger __desiredDeviceNumber;
	private int __desiredWidth;
	private int __desiredHeight;
	private int __desiredFrameRate;
	
	private int __deviceNumber;
	
	protected VideoCaptureProvider()
	{
		// Flags.
		__initialized = false;
		__running = false;
		__destroyed = false;
		__muted = false;
		__previewMuted = false;
		
		// Locks.
		__initializedLock = new Object();
		__runningLock = new Object();
		__destroyedLock = new Object();
		__mutedLock = new Object();
		__previewMutedLock = new Object();
		
		// CaptureArgs.
		__desiredDeviceNumber = new NullableInteger();
	}
	
	// Publics
	
	/**
	 * Destroy the video capture provider.
	 */
	public abstract void destroy();
		
	/**
	 * Returns false on repeat calls, so destroy() runs at most once.
	 */
	boolean destroyInternal() {
		synchronized(__destroyedLock)
		{
			if (__destroyed) return false;
			__destroyed = true;
			// The flag is set before destroy(). If destroy() throws, the provider still reads as
			// destroyed.
			destroy();
		}
		return true;
	}
	
	/**
	 * Gets the initial device number to capture.
	 * @return The result.
	 */
	public NullableInteger getDesiredDeviceNumber() {
		return __desiredDeviceNumber;
	}
	
	/**
	 * Gets the frame rate to capture.
	 * @return The result.
	 */
	public int getDesiredFrameRate() {
		return __desiredFrameRate;
	}
	
	/**
	 * Gets the frame height to capture.
	 * @return The result.
	 */
	public int getDesiredHeight() {
		return __desiredHeight;
	}
	
	/**
	 * Gets the frame width to capture.
	 * @return The result.
	 */
	public int getDesiredWidth() {
		return __desiredWidth;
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
	 * Gets the front-facing device number.
	 * @return The result.
	 */
	public abstract int getFrontDeviceNumber();
	
	/**
	 * Gets whether the video capture provider is destroyed.
	 * @return The result.
	 */
	public boolean getIsDestroyed() {
		synchronized(__destroyedLock)
		{
			return __destroyed;
		}
	}
	
	/**
	 * Gets whether the video capture provider is initialized.
	 * @return The result.
	 */
	public boolean getIsInitialized() {
		synchronized(__initializedLock)
		{
			return __initialized;
		}
	}
	
	/**
	 * Gets whether video is muted.
	 * @return The result.
	 */
	public boolean getIsMuted() {
		synchronized(__mutedLock)
		{
			return __muted;
		}
	}
	
	/**
	 * Gets whether the video preview is muted.
	 * @return The result.
	 */
	public boolean getIsPreviewMuted() {
		synchronized(__previewMutedLock)
		{
			return __previewMuted;
		}
	}
	
	/**
	 * Gets whether the video capture provider is currently running.
	 * @return The result.
	 */
	public boolean getIsRunning() {
		synchronized(__runningLock)
		{
			return __running;
		}
	}
	
	/**
	 * Gets the label of the video capture provider.
	 * @return The result.
	 */
	public abstract String getLabel();
	
	/**
	 * Gets the control (the view) that shows the local preview.
	 * @return The result.
	 */
	public abstract Object getPreviewControl();
	
	/**
	 * Gets the rear-facing device number.
	 * @return The result.
	 */
	public abstract int getRearDeviceNumber();
	
	/**
	 * Initialize the video capture provider.
	 * @param captureArgs The VideoCaptureInitializeArgs.
	 */
	public abstract void initialize(VideoCaptureInitializeArgs captureArgs) throws Exception;	
		
	/**
	 * Only the first call returns true. Desired values are stored before initialize() so a
	 * subclass can read them through the getters during it. If initialize() throws, __initialized
	 * stays true and a later call returns false.
	 */
	boolean initializeInternal(VideoCaptureInitializeArgs captureArgs) throws Exception {
		synchronized(__initializedLock)
		{
			if (__initialized)
			{
				return false;
			}
			__initialized = true;
			// captureArgs must not be null; it is dereferenced without a check.
			__desiredDeviceNumber = captureArgs.getDeviceNumber();
			__desiredWidth = captureArgs.getWidth();
			__desiredHeight = captureArgs.getHeight();
			__desiredFrameRate = captureArgs.getFrameRate();
			
			initialize(captureArgs);
			return true;
		}
	}
	
	/**
	 * Mute video. A subclass reads getIsMuted() to blank the frames it raises.
	 * @return Whether video was muted.
	 */
	public boolean mute() {
		synchronized(__mutedLock)
		{
			if (__muted) return false;
			__muted = true;
		}
		return true;
	}
	
	/**
	 * Mute the video preview.
	 * @return Whether the preview was muted.
	 */
	public boolean mutePreview() {
		synchronized(__previewMutedLock)
		{
			if (__previewMuted) return false;
			__previewMuted = true;
		}
		return true;
	}
		
	/**
	 * Raises the frame as is: blanking muted frames is left to the subclass.
	 */
	protected void raiseFrame(VideoBuffer buffer)
	{
		DoubleAction<VideoCaptureProvider, VideoBuffer> onFrame = _onFrame;
		if (onFrame != null) {
			onFrame.invoke(this, buffer);
		}
	}
		
	/**
	 * The event fires even when value equals the current number. It carries both the previous and
	 * the new device number.
	 */
	protected void setDeviceNumber(int value) {
		int oldDeviceNumber = __deviceNumber;
		__deviceNumber = value;
		
		SingleAction<VideoDeviceNumberChangedArgs> onDeviceNumberChanged = _onDeviceNumberChanged;
		if (onDeviceNumberChanged != null) {
			VideoDeviceNumberChangedArgs p = new VideoDeviceNumberChangedArgs();
			p.setCaptureProvider(this);
			p.setLastDeviceNumber(oldDeviceNumber);
			p.setDeviceNumber(value);
			onDeviceNumberChanged.invoke(p);
		}
	}
	
	/**
	 * Starts capturing video.
	 * @return Whether video capture was started.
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
	 * Stops capturing video.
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
		// An equal number returns true without restarting.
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
				Log.error(StringExtensions.format("Could not switch video capture to device {0}.", IntegerExtensions.toString(deviceNumber)), ex);
				return false;
			}
		}
		else
		{
			return true;
		}
	}
		
	/**
	 * Unmute video.
	 * @return Whether video was unmuted.
	 */
	public boolean unmute() {
		synchronized(__mutedLock)
		{
			if (!__muted) return false;
			__muted = false;
		}
		return true;
	}
	
	/**
	 * Unmute the video preview.
	 * @return Whether the preview was unmuted.
	 */
	public boolean unmutePreview() {
		synchronized(__previewMutedLock)
		{
			if (!__previewMuted) return false;
			__previewMuted = false;
		}
		return true;
	}
}
