package fm.icelink.webrtc;

import fm.DoubleAction;
import fm.Log;

import java.util.LinkedHashMap;

/**
 * Keeps the local and remote video controls of a container and lays them out with a layout
 * preset. Subclasses supply the container and the UI thread. Controls are added and removed on
 * the UI thread, so the state read by applyLayout always matches the container.
 */
public abstract class BaseLayoutManager
{
    private final Object _lock = new Object();
    private LayoutPreset _preset;
    private Object _localVideoControl;
    private LinkedHashMap<String, Object> _remoteVideoControls = new LinkedHashMap<String, Object>();

    /**
     * Creates a layout manager.
     * @param preset The layout preset; null gives a FloatLocal preset.
     */
    public BaseLayoutManager(LayoutPreset preset)
    {
        _preset = (preset == null) ? new LayoutPreset(LayoutMode.FloatLocal) : preset;
    }

    /**
     * Gets the layout mode of the preset.
     */
    public LayoutMode getMode()
    {
        return _preset.getMode();
    }

    /**
     * Computes the layout for a container size and a count of remote videos.
     */
    public Layout getLayout(int width, int height, int remoteCount)
    {
        return _preset.getLayout(width, height, remoteCount);
    }

    /**
     * Gets the local video control, or null.
     */
    public Object getLocalVideoControl()
    {
        synchronized (_lock)
        {
            return _localVideoControl;
        }
    }

    /**
     * Gets the remote video controls in the order they were added.
     */
    public Object[] getRemoteVideoControls()
    {
        synchronized (_lock)
        {
            return _remoteVideoControls.values().toArray();
        }
    }

    /**
     * Sets the local video control: removes the old one from the container, adds this one and
     * lays out again, on the UI thread. Errors are logged.
     * @param control The local video control (e.g. the camera preview).
     */
    public void setLocalVideoControl(Object control)
    {
        runOnUIThreadLogged(new DoubleAction<Object, Object>()
        {
            @Override
            public void invoke(Object newControl, Object unused)
            {
                Object oldControl;
                synchronized (_lock)
                {
                    oldControl = _localVideoControl;
                    _localVideoControl = newControl;
                }
                if (oldControl != null)
                {
                    removeFromContainer(oldControl);
                }
                if (newControl != null)
                {
                    addToContainer(newControl);
                }
                applyLayout();
            }
        }, control, null, "Could not set local video control.");
    }

    /**
     * Removes the local video control from the container and lays out again, on the UI thread.
     */
    public void unsetLocalVideoControl()
    {
        setLocalVideoControl(null);
    }

    /**
     * Adds a remote video control to the container and lays out again, on the UI thread. A control
     * already held for the peer is replaced. Errors are logged.
     * @param peerId The remote peer's ID.
     * @param control The remote video control.
     */
    public void addRemoteVideoControl(String peerId, Object control)
    {
        runOnUIThreadLogged(new DoubleAction<Object, Object>()
        {
            @Override
            public void invoke(Object id, Object newControl)
            {
                Object oldControl;
                synchronized (_lock)
                {
                    oldControl = _remoteVideoControls.remove(id);
                    _remoteVideoControls.put((String)id, newControl);
                }
                if (oldControl != null)
                {
                    removeFromContainer(oldControl);
                }
                addToContainer(newControl);
                applyLayout();
            }
        }, peerId, control, "Could not add remote video control.");
    }

    /**
     * Removes a peer's remote video control from the container and lays out again, on the UI
     * thread. Errors are logged.
     * @param peerId The remote peer's ID.
     */
    public void removeRemoteVideoControl(String peerId)
    {
        runOnUIThreadLogged(new DoubleAction<Object, Object>()
        {
            @Override
            public void invoke(Object id, Object unused)
            {
                Object control;
                synchronized (_lock)
                {
                    control = _remoteVideoControls.remove(id);
                }
                if (control != null)
                {
                    removeFromContainer(control);
                    applyLayout();
                }
            }
        }, peerId, null, "Could not remove remote video control.");
    }

    /**
     * Lays out the controls again, on the UI thread. Errors are logged.
     */
    public void doLayout()
    {
        runOnUIThreadLogged(new DoubleAction<Object, Object>()
        {
            @Override
            public void invoke(Object unused1, Object unused2)
            {
                applyLayout();
            }
        }, null, null, "Could not apply layout.");
    }

    // Runs the action on the UI thread; errors in scheduling or in the action are logged.
    private void runOnUIThreadLogged(final DoubleAction<Object, Object> action, Object arg1, Object arg2, final String errorMessage)
    {
        try
        {
            runOnUIThread(new DoubleAction<Object, Object>()
            {
                @Override
                public void invoke(Object p1, Object p2)
                {
                    try
                    {
                        action.invoke(p1, p2);
                    }
                    catch (Exception ex)
                    {
                        Log.error(errorMessage, ex);
                    }
                }
            }, arg1, arg2);
        }
        catch (Exception ex)
        {
            Log.error(errorMessage, ex);
        }
    }

    /**
     * Adds a video control to the container. Called on the UI thread.
     * @param control The control to add.
     */
    public abstract void addToContainer(Object control);

    /**
     * Removes a video control from the container. Called on the UI thread.
     * @param control The control to remove.
     */
    public abstract void removeFromContainer(Object control);

    /**
     * Runs the action on the UI thread.
     * @param action The action to run, taking two parameters.
     * @param arg1 The first argument.
     * @param arg2 The second argument.
     */
    public abstract void runOnUIThread(DoubleAction<Object, Object> action, Object arg1, Object arg2) throws Exception;

    /**
     * Positions the controls in the container. Called on the UI thread.
     */
    public abstract void applyLayout();
}
