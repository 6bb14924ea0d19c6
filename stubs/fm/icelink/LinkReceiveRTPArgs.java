// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** Arguments of a link's RTP receive event. */
public class LinkReceiveRTPArgs
{
    private final Stream _stream;
    private final RTPPacket _packet;

    LinkReceiveRTPArgs(Stream stream, RTPPacket packet)
    {
        _stream = stream;
        _packet = packet;
    }

    /** Gets the receiving side's own stream of the packet's type. */
    public Stream getStream()
    {
        return _stream;
    }

    /** Gets the packet. */
    public RTPPacket getPacket()
    {
        return _packet;
    }
}
