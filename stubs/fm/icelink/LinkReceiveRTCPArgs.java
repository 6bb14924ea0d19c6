// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** Arguments of a link's RTCP receive event. */
public class LinkReceiveRTCPArgs
{
    private final Stream _stream;
    private final RTCPPacket[] _packets;

    LinkReceiveRTCPArgs(Stream stream, RTCPPacket[] packets)
    {
        _stream = stream;
        _packets = packets;
    }

    /** Gets the receiving side's own stream of the packets' type. */
    public Stream getStream()
    {
        return _stream;
    }

    /** Gets the packets. */
    public RTCPPacket[] getPackets()
    {
        return _packets;
    }
}
