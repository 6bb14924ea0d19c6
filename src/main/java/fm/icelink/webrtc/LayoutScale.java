package fm.icelink.webrtc;

/**
 * How a video picture is scaled into its frame.
 */
public enum LayoutScale
{
    /**
     * The whole picture fits inside the frame, centred and letter-boxed.
     */
    Contain
}
