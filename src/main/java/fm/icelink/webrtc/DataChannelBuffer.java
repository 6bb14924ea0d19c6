package fm.icelink.webrtc;

/**
 * A frame raised by a data channel capture provider. No caller reads a member of it yet.
 */
public class DataChannelBuffer
{
}
