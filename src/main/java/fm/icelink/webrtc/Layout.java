package fm.icelink.webrtc;

/**
 * The frames of a layout: one for the local video and one for each remote video.
 */
public class Layout
{
    private LayoutFrame _localFrame;
    private LayoutFrame[] _remoteFrames;

    /**
     * Creates a layout.
     * @param localFrame The frame of the local video.
     * @param remoteFrames The frames of the remote videos, in order.
     */
    public Layout(LayoutFrame localFrame, LayoutFrame[] remoteFrames)
    {
        _localFrame = localFrame;
        _remoteFrames = remoteFrames;
    }

    /**
     * Gets the frame of the local video.
     */
    public LayoutFrame getLocalFrame()
    {
        return _localFrame;
    }

    /**
     * Gets the frames of the remote videos, in order.
     */
    public LayoutFrame[] getRemoteFrames()
    {
        return _remoteFrames;
    }
}
