// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** Arguments of a stream's link down event. */
public class StreamLinkDownArgs
{
    private final Link _link;

    StreamLinkDownArgs(Link link)
    {
        _link = link;
    }

    /** Gets the stream's own link. */
    public Link getLink()
    {
        return _link;
    }
}
