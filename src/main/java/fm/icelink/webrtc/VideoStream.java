package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Represents a VideoStream. No video codec is registered by default: the app registers its own
* with registerCodec before it builds the stream.
*/
public class VideoStream extends BaseStream
{
  /**
  * Create a VideoStream.
  * @param localStream The local video stream.
  * @param offerDtls Whether to offer DTLS support.
  * @throws Exception
  */
  public VideoStream(LocalMediaStream localStream, boolean offerDtls) throws Exception
  {
    // The formats come from the registrations that exist when this stream is built. Codecs
    // registered afterwards are not offered by this stream.
    super(StreamType.Video, getStreamFormats(), offerDtls);

    if (localStream == null) throw new Exception("localStream cannot be null.");
    _localStream = localStream;

    super.setMaxQueuedPackets(1000);
    super.setJitterBufferDelay(100);
    // An exception thrown inside a link callback is logged here, so it never reaches the link.
    super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) { try { onStreamLinkInit(e); } catch (Exception ex) { Log.error("Could not initialize video stream link.", ex); } } });
    super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { try { onStreamLinkUp(e); } catch (Exception ex) { Log.error("Could not bring up video stream link.", ex); } } });
    super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) { try { onStreamLinkDown(e); } catch (Exception ex) { Log.error("Could not take down video stream link.", ex); } } });
  }

  /**
  * Create a VideoStream.
  * @param localStream The local video stream.
  * @throws Exception
  */
  public VideoStream(LocalMediaStream localStream) throws Exception
  {
    this(localStream, true);
  }

  ///
  /// A reference to the local stream.
  ///
  private LocalMediaStream _localStream = null;

  private static HashMap<String, VideoRegistration> _registrations = new HashMap<String, VideoRegistration>();
  private static Object _registrationsLock = new Object();

  private boolean _bypassCodec;

  /**
  * Gets whether to bypass video encoding and decoding.
  * @return Whether to bypass video encoding and decoding.
  */
  public boolean getBypassCodec()
  {
    return _bypassCodec;
  }

  private int __dropPacketProbability = 0;

  /**
  * Gets the packet drop probability.
  * @return The packet drop probability.
  */
  public int getDropPacketProbability()
  {
    return __dropPacketProbability;
  }

  private boolean _randomizePacketOrder;

  /**
  * Gets whether to randomize packet order.
  * @return Whether to randomize packet order.
  */
  public boolean getRandomizePacketOrder()
  {
    return _randomizePacketOrder;
  }

  /**
  * Gets the video codec registrations for the specified encoding name (any case).
  * @param encodingName The encoding name.
  * @return The video codec registrations for the specified encoding name.
  */
  static VideoRegistration[] getRegistrations(String encodingName)
  {
    synchronized (_registrationsLock)
    {
      return filterByEncodingName(HashMapExtensions.getValues(_registrations), encodingName).toArray(new VideoRegistration[0]);
    }
  }

  /**
  * Gets all the video codec registrations, preferred ones first.
  * @return All the video codec registrations.
  */
  static VideoRegistration[] getRegistrations()
  {
    synchronized (_registrationsLock)
    {
      return orderByPreference(HashMapExtensions.getValues(_registrations)).toArray(new VideoRegistration[0]);
    }
  }

  /**
  * Gets the registered stream formats.
  * @return The registered stream formats.
  */
  private static StreamFormat[] getStreamFormats()
  {
    ArrayList<StreamFormat> list = new ArrayList<StreamFormat>();
    for (VideoRegistration registration : getRegistrations())
    {
      // A registration made without a static payload type passes -1 here.
      list.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
    }
    return list.toArray(new StreamFormat[0]);
  }

  /**
  * Builds the arguments that initialize a video render provider.
  */
  private VideoRenderInitializeArgs createRenderArgs(MediaStream remoteStream, int clockRate)
  {
    VideoRenderInitializeArgs renderArgs = new VideoRenderInitializeArgs();
    renderArgs.setLocalStream(_localStream);
    renderArgs.setRemoteStream(remoteStream);
    renderArgs.setClockRate(clockRate);
    return renderArgs;
  }

  /**
  * Callback that releases the stored video renderers.
  * @param e
  */
  private void onStreamLinkDown(StreamLinkDownArgs e)
  {
    // The remote stream ends first (its track destroys the local render provider), then the
    // remote renderer leaves the local track.
    endRemoteStream(e.getLink());

    RemoteVideoRenderProvider remoteVideoRender = LinkExtensions.getRemoteVideoRenderProvider(e.getLink());
    if (remoteVideoRender != null)
    {
      // Only the first local video track is used, matching what onStreamLinkUp attaches to.
      if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
      {
        _localStream.getVideoTracks()[0].removeVideoRender(remoteVideoRender);
      }
      LinkExtensions.unsetRemoteVideoRenderProvider(e.getLink());
    }

    LinkExtensions.unsetLocalVideoRenderProvider(e.getLink());
  }

  /**
  * Callback that stores the video renderer from the local stream.
  * @param e
  */
  private void onStreamLinkInit(StreamLinkInitArgs e)
  {
    // The factory is null once the local stream has been stopped.
    EmptyFunction<VideoRenderProvider> createVideoRenderProvider = _localStream.getCreateVideoRenderProvider();
    VideoRenderProvider localVideoRender = (createVideoRenderProvider == null ? null : createVideoRenderProvider.invoke());
    if (localVideoRender == null)
    {
      Log.warn("Video stream initialized, but no video render provider could be found. Incoming video will be discarded. LocalMediaStream.setCreateVideoRenderProvider must be set to render video media.");
    }
    else
    {
      LinkExtensions.setLocalVideoRenderProvider(e.getLink(), localVideoRender);
    }
  }

  /**
  * Callback that allocates media objects to the streamed media.
  * @param e
  * @throws Exception
  */
  private void onStreamLinkUp(StreamLinkUpArgs e) throws Exception
  {
    if (e.getNegotiatedStream() == null)
    {
      Log.warn("Could not find negotiated video stream. Perhaps the peer did not include a video stream in their offer/answer.");
      return;
    }

    // formats and registrations are filled in step: index i in one belongs with index i in the
    // other.
    ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
    ArrayList<VideoRegistration> registrations = new ArrayList<VideoRegistration>();
    for (StreamFormat format : e.getNegotiatedStream().getFormats())
    {
      for (VideoRegistration registration : getRegistrations(format.getEncodingName()))
      {
        if (formatMatches(format, registration.getClockRate(), registration.getEncodingParameters()))
        {
          formats.add(format);
          registrations.add(registration);
        }
      }
    }

    if (ArrayListExtensions.getCount(registrations) == 0)
    {
      Log.warn("No matching video registrations found for active video stream.");
      return;
    }

    // The first match, in negotiated format order, is the format sent and sets the clock rate.
    StreamFormat firstFormat = formats.get(0);
    VideoRegistration firstRegistration = registrations.get(0);
    MediaStream remoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());

    // Without a local video track nothing is sent, and the capture provider below receives null.
    RemoteVideoRenderProvider remoteVideoRender = null;
    if (ArrayExtensions.getLength(_localStream.getVideoTracks()) > 0)
    {
      remoteVideoRender = new RemoteVideoRenderProvider(e.getLink(), this, firstFormat, firstRegistration);
      remoteVideoRender.setDropPacketProbability(this.getDropPacketProbability());
      remoteVideoRender.setRandomizePacketOrder(this.getRandomizePacketOrder());

      // Stored before it is initialized, so onStreamLinkDown detaches it even if initialization
      // fails.
      LinkExtensions.setRemoteVideoRenderProvider(e.getLink(), remoteVideoRender);

      try
      {
        remoteVideoRender.initializeInternal(createRenderArgs(remoteStream, firstRegistration.getClockRate()));
      }
      catch (Exception exception)
      {
        Log.error("Could not initialize remote video render provider.", exception);
      }

      _localStream.getVideoTracks()[0].addVideoRender(remoteVideoRender);
    }

    // One decoder per match, numbered with the negotiated payload type. A decoder that fails to
    // build is skipped.
    ArrayList<VideoCodec> codecs = new ArrayList<VideoCodec>();
    for (int i = 0; i < ArrayListExtensions.getCount(registrations); i++)
    {
      String key = registrations.get(i).getKey();
      Log.infoFormat("Creating video decoder: {0}", key);

      try
      {
        VideoCodec codec = registrations.get(i).createCodec();
        codec.setPayloadType(formats.get(i).getPayloadType());
        codecs.add(codec);
      }
      catch (Exception exception)
      {
        Log.error(StringExtensions.format("Could not create video decoder: {0}", key), exception);
      }
    }

    RemoteVideoCaptureProvider videoCapture = new RemoteVideoCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, codecs.toArray(new VideoCodec[0]), remoteVideoRender);

    try
    {
      // A start failure is only logged. The track is still created and added below.
      videoCapture.startInternal();
    }
    catch (Exception exception)
    {
      Log.error("Could not start remote video capture provider.", exception);
    }

    MediaStreamTrack videoTrack = new MediaStreamTrack(videoCapture, false);

    VideoRenderProvider localVideoRender = LinkExtensions.getLocalVideoRenderProvider(e.getLink());
    if (localVideoRender != null)
    {
      try
      {
        localVideoRender.initializeInternal(createRenderArgs(remoteStream, firstRegistration.getClockRate()));
      }
      catch (Exception exception)
      {
        Log.error("Could not initialize local video render provider.", exception);
      }

      videoTrack.addVideoRender(localVideoRender);
    }

    remoteStream.addVideoTrack(videoTrack);
  }

  /**
  * Registers a specific video codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param createCodec Create codec callback.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec) throws Exception
  {
    registerCodec(encodingName, clockRate, createCodec, false);
  }

  /**
  * Registers the specified video codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param staticPayloadType Stream payload type.
  * @param createCodec Create codec callback.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec) throws Exception
  {
    registerCodec(encodingName, clockRate, staticPayloadType, createCodec, false);
  }

  /**
  * Registers a specific video codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param createCodec Create codec callback.
  * @param preferred Indicates this registration is preferred.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception
  {
    registerCodec(encodingName, clockRate, -1, createCodec, preferred);
  }

  /**
  * Registers the specified video codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param staticPayloadType Stream payload type, -1 for none.
  * @param createCodec Create codec callback.
  * @param preferred Indicates this registration is preferred.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, int staticPayloadType, EmptyFunction<VideoCodec> createCodec, boolean preferred) throws Exception
  {
    // A rejected call leaves the registrations unchanged.
    checkRegistration(encodingName, clockRate, staticPayloadType);

    VideoRegistration registration = new VideoRegistration();
    registration.setEncodingName(encodingName);
    registration.setClockRate(clockRate);
    registration.setStaticPayloadType(staticPayloadType);
    registration.setCreateCodecCallback(createCodec);
    registration.setPreferred(preferred);

    synchronized (_registrationsLock)
    {
      // The last registration of a key wins.
      if (_registrations.containsKey(registration.getKey()))
      {
        Log.warnFormat("Overwriting existing video codec registration ({0}).", registration.getKey());
      }
      _registrations.put(registration.getKey(), registration);
    }
  }

  /**
  * Sends a picture-loss indication, asking the sender of the given SSRC for a key frame. Errors
  * are logged.
  * @param link The link to send on.
  * @param negotiatedStream The negotiated video stream.
  * @param payloadType The payload type of the packet that could not be decoded.
  * @param ssrc The synchronization source of that packet.
  * @param reason Why a key frame is needed.
  */
  void sendPLI(Link link, Stream negotiatedStream, byte payloadType, long ssrc, String reason)
  {
    Log.info(StringExtensions.format("{0} Sending PLI (payload type {1}, SSRC {2}).", reason, ByteExtensions.toString(payloadType), Long.toString(ssrc)));
    try
    {
      link.sendRTCP(negotiatedStream, new RTCPPacket[] { new RTCPPliPacket(ssrc) });
    }
    catch (Exception exception)
    {
      Log.error("Could not send PLI.", exception);
    }
  }

  /**
  * Sets whether to bypass video encoding and decoding.
  * @param value Whether to bypass video encoding and decoding.
  */
  public void setBypassCodec(boolean value)
  {
    _bypassCodec = value;
  }

  /**
  * Sets the packet drop probability, clamped to 0-100.
  * @param value The packet drop probability.
  */
  public void setDropPacketProbability(int value)
  {
    __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
  }

  /**
  * Sets whether to randomize packet order.
  * @param value Whether to randomize packet order.
  */
  public void setRandomizePacketOrder(boolean value)
  {
    _randomizePacketOrder = value;
  }
}
