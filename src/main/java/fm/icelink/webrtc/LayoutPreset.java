package fm.icelink.webrtc;

/**
 * The layout rules: the mode, the margin and the size of a floating frame. Computes the frames
 * for a container size and a count of remote videos.
 */
public class LayoutPreset
{
    private LayoutMode _mode;

    // Margin in pixels, kept from the container's edges and between frames.
    private int _margin = 10;

    // Size of a floating frame as a fraction of the container's width and height.
    private double _floatScale = 0.25;

    /**
     * Creates a layout preset with the default margin and floating frame size.
     * @param mode The layout mode; null gives FloatLocal.
     */
    public LayoutPreset(LayoutMode mode)
    {
        _mode = (mode == null) ? LayoutMode.FloatLocal : mode;
    }

    /**
     * Gets the layout mode.
     */
    public LayoutMode getMode()
    {
        return _mode;
    }

    /**
     * Computes the layout for a container. Every frame stays inside the container.
     * @param width The container width in pixels.
     * @param height The container height in pixels.
     * @param remoteCount The number of remote videos.
     */
    public Layout getLayout(int width, int height, int remoteCount)
    {
        width = Math.max(0, width);
        height = Math.max(0, height);
        remoteCount = Math.max(0, remoteCount);

        // The margin shrinks in small containers, so at least half of each side is left.
        int margin = Math.max(0, Math.min(_margin, Math.min(width, height) / 4));
        int floatWidth = (int)(width * _floatScale);
        int floatHeight = (int)(height * _floatScale);

        if (_mode == LayoutMode.FloatRemote)
        {
            return getFloatRemoteLayout(width, height, remoteCount, margin, floatWidth, floatHeight);
        }
        return getFloatLocalLayout(width, height, remoteCount, margin, floatWidth, floatHeight);
    }

    // Remote frames share the container in a grid; the local frame floats in the bottom-right
    // corner, or fills the container when there is no remote.
    private Layout getFloatLocalLayout(int width, int height, int remoteCount, int margin, int floatWidth, int floatHeight)
    {
        LayoutFrame[] remoteFrames = new LayoutFrame[remoteCount];
        if (remoteCount == 0)
        {
            return new Layout(new LayoutFrame(0, 0, width, height), remoteFrames);
        }

        int cols = (int)Math.ceil(Math.sqrt(remoteCount));
        int rows = (remoteCount + cols - 1) / cols;

        int gapX = margin;
        int cellWidth = (width - (cols - 1) * gapX) / cols;
        if (cellWidth < 1)
        {
            gapX = 0;
            cellWidth = width / cols;
        }
        int gapY = margin;
        int cellHeight = (height - (rows - 1) * gapY) / rows;
        if (cellHeight < 1)
        {
            gapY = 0;
            cellHeight = height / rows;
        }

        for (int i = 0; i < remoteCount; i++)
        {
            int row = i / cols;
            int col = i % cols;

            // A short last row is centred.
            int rowCount = Math.min(cols, remoteCount - row * cols);
            int offsetX = (width - (rowCount * cellWidth + (rowCount - 1) * gapX)) / 2;

            remoteFrames[i] = new LayoutFrame(offsetX + col * (cellWidth + gapX), row * (cellHeight + gapY), cellWidth, cellHeight);
        }

        int localWidth = Math.min(floatWidth, width - 2 * margin);
        int localHeight = Math.min(floatHeight, height - 2 * margin);
        LayoutFrame localFrame = new LayoutFrame(width - margin - localWidth, height - margin - localHeight, localWidth, localHeight);

        return new Layout(localFrame, remoteFrames);
    }

    // The local frame fills the container; remote frames float along the bottom edge, left to
    // right, shrinking to fit when there are many.
    private Layout getFloatRemoteLayout(int width, int height, int remoteCount, int margin, int floatWidth, int floatHeight)
    {
        LayoutFrame localFrame = new LayoutFrame(0, 0, width, height);
        LayoutFrame[] remoteFrames = new LayoutFrame[remoteCount];
        if (remoteCount == 0)
        {
            return new Layout(localFrame, remoteFrames);
        }

        int available = width - 2 * margin;
        int gap = margin;
        int frameWidth = Math.min(floatWidth, (available - (remoteCount - 1) * gap) / remoteCount);
        if (frameWidth < 1)
        {
            gap = 0;
            frameWidth = Math.min(floatWidth, available / remoteCount);
        }

        // A shrunk frame keeps the floating frame's aspect.
        int frameHeight = floatHeight;
        if (frameWidth < floatWidth)
        {
            frameHeight = (int)((long)floatHeight * frameWidth / floatWidth);
        }
        frameHeight = Math.min(frameHeight, height - 2 * margin);

        int y = height - margin - frameHeight;
        for (int i = 0; i < remoteCount; i++)
        {
            remoteFrames[i] = new LayoutFrame(margin + i * (frameWidth + gap), y, frameWidth, frameHeight);
        }

        return new Layout(localFrame, remoteFrames);
    }
}
