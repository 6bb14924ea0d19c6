package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.Delegate;
import fm.SingleAction;

/**
 * Base for audio sinks. Lifecycle steps are guarded by flags so each abstract hook runs once, and
 * mute is applied by zeroing frames before render().
 */
public abstract class AudioRenderProvider extends RenderProvider
{
	
	/**
	 * Occurs when audio is muted.
	 */
	private SingleAction<AudioRenderMutedArgs> _onMuted;
	public void addOnMuted(SingleAction<AudioRenderMutedArgs> value)
	{
		_onMuted = (SingleAction<AudioRenderMutedArgs>) Delegate.combine(_onMuted, value);
	}
	public void removeOnMuted(SingleAction<AudioRenderMutedArgs> value)
	{
		_onMuted = (SingleAction<AudioRenderMutedArgs>) Delegate.remove(_onMuted, value);
	}
		
	/**
	 * Occurs when audio is unmuted.
	 */
	private SingleAction<AudioRenderUnmutedArgs> _onUnmuted;
	public void addOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<AudioRenderUnmutedArgs>) Delegate.combine(_onUnmuted, value);
	}
	public void removeOnUnmuted(SingleAction<AudioRenderUnmutedArgs> value)
	{
		_onUnmuted = (SingleAction<AudioRenderUnmutedArgs>) Delegate.remove(_onUnmuted, value);
	}
	
	private int __channels;
	private int __clockRate;
	private boolean __initialized;
	private boolean __destroyed;
	private boolean __isMuted;
	private boolean __isRendering;
	
	private Object __initializedLock;
	private Object __destroyedLock;
	private Object __mutedLock = new Object();
		
	protected AudioRenderProvider()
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
	 * Destroy the audio render provider.
	 */
	public abstract void destroy();
		
	/**
	 * destroy() runs at most once and raises no event; later calls return false.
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
	 * Gets the channel count to render.
	 * @return The result.
	 */
	public int getChannels() {
		return __channels;
	}
	
	/**
	 * Gets the clock rate to render.
	 * @return The result.
	 */
	public int getClockRate() {
		return __clockRate;
	}
	
	/**
	 * Gets whether the audio render provider is destroyed.
	 * @return The result.
	 */
	public boolean getIsDestroyed() {
		synchronized(__destroyedLock)
		{
			return __destroyed;
		}
	}
	
	/**
	 * Gets whether the audio render provider is initialized.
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
	 * Gets whether rendering is currently in progress.
	 * @return The result.
	 */
	public boolean getIsRendering() {
		return __isRendering;
	}
	
	/**
	 * Initialize the audio render provider.
	 * @param renderArgs The AudioRenderInitializeArgs.
	 */
	public abstract void initialize(AudioRenderInitializeArgs renderArgs) throws Exception;
		
	/**
	 * Only the first call returns true. Clock rate and channels are stored before initialize() so
	 * the subclass can read them during it, and the flag stays set even if initialize() throws.
	 */
	boolean initializeInternal(AudioRenderInitializeArgs renderArgs) throws Exception {
		synchronized(__initializedLock)
		{
			if (__initialized) return false;
			__initialized = true;
						
			__clockRate = renderArgs.getClockRate();
			__channels = renderArgs.getChannels();
			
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
			// An already muted provider returns false, so onMuted fires only on a transition,
			// outside the lock.
			if (__isMuted) return false;
			__isMuted = true;
		}
		
		SingleAction<AudioRenderMutedArgs> onMuted = _onMuted;
		if (onMuted != null) {
			AudioRenderMutedArgs p = new AudioRenderMutedArgs();
			p.setRenderProvider(this);
			onMuted.invoke(p);
		}
		return true;
	}
	
	/**
	 * Render the next raw audio buffer.
	 * @param buffer The raw audio buffer.
	 */
	public abstract void render(AudioBuffer buffer);
		
	void renderInternal(AudioBuffer frame) {
		try
		{
			__isRendering = true;
			// While muted, the frame is zeroed in place before render(), so the subclass still
			// renders silence.
			if (getIsMuted()) {
				BitAssistant.set(frame.getData(), frame.getIndex(), frame.getLength(), 0);
			}
			render(frame);
		}
		finally
		{
			// Cleared in finally so getIsRendering reads false even after render() throws.
			__isRendering = false;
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
		
		SingleAction<AudioRenderUnmutedArgs> onUnmuted = _onUnmuted;
		if (onUnmuted != null) {
			AudioRenderUnmutedArgs p = new AudioRenderUnmutedArgs();
			p.setRenderProvider(this);
			onUnmuted.invoke(p);
		}
		return true;
	}
}
