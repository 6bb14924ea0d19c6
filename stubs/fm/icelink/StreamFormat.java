// Stand-in for the vendor's peer-connection core, which no package registry serves; written for
// this project from its callers.
package fm.icelink;

/** One format a stream offers: payload type (-1 for none yet), encoding name, clock rate, parameters. */
public class StreamFormat
{
    private final int _payloadType;
    private final String _encodingName;
    private final int _clockRate;
    private final String _encodingParameters;

    /** Creates a format; a payload type of -1 means none yet. */
    public StreamFormat(int payloadType, String encodingName, int clockRate, String encodingParameters)
    {
        _payloadType = payloadType;
        _encodingName = encodingName;
        _clockRate = clockRate;
        _encodingParameters = encodingParameters;
    }

    /** Gets the payload type, or -1 for none yet. */
    public int getPayloadType()
    {
        return _payloadType;
    }

    /** Gets the encoding name. */
    public String getEncodingName()
    {
        return _encodingName;
    }

    /** Gets the clock rate. */
    public int getClockRate()
    {
        return _clockRate;
    }

    /** Gets the encoding parameters, or null. */
    public String getEncodingParameters()
    {
        return _encodingParameters;
    }
}
