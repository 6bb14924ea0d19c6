package fm.icelink.webrtc;

import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.Collection;

/**
* Base of the media streams. It also holds the codec registry rules and the format matching that
* the media streams share.
*/
public abstract class BaseStream extends Stream
{
  /**
  * Create a BaseStream.
  * @param type The stream type.
  * @param formats The stream formats to offer.
  * @param offerDtls Whether to offer DTLS support.
  */
  public BaseStream(StreamType type, StreamFormat[] formats, boolean offerDtls)
  {
    super(type, formats, offerDtls);
  }

  /**
  * Checks a codec registration before it is stored. Channels are not checked.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param staticPayloadType Stream payload type, -1 for none.
  * @throws Exception
  */
  static void checkRegistration(String encodingName, int clockRate, int staticPayloadType) throws Exception
  {
    if (encodingName == null) throw new Exception("Encoding name cannot be null.");
    if (clockRate < 0) throw new Exception("Clock rate cannot be negative.");
    if (staticPayloadType > 127) throw new Exception("Static payload types cannot be greater than 127.");
    // RTP payload types 72-76 would read as RTCP packet types 200-204 with the marker bit set.
    if (staticPayloadType >= 72 && staticPayloadType <= 76) throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
  }

  /**
  * Gets the registrations whose encoding name matches, compared case-insensitively. A null name
  * matches only a null registration name.
  * @param registrations The registrations to search.
  * @param encodingName The encoding name.
  * @return The matching registrations.
  */
  static <T extends Registration> ArrayList<T> filterByEncodingName(Collection<T> registrations, String encodingName)
  {
    String name = StringExtensions.toLower(encodingName);
    ArrayList<T> list = new ArrayList<T>();
    for (T registration : registrations)
    {
      String registrationName = StringExtensions.toLower(registration.getEncodingName());
      if (registrationName == null ? name == null : registrationName.equals(name))
      {
        list.add(registration);
      }
    }
    return list;
  }

  /**
  * Orders registrations with the preferred ones first; each group keeps the given order.
  * @param registrations The registrations.
  * @return The ordered registrations.
  */
  static <T extends Registration> ArrayList<T> orderByPreference(Collection<T> registrations)
  {
    ArrayList<T> list = new ArrayList<T>();
    for (T registration : registrations)
    {
      if (registration.getPreferred())
      {
        list.add(registration);
      }
    }
    for (T registration : registrations)
    {
      if (!registration.getPreferred())
      {
        list.add(registration);
      }
    }
    return list;
  }

  /**
  * Gets whether a negotiated format fits a registration's clock rate and encoding parameters.
  * Null parameters match only null parameters.
  * @param format The negotiated format.
  * @param clockRate The registration's clock rate.
  * @param encodingParameters The registration's encoding parameters.
  * @return Whether they match.
  */
  static boolean formatMatches(StreamFormat format, int clockRate, String encodingParameters)
  {
    return clockRate == format.getClockRate() && (encodingParameters == null ? format.getEncodingParameters() == null : encodingParameters.equals(format.getEncodingParameters()));
  }

  /**
  * Takes the link's remote stream off the link and ends it, if there is one.
  * @param link The link.
  */
  static void endRemoteStream(Link link)
  {
    MediaStream remoteStream = LinkExtensions.getDeleteRemoteStream(link);
    if (remoteStream != null)
    {
      remoteStream.end();
    }
  }
}
