package fm.icelink.webrtc;

/**
 * Settings for a data channel capture provider at initialization. No caller reads a member of it
 * yet.
 */
public class DataChannelCaptureInitializeArgs
{
}
