package fm.icelink.webrtc;

/**
 * Carries the audio render provider for a mute event. It is null until set.
 */
public class AudioRenderMutedArgs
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
