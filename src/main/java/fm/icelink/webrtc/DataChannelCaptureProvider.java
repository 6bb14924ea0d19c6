package fm.icelink.webrtc;

import fm.Delegate;
import fm.DoubleAction;

/**
* Represents a data capture provider.
*/
abstract class DataChannelCaptureProvider extends CaptureProvider
{
  /**
   * Each state flag has its own lock, so start and stop never wait on initialize or destroy.
   */
  private boolean __destroyed;
  private Object __destroyedLock;
  private boolean __initialized = false;
  private Object __initializedLock;
  private boolean __running = false;
  private Object __runningLock;

  protected DataChannelCaptureProvider()
  {
    __destroyed = false;
    __initializedLock = new Object();
    __runningLock = new Object();
    __destroyedLock = new Object();
  }

  /**
  * Destroys the provider.
  */
  public abstract void destroy();

  /**
  * Invokes destroy.
  */
  boolean destroyInternal()
  {
    synchronized (__destroyedLock)
    {
      // destroy() runs at most once. The flag is set first, so a destroy() that throws still
      // counts as destroyed and is not retried.
      if (__destroyed) return false;
      __destroyed = true;
      // The subclass callback runs while the lock is held, so getIsDestroyed blocks until it
      // returns.
      destroy();
      return true;
    }
  }

  /**
  * Indicates whether the provider was destroyed.
  * @return Indicates whether the provider was destroyed.
  */
  public boolean getIsDestroyed()
  {
    synchronized (__destroyedLock)
    {
      return __destroyed;
    }
  }

  public boolean getIsInitialized()
  {
    synchronized (__initializedLock)
    {
      return __initialized;
    }
  }

  /**
  * Indicates whether the provider is running.
  * @return Indicates whether the provider is running.
  */
  public boolean getIsRunning()
  {
    synchronized (__runningLock)
    {
      return __running;
    }
  }

  /**
  * Gets the data channel label of the capture provider.
  * @return The data channel label of the capture provider.
  */
  public abstract String getLabel();

  /**
  * Initializes the provider.
  * @param captureArgs The data channel capture args.
  */
  public abstract void initialize(DataChannelCaptureInitializeArgs captureArgs);

  /**
  * Invokes initialize.
  */
  boolean initializeInternal(DataChannelCaptureInitializeArgs captureArgs)
  {
    synchronized (__initializedLock)
    {
      // initialize() runs at most once. A second call returns false without touching the
      // arguments.
      if (__initialized) return false;
      __initialized = true;
      initialize(captureArgs);
      return true;
    }
  }

  ///
  /// Raised when a frame is captured.
  ///
  private DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> _onFrame;

  public void addOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value)
  {
    _onFrame = (DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>)Delegate.combine(_onFrame, value);
  }

  /**
  * Raises the OnFrame event.
  * @param buffer
  */
  protected void raiseFrame(DataChannelBuffer buffer)
  {
    // The handler is copied to a local first, so a concurrent removeOnFrame cannot null it between
    // the check and the call.
    DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> handler = _onFrame;
    if (handler != null)
    {
      handler.invoke(this, buffer);
    }
  }

  public void removeOnFrame(DoubleAction<DataChannelCaptureProvider, DataChannelBuffer> value)
  {
    _onFrame = (DoubleAction<DataChannelCaptureProvider, DataChannelBuffer>)Delegate.remove(_onFrame, value);
  }

  /**
  * Starts capturing frames.
  */
  public abstract void start();

  /**
  * Invokes start.
  */
  boolean startInternal()
  {
    synchronized (__runningLock)
    {
      if (__running) return false;
      // The flag is set before start() runs. If start() throws, the provider still counts as
      // running, and stopInternal will call stop().
      __running = true;
      start();
      return true;
    }
  }

  /**
  * Stops capturing frames.
  */
  public abstract void stop();

  /**
  * Invokes stop.
  */
  boolean stopInternal()
  {
    synchronized (__runningLock)
    {
      // Calling stop when not running returns false and does not call stop().
      if (!__running) return false;
      __running = false;
      stop();
      return true;
    }
  }
}
