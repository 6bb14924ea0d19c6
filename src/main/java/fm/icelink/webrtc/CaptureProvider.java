package fm.icelink.webrtc;

/**
 * Common base of the audio, video and data channel capture providers.
 */
public abstract class CaptureProvider
{
}
