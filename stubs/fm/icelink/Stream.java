// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
// The two Link objects live in one process; delivery is synchronous and in the order sent (no
// jitter buffer, no network); setMaxQueuedPackets/setJitterBufferDelay have no effect.
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

/** A media stream that a Link offers, with its link events. */
public class Stream
{
    private final StreamType _type;
    private final StreamFormat[] _formats;
    private final Object _lock = new Object();
    private volatile SingleAction<StreamLinkInitArgs> _onLinkInit;
    private volatile SingleAction<StreamLinkUpArgs> _onLinkUp;
    private volatile SingleAction<StreamLinkDownArgs> _onLinkDown;

    /** Creates a stream offering the formats; offerDtls has no effect here (no network). */
    public Stream(StreamType type, StreamFormat[] formats, boolean offerDtls)
    {
        _type = type;
        _formats = formats;
    }

    /** Gets the stream type. */
    public StreamType getType()
    {
        return _type;
    }

    /** Gets the formats, in offer order. */
    public StreamFormat[] getFormats()
    {
        return _formats;
    }

    /** Sets the packet queue limit; no effect here (delivery is synchronous). */
    public void setMaxQueuedPackets(int value)
    {
    }

    /** Sets the jitter buffer delay in milliseconds; no effect here (no jitter buffer). */
    public void setJitterBufferDelay(int value)
    {
    }

    /** Adds a handler raised when a link with this stream starts connecting. */
    @SuppressWarnings("unchecked")
    public void addOnLinkInit(SingleAction<StreamLinkInitArgs> value)
    {
        synchronized (_lock)
        {
            _onLinkInit = (SingleAction<StreamLinkInitArgs>) Delegate.combine(_onLinkInit, value);
        }
    }

    /** Adds a handler raised when a link with this stream is up. */
    @SuppressWarnings("unchecked")
    public void addOnLinkUp(SingleAction<StreamLinkUpArgs> value)
    {
        synchronized (_lock)
        {
            _onLinkUp = (SingleAction<StreamLinkUpArgs>) Delegate.combine(_onLinkUp, value);
        }
    }

    /** Adds a handler raised when a link with this stream goes down. */
    @SuppressWarnings("unchecked")
    public void addOnLinkDown(SingleAction<StreamLinkDownArgs> value)
    {
        synchronized (_lock)
        {
            _onLinkDown = (SingleAction<StreamLinkDownArgs>) Delegate.combine(_onLinkDown, value);
        }
    }

    void raiseLinkInit(Link link)
    {
        SingleAction<StreamLinkInitArgs> handler = _onLinkInit;
        if (handler != null)
        {
            handler.invoke(new StreamLinkInitArgs(link));
        }
    }

    void raiseLinkUp(Link link, Stream negotiatedStream)
    {
        SingleAction<StreamLinkUpArgs> handler = _onLinkUp;
        if (handler != null)
        {
            handler.invoke(new StreamLinkUpArgs(link, negotiatedStream));
        }
    }

    void raiseLinkDown(Link link)
    {
        SingleAction<StreamLinkDownArgs> handler = _onLinkDown;
        if (handler != null)
        {
            handler.invoke(new StreamLinkDownArgs(link));
        }
    }
}
