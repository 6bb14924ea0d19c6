package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;

/**
 * Base for audio and video codecs. It holds the encoding name, clock rate and payload type, and the
 * flags that let destroyInternal wait for an encode or decode under way.
 */
public abstract class Codec
{
	/**
	 * Set by the subclasses while an encode or decode runs, and read by destroyInternal.
	 */
	volatile boolean __encoding;
	volatile boolean __decoding;
	/**
	 * Set by destroyInternal; encode and decode return null once it is set.
	 */
	volatile boolean __destroying;

	private boolean __initialized;
	private boolean __destroyed;
	private Object __destroyedLock = new Object();

	private String _encodingName;
	/**
	 * Gets the encoding name.
	 * @return The result.
	 */
	public String getEncodingName()
	{
		return _encodingName;
	}

	private int _clockRate;
	/**
	 * Gets the clock rate.
	 * @return The result.
	 */
	public int getClockRate()
	{
		return _clockRate;
	}

	private int _payloadType;
	/**
	 * Gets the payload type.
	 * @return The result.
	 */
	public int getPayloadType()
	{
		return _payloadType;
	}
	/**
	 * Sets the payload type.
	 * @param value The payload type.
	 */
	public void setPayloadType(int value)
	{
		_payloadType = value;
	}

	/**
	 * Stores the encoding name and clock rate. Returns false, changing nothing, when already
	 * initialized.
	 */
	synchronized boolean initializeBase(String encodingName, int clockRate)
	{
		if (__initialized)
		{
			return false;
		}
		__initialized = true;
		_encodingName = encodingName;
		_clockRate = clockRate;
		return true;
	}

	/**
	 * Processes RTCP packets received for this codec.
	 * @param packets The RTCP packets.
	 */
	public abstract void processRTCP(RTCPPacket[] packets);

	/**
	 * Destroys the codec.
	 */
	public abstract void destroy();

	/**
	 * Sets __destroying, waits until no encode or decode is under way, then calls destroy(). Only
	 * the first call does this; later calls return at once.
	 */
	void destroyInternal()
	{
		synchronized (__destroyedLock)
		{
			if (__destroyed)
			{
				return;
			}
			__destroyed = true;
		}

		// Encode and decode set their flag before they read __destroying, so a call that missed
		// it has already set its flag and the loop below waits for it.
		__destroying = true;
		while (__encoding || __decoding)
		{
			try
			{
				Thread.sleep(1);
			}
			catch (InterruptedException ex)
			{
				// Stop waiting but keep the interrupt for the caller.
				Thread.currentThread().interrupt();
				break;
			}
		}

		destroy();
	}
}
