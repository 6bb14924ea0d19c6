package fm.icelink.webrtc;

/**
 * The position and size of one video in a layout, in pixels relative to the container.
 */
public class LayoutFrame
{
    private int _x;
    private int _y;
    private int _width;
    private int _height;

    /**
     * Creates a layout frame.
     * @param x The left edge.
     * @param y The top edge.
     * @param width The width.
     * @param height The height.
     */
    public LayoutFrame(int x, int y, int width, int height)
    {
        _x = x;
        _y = y;
        _width = width;
        _height = height;
    }

    /**
     * Gets the left edge.
     */
    public int getX()
    {
        return _x;
    }

    /**
     * Gets the top edge.
     */
    public int getY()
    {
        return _y;
    }

    /**
     * Gets the width.
     */
    public int getWidth()
    {
        return _width;
    }

    /**
     * Gets the height.
     */
    public int getHeight()
    {
        return _height;
    }
}
