package fm.icelink.webrtc;

/**
 * Carries the audio render provider for an unmute event. It is null until set.
 */
public class AudioRenderUnmutedArgs
{
    private AudioRenderProvider _renderProvider;

    public AudioRenderProvider getRenderProvider()
    {
        return _renderProvider;
    }

    public void setRenderProvider(AudioRenderProvider value)
    {
        _renderProvider = value;
    }
}
