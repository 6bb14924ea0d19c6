// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
// The two Link objects live in one process; delivery is synchronous and in the order sent (no
// jitter buffer, no network); setMaxQueuedPackets/setJitterBufferDelay have no effect.
package fm.icelink;

import fm.Delegate;
import fm.SingleAction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ThreadLocalRandom;

/** One side of a peer link that carries RTP and RTCP to its peer Link in the same process. */
public class Link
{
    // Guards pairing and closing of both links together.
    private static final Object __stateLock = new Object();

    private final String _peerId;
    private final Stream[] _streams;
    private volatile Link _peer;
    private volatile boolean _closed;
    private final Object _handlerLock = new Object();
    private volatile SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
    private volatile SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
    private final EnumMap<StreamType, Integer> _sequenceNumbers = new EnumMap<StreamType, Integer>(StreamType.class);
    private final EnumMap<StreamType, Long> _synchronizationSources = new EnumMap<StreamType, Long>(StreamType.class);
    private final HashMap<String, Object> _dynamicValues = new HashMap<String, Object>();

    /** Creates a link to the named peer, offering the streams. */
    public Link(String peerId, Stream[] streams)
    {
        _peerId = peerId;
        _streams = streams;
    }

    /** Gets the id of the peer on the other side. */
    public String getPeerId()
    {
        return _peerId;
    }

    /** Pairs this link with the peer, raises link init on both sides, negotiates, then raises link up. */
    public void connect(Link peer)
    {
        synchronized (__stateLock)
        {
            _peer = peer;
            peer._peer = this;
        }
        for (Stream stream : _streams)
        {
            stream.raiseLinkInit(this);
        }
        for (Stream stream : peer._streams)
        {
            stream.raiseLinkInit(peer);
        }
        EnumMap<StreamType, StreamFormat[]> negotiated = new EnumMap<StreamType, StreamFormat[]>(StreamType.class);
        for (Stream stream : _streams)
        {
            Stream peerStream = peer.findStream(stream.getType());
            if (peerStream != null && !negotiated.containsKey(stream.getType()))
            {
                StreamFormat[] formats = negotiate(stream.getFormats(), peerStream.getFormats());
                if (formats.length > 0)
                {
                    negotiated.put(stream.getType(), formats);
                }
            }
        }
        for (Stream stream : _streams)
        {
            stream.raiseLinkUp(this, negotiatedStream(stream.getType(), negotiated));
        }
        for (Stream stream : peer._streams)
        {
            stream.raiseLinkUp(peer, negotiatedStream(stream.getType(), negotiated));
        }
    }

    /** Closes both links and raises link down on both sides, once; nothing is delivered after it. */
    public void close()
    {
        Link peer;
        synchronized (__stateLock)
        {
            if (_closed)
            {
                return;
            }
            _closed = true;
            peer = _peer;
            if (peer != null)
            {
                peer._closed = true;
            }
        }
        if (peer != null)
        {
            for (Stream stream : _streams)
            {
                stream.raiseLinkDown(this);
            }
            for (Stream stream : peer._streams)
            {
                stream.raiseLinkDown(peer);
            }
        }
    }

    /** Adds a handler for RTP received from the peer. */
    @SuppressWarnings("unchecked")
    public void addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        synchronized (_handlerLock)
        {
            _onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>) Delegate.combine(_onReceiveRTP, value);
        }
    }

    /** Removes a handler for RTP received from the peer. */
    @SuppressWarnings("unchecked")
    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
    {
        synchronized (_handlerLock)
        {
            _onReceiveRTP = (SingleAction<LinkReceiveRTPArgs>) Delegate.remove(_onReceiveRTP, value);
        }
    }

    /** Adds a handler for RTCP received from the peer. */
    @SuppressWarnings("unchecked")
    public void addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        synchronized (_handlerLock)
        {
            _onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>) Delegate.combine(_onReceiveRTCP, value);
        }
    }

    /** Removes a handler for RTCP received from the peer. */
    @SuppressWarnings("unchecked")
    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
    {
        synchronized (_handlerLock)
        {
            _onReceiveRTCP = (SingleAction<LinkReceiveRTCPArgs>) Delegate.remove(_onReceiveRTCP, value);
        }
    }

    /** Stamps the packet and hands it to the peer's stream of the same type; dropped when not connected or closed. */
    public void sendRTP(Stream stream, StreamFormat format, RTPPacket packet)
    {
        Link peer = _peer;
        if (peer == null || _closed)
        {
            return;
        }
        Stream peerStream = peer.findStream(stream.getType());
        if (peerStream == null)
        {
            return;
        }
        synchronized (_sequenceNumbers)
        {
            Integer last = _sequenceNumbers.get(stream.getType());
            int sequenceNumber = last == null ? 0 : (last + 1) & 0xFFFF;
            _sequenceNumbers.put(stream.getType(), sequenceNumber);
            Long ssrc = _synchronizationSources.get(stream.getType());
            if (ssrc == null)
            {
                ssrc = (long) ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
                _synchronizationSources.put(stream.getType(), ssrc);
            }
            packet.setPayloadType((byte) format.getPayloadType());
            packet.setSequenceNumber(sequenceNumber);
            packet.setSynchronizationSource(ssrc);
        }
        SingleAction<LinkReceiveRTPArgs> handler = peer._onReceiveRTP;
        if (handler != null)
        {
            handler.invoke(new LinkReceiveRTPArgs(peerStream, packet));
        }
    }

    /** Hands the packets to the peer's stream of the same type; dropped when not connected or closed. */
    public void sendRTCP(Stream stream, RTCPPacket[] packets)
    {
        Link peer = _peer;
        if (peer == null || _closed)
        {
            return;
        }
        Stream peerStream = peer.findStream(stream.getType());
        SingleAction<LinkReceiveRTCPArgs> handler = peer._onReceiveRTCP;
        if (peerStream != null && handler != null)
        {
            handler.invoke(new LinkReceiveRTCPArgs(peerStream, packets));
        }
    }

    /** Gets a value stored on this link, or null. */
    public Object getDynamicValue(String key)
    {
        synchronized (_dynamicValues)
        {
            return _dynamicValues.get(key);
        }
    }

    /** Stores a value on this link. */
    public void setDynamicValue(String key, Object value)
    {
        synchronized (_dynamicValues)
        {
            _dynamicValues.put(key, value);
        }
    }

    /** Removes a value from this link; returns whether it was there. */
    public boolean unsetDynamicValue(String key)
    {
        synchronized (_dynamicValues)
        {
            boolean found = _dynamicValues.containsKey(key);
            _dynamicValues.remove(key);
            return found;
        }
    }

    private Stream findStream(StreamType type)
    {
        for (Stream stream : _streams)
        {
            if (stream.getType() == type)
            {
                return stream;
            }
        }
        return null;
    }

    private static Stream negotiatedStream(StreamType type, EnumMap<StreamType, StreamFormat[]> negotiated)
    {
        StreamFormat[] formats = negotiated.get(type);
        return formats == null ? null : new Stream(type, formats.clone(), false);
    }

    // The formats both offer, in this side's order and numbering; -1 gets 96 upwards, skipping numbers in use.
    private static StreamFormat[] negotiate(StreamFormat[] offer, StreamFormat[] peerOffer)
    {
        HashSet<Integer> used = new HashSet<Integer>();
        for (StreamFormat format : offer)
        {
            used.add(format.getPayloadType());
        }
        ArrayList<StreamFormat> result = new ArrayList<StreamFormat>();
        int next = 96;
        for (StreamFormat format : offer)
        {
            if (!offeredBy(format, peerOffer))
            {
                continue;
            }
            int payloadType = format.getPayloadType();
            if (payloadType == -1)
            {
                while (used.contains(next))
                {
                    next++;
                }
                payloadType = next++;
            }
            result.add(new StreamFormat(payloadType, format.getEncodingName(), format.getClockRate(), format.getEncodingParameters()));
        }
        return result.toArray(new StreamFormat[0]);
    }

    private static boolean offeredBy(StreamFormat format, StreamFormat[] offer)
    {
        for (StreamFormat other : offer)
        {
            boolean sameName = format.getEncodingName() == null ? other.getEncodingName() == null : format.getEncodingName().equalsIgnoreCase(other.getEncodingName());
            boolean sameParameters = format.getEncodingParameters() == null ? other.getEncodingParameters() == null : format.getEncodingParameters().equals(other.getEncodingParameters());
            if (sameName && sameParameters && format.getClockRate() == other.getClockRate())
            {
                return true;
            }
        }
        return false;
    }
}
