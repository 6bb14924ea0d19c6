package fm.icelink.webrtc;

import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * A video frame: its size, one plane of data and the rotation to apply when it is shown. Encoded
 * output is cached per codec key.
 */
public class VideoBuffer
{
    /**
     * Creates a video frame.
     * @param width The width in pixels.
     * @param height The height in pixels.
     * @param plane The frame data.
     */
    public VideoBuffer(int width, int height, VideoPlane plane)
    {
        _width = width;
        _height = height;
        _plane = plane;
    }

    private int _width;

    public int getWidth()
    {
        return _width;
    }

    private int _height;

    public int getHeight()
    {
        return _height;
    }

    private VideoPlane _plane;

    public VideoPlane getPlane()
    {
        return _plane;
    }

    private int _rotate;

    /**
     * Gets the rotation in degrees (0, 90, 180 or 270).
     */
    public int getRotate()
    {
        return _rotate;
    }

    public void setRotate(int value)
    {
        _rotate = value;
    }

    /**
     * The cache is keyed by codec key, one encoded frame per key.
     */
    private HashMap<String, byte[]> __encodedData = new HashMap<String, byte[]>();

    byte[] encode(VideoCodec codec) throws Exception
    {
        Holder<byte[]> encodedHolder = new Holder<byte[]>(null);
        boolean found = HashMapExtensions.tryGetValue(__encodedData, codec.getKey(), encodedHolder);
        byte[] encoded = encodedHolder.getValue();
        if (!found)
        {
            encoded = codec.encodeInternal(this);
            // A null result is not cached, so the next call tries the codec again.
            if (encoded != null)
            {
                HashMapExtensions.getItem(__encodedData).put(codec.getKey(), encoded);
            }
        }
        return encoded;
    }

    /**
     * Returns null when nothing has been encoded under this key.
     */
    byte[] getEncodedData(String key)
    {
        Holder<byte[]> encodedHolder = new Holder<byte[]>(null);
        HashMapExtensions.tryGetValue(__encodedData, key, encodedHolder);
        return encodedHolder.getValue();
    }
}
