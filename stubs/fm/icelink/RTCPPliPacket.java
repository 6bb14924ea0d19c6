// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** A picture loss indication: asks the sender of that synchronization source for a key frame. */
public class RTCPPliPacket extends RTCPPacket
{
    private final long _mediaSourceSynchronizationSource;

    /** Creates a picture loss indication for the media source's synchronization source. */
    public RTCPPliPacket(long mediaSourceSynchronizationSource)
    {
        _mediaSourceSynchronizationSource = mediaSourceSynchronizationSource;
    }

    /** Gets the synchronization source a key frame is asked for. */
    public long getMediaSourceSynchronizationSource()
    {
        return _mediaSourceSynchronizationSource;
    }
}
