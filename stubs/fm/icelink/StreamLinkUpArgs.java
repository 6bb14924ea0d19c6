// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** Arguments of a stream's link up event. */
public class StreamLinkUpArgs
{
    private final Link _link;
    private final Stream _negotiatedStream;

    StreamLinkUpArgs(Link link, Stream negotiatedStream)
    {
        _link = link;
        _negotiatedStream = negotiatedStream;
    }

    /** Gets the stream's own link. */
    public Link getLink()
    {
        return _link;
    }

    /** Gets a stream of the same type holding the formats both sides offer, or null when there are none. */
    public Stream getNegotiatedStream()
    {
        return _negotiatedStream;
    }
}
