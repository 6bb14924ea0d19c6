package fm.icelink.webrtc;

/**
 * Base of the codec registrations: encoding name, clock rate, static payload type (-1 for none)
 * and whether the registration is preferred.
 */
class Registration
{
	private String _encodingName;
	public String getEncodingName()
	{
		return _encodingName;
	}
	public void setEncodingName(String value)
	{
		_encodingName = value;
	}

	private int _clockRate;
	public int getClockRate()
	{
		return _clockRate;
	}
	public void setClockRate(int value)
	{
		_clockRate = value;
	}

	private int _staticPayloadType;
	public int getStaticPayloadType()
	{
		return _staticPayloadType;
	}
	public void setStaticPayloadType(int value)
	{
		_staticPayloadType = value;
	}

	private boolean _preferred;
	public boolean getPreferred()
	{
		return _preferred;
	}
	public void setPreferred(boolean value)
	{
		_preferred = value;
	}
}
