package fm.icelink.webrtc;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import fm.DoubleAction;
import fm.Log;

public class AndroidLayoutManager extends BaseLayoutManager
{
    private ViewGroup _container;
    private ViewGroup _innerContainer;

    /**
     * Gets the view group used as a container for video streams.
     */
    public ViewGroup getContainer()
    {
        return _container;
    }

    /**
    * Creates an Android layout manager.
    * @param activity Unused.
    * @param container The parent view group.
    */
    @Deprecated
    public AndroidLayoutManager(Activity activity, ViewGroup container)
    {
        this(container);
    }

    /**
    * Creates an Android layout manager.
    * @param container The parent view group.
    */
    public AndroidLayoutManager(ViewGroup container)
    {
        this(container, null);
    }

    /**
    * Creates an Android layout manager.
    * @param container The parent view group.
    * @param layoutPreset The layout preset to use for the stream layouts.
    */
    public AndroidLayoutManager(ViewGroup container, LayoutPreset layoutPreset)
    {
        // The layout preset may be null when the shorter constructors are used.
        super(layoutPreset);

        _container = container;
        // Streams are placed in an inner RelativeLayout. initializeLayout sizes it to the outer
        // container and pins it at the origin.
        _innerContainer = new RelativeLayout(container.getContext());
        container.addView(_innerContainer);

        // Listen for layout changes.
        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Layout is redone only when the container's bounds actually change, not on every
                // layout pass.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
                {
                    doLayout();
                }
            }
        });

        // Initialize layout on global layout.
        initializeOnGlobalLayout();
    }

    /**
     * An event raised to add stream controls to the provided container.
     * @param control The stream control to add.
     */
    @Override
    public void addToContainer(Object control)
    {
        _innerContainer.addView((View)control);
    }

    /**
     * An event raised to remove stream controls from the provided container.
     * @param control The stream control to remove.
     */
    @Override
    public void removeFromContainer(Object control)
    {
        _innerContainer.removeView((View)control);
    }

    /**
     * Run the action in the UI thread.
     * @param action The action to run, taking two parameters.
     * @param arg1 The first argument.
     * @param arg2 The second argument.
     */
    @Override
    public void runOnUIThread(final DoubleAction<Object, Object> action, final Object arg1, final Object arg2) throws Exception
    {
        DefaultAndroidProviders.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                action.invoke(arg1, arg2);
            }
        });
    }

    /**
     * An event raised to apply layout to the provided container.
     */
    @Override
    public void applyLayout()
    {
        // Syncs the inner container to the outer size first. Nothing is positioned until both
        // dimensions are positive.
        this.initializeLayout();

        ViewGroup.LayoutParams containerLayoutParams = _innerContainer.getLayoutParams();
        int containerWidth = containerLayoutParams.width;
        int containerHeight = containerLayoutParams.height;

        if (containerWidth > 0 && containerHeight > 0)
        {
            View localVideoControl = (View)getLocalVideoControl();
            Object[] remoteVideoControls = new Object[] { };
            try
            {
                // If the remote controls cannot be read, layout continues with none.
                remoteVideoControls = getRemoteVideoControls();
            }
            catch (Exception ex) { }

            Layout layout;

            // Get the layout.
            try
            {
                layout = getLayout(containerWidth, containerHeight, remoteVideoControls.length);
            }
            catch (Exception ex)
            {
                Log.error("Could not get layout.", ex);
                return;
            }

            // Position the local video stream.
            if (localVideoControl != null)
            {
                LayoutFrame localFrame = layout.getLocalFrame();

                localVideoControl.setX(localFrame.getX());
                localVideoControl.setY(localFrame.getY());

                ViewGroup.LayoutParams localLayoutParams = localVideoControl.getLayoutParams();
                localLayoutParams.width = localFrame.getWidth();
                localLayoutParams.height = localFrame.getHeight();
                localVideoControl.setLayoutParams(localLayoutParams);

                // In FloatLocal mode the local view is raised last so that it sits above the
                // remote views.
                if (this.getMode() == LayoutMode.FloatLocal)
                {
                    localVideoControl.bringToFront();
                }
            }

            // Position the remote video streams.
            LayoutFrame[] remoteFrames = layout.getRemoteFrames();
            for (int i = 0; i < remoteFrames.length; i++)
            {
                LayoutFrame remoteFrame = remoteFrames[i];
                // Each remote frame is paired with the control at the same index. The layout was
                // requested for exactly remoteVideoControls.length controls.
                View remoteVideoControl = (View)remoteVideoControls[i];

                remoteVideoControl.setX(remoteFrame.getX());
                remoteVideoControl.setY(remoteFrame.getY());

                ViewGroup.LayoutParams remoteLayoutParams = remoteVideoControl.getLayoutParams();
                remoteLayoutParams.width = remoteFrame.getWidth();
                remoteLayoutParams.height = remoteFrame.getHeight();
                remoteVideoControl.setLayoutParams(remoteLayoutParams);

                // In FloatRemote mode each remote view is brought to the front in order, so the
                // last one ends up on top.
                if (this.getMode() == LayoutMode.FloatRemote)
                {
                    remoteVideoControl.bringToFront();
                }
            }

            // Invalidate the container.
            _innerContainer.invalidate();
        }
    }

    // Initialize the layout on global layout.
    protected void initializeOnGlobalLayout()
    {
        // The outer container has no size until it is first laid out. This listener keeps retrying
        // on every global layout until the sizing succeeds, then removes itself.
        _container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if (initializeLayout())
                {
                    ViewTreeObserver vto = _container.getViewTreeObserver();
                    try
                    {
                        // removeOnGlobalLayoutListener exists only from API 16. Older devices use
                        // the deprecated name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            vto.removeGlobalOnLayoutListener(this);
                        }
                        else
                        {
                            // Fall back to the deprecated method if the newer one is missing.
                            try
                            {
                                vto.removeOnGlobalLayoutListener(this);
                            }
                            catch (NoSuchMethodError nsme)
                            {
                                vto.removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.error("Could not remove global layout listener.", ex);
                    }
                }
            }
        });
    }

    // Initialize the layout.
    protected boolean initializeLayout()
    {
        int containerWidth = _container.getWidth();
        int containerHeight = _container.getHeight();

        if (containerWidth > 0 && containerHeight > 0)
        {
            ViewGroup.LayoutParams containerLayoutParams =_innerContainer.getLayoutParams();

            if (containerWidth != containerLayoutParams.width || containerHeight != containerLayoutParams.height)
            {
                containerLayoutParams.width = containerWidth;
                containerLayoutParams.height = containerHeight;
                _innerContainer.setLayoutParams(containerLayoutParams);
            }

            if (_innerContainer.getX() != 0.0f || _innerContainer.getY() != 0.0f)
            {
                _innerContainer.setX(0.0f);
                _innerContainer.setY(0.0f);
            }

            return true;
        }

        return false;
    }
}
