package fm.icelink.webrtc;

/**
 * Base for video sinks. Lifecycle steps are guarded by flags so each abstract hook runs once.
 */
public abstract class VideoRenderProvider extends RenderProvider
{
	private int __clockRate;
	private boolean __initialized;
	private boolean __destroyed;
	private boolean __isMuted;
	
	private Object __initializedLock;
	private Object __destroyedLock;
	private Object __mutedLock = new Object();
		
	protected VideoRenderProvider()
	{
		// Flags.
		__initialized = false;
		__destroyed = false;
		
		// Locks.
		__initializedLock = new Object();
		__destroyedLock = new Object();
	}
	
	// Publics
	
	/**
	 * Destroy the video render provider.
	 */
	public abstract void destroy();
		
	/**
	 * destroy() runs at most once; later calls return false.
	 */
	boolean destroyInternal() {
		synchronized(__destroyedLock)
		{
			if (__destroyed) return false;
			__destroyed = true;
			destroy();
		}
		return true;
	}
	
	/**
	 * Gets the clock rate to render.
	 * @return The result.
	 */
	public int getClockRate() {
		return __clockRate;
	}
	
	/**
	 * Gets the control (the view) that shows the video.
	 * @return The result.
	 */
	public abstract Object getControl();
	
	/**
	 * Gets whether the video render provider is destroyed.
	 * @return The result.
	 */
	public boolean getIsDestroyed() {
		synchronized(__destroyedLock)
		{
			return __destroyed;
		}
	}
	
	/**
	 * Gets whether the video render provider is initialized.
	 * @return The result.
	 */
	public boolean getIsInitialized() {
		synchronized(__initializedLock)
		{
			return __initialized;
		}
	}
	
	/**
	 * Gets whether the media to render is muted.
	 * @return The result.
	 */
	public boolean getIsMuted() {
		synchronized(__mutedLock)
		{
			return __isMuted;
		}
	}
	
	/**
	 * Initialize the video render provider.
	 * @param renderArgs The VideoRenderInitializeArgs.
	 */
	public abstract void initialize(VideoRenderInitializeArgs renderArgs) throws Exception;
		
	/**
	 * Only the first call returns true. The clock rate is stored before initialize() so the
	 * subclass can read it during it, and the flag stays set even if initialize() throws.
	 */
	boolean initializeInternal(VideoRenderInitializeArgs renderArgs) throws Exception {
		synchronized(__initializedLock)
		{
			if (__initialized) return false;
			__initialized = true;
						
			__clockRate = renderArgs.getClockRate();
			
			initialize(renderArgs);
			return true;
		}
	}
	
	/**
	 * Mutes the media to render.
	 * @return Whether rendering was muted.
	 */
	public boolean mute() {
		synchronized(__mutedLock)
		{
			if (__isMuted) return false;
			__isMuted = true;
		}
		return true;
	}
	
	/**
	 * Render the next video frame.
	 * @param frame The video frame.
	 */
	public abstract void render(VideoBuffer frame);
		
	/**
	 * While muted, render() is not called, so no frame is shown.
	 */
	void renderInternal(VideoBuffer frame) {
		if (!getIsMuted()) {
			render(frame);
		}
	}
	
	/**
	 * Unmutes the media to render.
	 * @return Whether rendering was unmuted.
	 */
	public boolean unmute() {
		synchronized(__mutedLock)
		{
			if (!__isMuted) return false;
			__isMuted = false;
		}
		return true;
	}
}
