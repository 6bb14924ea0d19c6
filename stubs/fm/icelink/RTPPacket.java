// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** One RTP packet; Link.sendRTP stamps the payload type, sequence number and synchronization source. */
public class RTPPacket
{
    private final byte[] _payload;
    private byte _payloadType;
    private int _sequenceNumber;
    private long _timestamp;
    private boolean _marker;
    private long _synchronizationSource;

    /** Creates a packet carrying the payload. */
    public RTPPacket(byte[] payload)
    {
        _payload = payload;
    }

    /** Gets the payload. */
    public byte[] getPayload()
    {
        return _payload;
    }

    /** Gets the payload type. */
    public byte getPayloadType()
    {
        return _payloadType;
    }

    void setPayloadType(byte value)
    {
        _payloadType = value;
    }

    /** Gets the sequence number. */
    public int getSequenceNumber()
    {
        return _sequenceNumber;
    }

    void setSequenceNumber(int value)
    {
        _sequenceNumber = value;
    }

    /** Gets the timestamp, in clock rate units. */
    public long getTimestamp()
    {
        return _timestamp;
    }

    /** Sets the timestamp, in clock rate units. */
    public void setTimestamp(long value)
    {
        _timestamp = value;
    }

    /** Gets the marker bit. */
    public boolean getMarker()
    {
        return _marker;
    }

    /** Sets the marker bit. */
    public void setMarker(boolean value)
    {
        _marker = value;
    }

    /** Gets the sender's synchronization source (SSRC). */
    public long getSynchronizationSource()
    {
        return _synchronizationSource;
    }

    void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }
}
