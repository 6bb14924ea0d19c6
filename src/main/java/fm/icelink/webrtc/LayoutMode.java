package fm.icelink.webrtc;

/**
 * Which video floats above the others in a layout.
 */
public enum LayoutMode
{
    /**
     * The remote videos share the container and the local video floats small above them.
     */
    FloatLocal,

    /**
     * The local video fills the container and the remote videos float small above it.
     */
    FloatRemote
}
