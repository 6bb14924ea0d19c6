package fm.icelink.webrtc;

/**
 * One plane of a video frame: the bytes and the number of bytes per row.
 */
public class VideoPlane
{
    /**
     * Creates a plane with a stride of 0: the data has no row layout, as with encoded bytes.
     * @param data The plane data.
     */
    public VideoPlane(byte[] data)
    {
        this(data, 0);
    }

    /**
     * Creates a plane.
     * @param data The plane data.
     * @param stride The number of bytes per row.
     */
    public VideoPlane(byte[] data, int stride)
    {
        _data = data;
        _stride = stride;
    }

    private byte[] _data;

    public byte[] getData()
    {
        return _data;
    }

    private int _stride;

    public int getStride()
    {
        return _stride;
    }
}
