// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** Arguments of a stream's link init event. */
public class StreamLinkInitArgs
{
    private final Link _link;

    StreamLinkInitArgs(Link link)
    {
        _link = link;
    }

    /** Gets the stream's own link. */
    public Link getLink()
    {
        return _link;
    }
}
