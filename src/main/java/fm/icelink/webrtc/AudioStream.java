package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.EmptyFunction;
import fm.HashMapExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.StreamFormat;
import fm.icelink.StreamLinkDownArgs;
import fm.icelink.StreamLinkInitArgs;
import fm.icelink.StreamLinkUpArgs;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
* Represents an AudioStream.
*/
public class AudioStream extends BaseStream
{
  /**
  * Create an AudioStream.
  * @param localStream The local audio stream.
  * @param offerDtls Whether to offer DTLS support.
  * @throws Exception
  */
  public AudioStream(LocalMediaStream localStream, boolean offerDtls) throws Exception
  {
    // The formats come from the registrations that exist when this stream is built. Codecs
    // registered afterwards are not offered by this stream. The static block has already added
    // PCMU and PCMA before any constructor runs.
    super(StreamType.Audio, getStreamFormats(), offerDtls);

    if (localStream == null) throw new Exception("localStream cannot be null.");
    _localStream = localStream;

    super.setMaxQueuedPackets(50);
    super.setJitterBufferDelay(100);
    // Any exception thrown inside a link callback is swallowed here, so it never reaches
    // BaseStream. Failures surface only through the logging inside the callbacks.
    super.addOnLinkInit(new SingleAction<StreamLinkInitArgs>() { public void invoke(StreamLinkInitArgs e) { try { onStreamLinkInit(e); }  catch (Exception ex) {} } });
    super.addOnLinkUp(new SingleAction<StreamLinkUpArgs>() { public void invoke(StreamLinkUpArgs e) { try { onStreamLinkUp(e); }  catch (Exception ex) {} } });
    super.addOnLinkDown(new SingleAction<StreamLinkDownArgs>() { public void invoke(StreamLinkDownArgs e) { try { onStreamLinkDown(e); }  catch (Exception ex) {} } });
  }

  /**
  * Create an AudioStream.
  * @param localStream The local audio stream.
  * @throws Exception
  */
  public AudioStream(LocalMediaStream localStream) throws Exception
  {
    this(localStream, true);
  }

  ///
  /// A reference to the local stream.
  ///
  private LocalMediaStream _localStream = null;

  private static String __pcmuEncodingName = "PCMU";
  private static String __pcmaEncodingName = "PCMA";
  private static int __pcmuPayloadType = 0;
  private static int __pcmaPayloadType = 8;

  private static HashMap<String, AudioRegistration> _registrations = new HashMap<String, AudioRegistration>();
  private static Object _registrationsLock = new Object();

  /**
  * Builds the audio codec.
  * @return The audio codec.
  */
  private static AudioCodec createPcmaCodec()
  {
    return new PcmaCodec();
  }

  /**
  * Builds the audio codec.
  * @return The audio codec.
  */
  private static AudioCodec createPcmuCodec()
  {
    return new PcmuCodec();
  }

  private boolean _bypassCodec;

  /**
  * Gets whether to bypass audio encoding and decoding.
  * @return Whether to bypass audio encoding and decoding.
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

  /**
  * Gets the PCMA encoding name.
  * @return The PCMA encoding name.
  */
  public static String getPcmaEncodingName()
  {
    return __pcmaEncodingName;
  }

  /**
  * Gets the PCMA payload type.
  * @return The PCMA payload type.
  */
  public static int getPcmaPayloadType()
  {
    return __pcmaPayloadType;
  }

  /**
  * Gets the PCMU encoding name.
  * @return The PCMU encoding name.
  */
  public static String getPcmuEncodingName()
  {
    return __pcmuEncodingName;
  }

  /**
  * Gets the PCMU payload type.
  * @return The PCMU payload type.
  */
  public static int getPcmuPayloadType()
  {
    return __pcmuPayloadType;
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
  * Gets the audio codec registrations for the specified encoding name.
  * @param encodingName The encoding name.
  * @return The audio codec registrations for the specified encoding name.
  */
  static AudioRegistration[] getRegistrations(String encodingName)
  {
    synchronized (_registrationsLock)
    {
      // Encoding names are compared case-insensitively and null-safely. A null name matches only
      // a null registration name.
      return filterByEncodingName(HashMapExtensions.getValues(_registrations), encodingName).toArray(new AudioRegistration[0]);
    }
  }

  /**
  * Gets all the audio codec registrations.
  * @return All the audio codec registrations.
  */
  static AudioRegistration[] getRegistrations()
  {
    synchronized (_registrationsLock)
    {
      // Preferred registrations come first, then the rest. Within each group the order follows
      // HashMap iteration and is not stable.
      return orderByPreference(HashMapExtensions.getValues(_registrations)).toArray(new AudioRegistration[0]);
    }
  }

  /**
  * Gets the registered stream formats.
  * @return The registered stream formats.
  * @throws Exception
  */
  private static StreamFormat[] getStreamFormats() throws Exception
  {
    ArrayList<StreamFormat> list = new ArrayList<StreamFormat>();
    for (AudioRegistration registration : getRegistrations())
    {
      // A registration made without a static payload type passes -1 here.
      list.add(new StreamFormat(registration.getStaticPayloadType(), registration.getEncodingName(), registration.getClockRate(), registration.getEncodingParameters()));
    }
    return list.toArray(new StreamFormat[0]);
  }

  /**
  * Callback that releases the stored audio renderers.
  * @param e
  */
  private void onStreamLinkDown(StreamLinkDownArgs e)
  {
    // Teardown ends the remote stream first, then detaches the remote renderer from the local
    // track, and clears the local render provider last.
    endRemoteStream(e.getLink());

    // Only the first local audio track is used, matching what onStreamLinkUp attaches to.
    if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0)
    {
      MediaStreamTrack track = _localStream.getAudioTracks()[0];

      RemoteAudioRenderProvider remoteAudioRenderProvider = LinkExtensions.getRemoteAudioRenderProvider(e.getLink());
      if (remoteAudioRenderProvider != null)
      {
        track.removeAudioRender(remoteAudioRenderProvider);
        LinkExtensions.unsetRemoteAudioRenderProvider(e.getLink());
      }
    }

    LinkExtensions.unsetLocalAudioRenderProvider(e.getLink());
  }

  /**
  * Callback that stores audio renderers from the local stream.
  * @param e
  */
  private void onStreamLinkInit(StreamLinkInitArgs e)
  {
    // Store a reference to the local audio renderer.
    AudioRenderProvider localAudioRender = _localStream.getCreateAudioRenderProvider().invoke();
    if (localAudioRender == null)
    {
      // This is a warning only. The link still comes up, and onStreamLinkUp skips local rendering
      // when no provider is stored.
      Log.warn("Audio stream initialized, but no audio render provider could be found. Incoming audio will be discarded. GetMediaArgs.CreateAudioRenderProvider must be set to render audio media (no default exists for this platform).");
    }
    else
    {
      LinkExtensions.setLocalAudioRenderProvider(e.getLink(), localAudioRender);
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
      Log.warn("Could not find negotiated audio stream. Perhaps the peer did not include an audio stream in their offer/answer.");
    }
    else
    {
      ArrayList<StreamFormat> formats = new ArrayList<StreamFormat>();
      ArrayList<AudioRegistration> registrations = new ArrayList<AudioRegistration>();
      for (StreamFormat format : e.getNegotiatedStream().getFormats())
      {
        for (AudioRegistration registration : getRegistrations(format.getEncodingName()))
        {
          // A format matches a registration only if both clock rate and encoding parameters are
          // equal. Null parameters match only null parameters.
          if (formatMatches(format, registration.getClockRate(), registration.getEncodingParameters()))
          {
            // formats and registrations are filled in step, so index i in one belongs with index i
            // in the other. One format can appear more than once if several registrations match
            // it.
            formats.add(format);
            registrations.add(registration);
          }
        }
      }

      if (ArrayListExtensions.getCount(registrations) > 0)
      {
        // The first match, in negotiated format order, sets the clock rate and channel count used
        // by both renderers.
        StreamFormat firstFormat = ArrayListExtensions.getItem(formats).get(0);
        AudioRegistration firstRegistration = ArrayListExtensions.getItem(registrations).get(0);

        // Store a reference to the remote stream.
        MediaStream insertRemoteStream = LinkExtensions.getInsertRemoteStream(e.getLink());

        RemoteAudioRenderProvider remoteAudioRender = null;
        // Without a local audio track no remote renderer is created, and the capture provider
        // below receives null.
        if (ArrayExtensions.getLength(_localStream.getAudioTracks()) > 0)
        {
          remoteAudioRender = new RemoteAudioRenderProvider(e.getLink(), this, firstFormat, firstRegistration);

          remoteAudioRender.setDropPacketProbability(this.getDropPacketProbability());
          remoteAudioRender.setRandomizePacketOrder(this.getRandomizePacketOrder());

          // The renderer is stored before it is initialized. This lets onStreamLinkDown detach it
          // even if initialization fails.
          LinkExtensions.setRemoteAudioRenderProvider(e.getLink(), remoteAudioRender);

          try
          {
            AudioRenderInitializeArgs renderArgs = new AudioRenderInitializeArgs();
            renderArgs.setLocalStream(_localStream);
            renderArgs.setRemoteStream(insertRemoteStream);
            renderArgs.setClockRate(firstRegistration.getClockRate());
            renderArgs.setChannels(firstRegistration.getChannels());
            remoteAudioRender.initializeInternal(renderArgs);
          }
          catch (Exception exception)
          {
            Log.error("Could not initialize remote audio render provider.", exception);
          }

          // The renderer is attached even when initializeInternal threw above.
          _localStream.getAudioTracks()[0].addAudioRender(remoteAudioRender);
        }

        ArrayList<AudioCodec> codecs = new ArrayList<AudioCodec>();
        for (int i = 0; i < ArrayListExtensions.getCount(registrations); i++)
        {
          Log.infoFormat("Creating audio decoder: {0}", ArrayListExtensions.getItem(registrations).get(i).getKey());

          try
          {
            AudioCodec item = ArrayListExtensions.getItem(registrations).get(i).createCodec();
            // The decoder uses the payload type from the negotiated format, not the registration's
            // static payload type.
            item.setPayloadType(ArrayListExtensions.getItem(formats).get(i).getPayloadType());
            codecs.add(item);
          }
          catch (Exception exception)
          {
            // A codec that fails to build is skipped. From here on, codecs is no longer
            // index-aligned with registrations.
            Log.error(StringExtensions.format("Could not create audio decoder: {0}", ArrayListExtensions.getItem(registrations).get(i).getKey()), exception);
          }
        }

        RemoteAudioCaptureProvider audioCapture = new RemoteAudioCaptureProvider(e.getLink(), e.getNegotiatedStream(), this, codecs.toArray(new AudioCodec[0]), remoteAudioRender);

        try
        {
          // A start failure is only logged. The track is still created and added below.
          audioCapture.startInternal();
        }
        catch (Exception exception)
        {
          Log.error("Could not start remote audio capture provider.", exception);
        }

        AudioRenderProvider localAudioRenderProvider = LinkExtensions.getLocalAudioRenderProvider(e.getLink());

        if (localAudioRenderProvider != null)
        {
          try
          {
            AudioRenderInitializeArgs localArgs = new AudioRenderInitializeArgs();
            localArgs.setLocalStream(_localStream);
            localArgs.setRemoteStream(insertRemoteStream);
            localArgs.setClockRate(firstRegistration.getClockRate());
            localArgs.setChannels(firstRegistration.getChannels());
            localAudioRenderProvider.initializeInternal(localArgs);
          }
          catch (Exception exception)
          {
            Log.error("Could not initialize local audio render provider.", exception);
          }
        }

        MediaStreamTrack audioTrack = new MediaStreamTrack(audioCapture, false);
        if (localAudioRenderProvider != null)
        {
          audioTrack.addAudioRender(localAudioRenderProvider);
        }

        insertRemoteStream.addAudioTrack(audioTrack);
      }
      else
      {
        Log.warn("No matching audio registrations found for active audio stream.");
      }
    }
  }

  /**
  * Registers a specific audio codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param channels Channel count.
  * @param createCodec Create codec callback.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec) throws Exception
  {
    registerCodec(encodingName, clockRate, channels, createCodec, false);
  }

  /**
  * Registers the specified audio codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param channels Channel count.
  * @param staticPayloadType Stream payload type.
  * @param createCodec Create codec callback.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec) throws Exception
  {
    registerCodec(encodingName, clockRate, channels, staticPayloadType, createCodec, false);
  }

  /**
  * Registers a specific audio codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param channels Channel count.
  * @param createCodec Create codec callback.
  * @param preferred Indicates this registration is preferred.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, int channels, EmptyFunction<AudioCodec> createCodec, boolean preferred) throws Exception
  {
    registerCodec(encodingName, clockRate, channels, -1, createCodec, preferred);
  }

  /**
  * Registers the specified audio codec implementation.
  * @param encodingName Encoding name.
  * @param clockRate Clock rate.
  * @param channels Channel count.
  * @param staticPayloadType Stream payload type.
  * @param createCodec Create codec callback.
  * @param preferred Indicates this registration is preferred.
  * @throws Exception
  */
  public static void registerCodec(String encodingName, int clockRate, int channels, int staticPayloadType, EmptyFunction<AudioCodec> createCodec, boolean preferred) throws Exception
  {
    // Checks run before anything is stored. A rejected call leaves the registrations unchanged.
    // The default -1 passes every check, and channels is not checked.
    checkRegistration(encodingName, clockRate, staticPayloadType);

    final AudioRegistration registration = new AudioRegistration();
    registration.setEncodingName(encodingName);
    registration.setClockRate(clockRate);
    registration.setChannels(channels);
    registration.setStaticPayloadType(staticPayloadType);
    registration.setCreateCodecCallback(createCodec);
    registration.setPreferred(preferred);

    synchronized (_registrationsLock)
    {
      // Registrations with the same key replace each other. The last one wins, and a warning is
      // logged.
      if (_registrations.containsKey(registration.getKey()))
      {
        Log.warnFormat("Overwriting existing audio codec registration ({0}).", registration.getKey());
      }

      HashMapExtensions.getItem(_registrations).put(registration.getKey(), registration);
    }
  }

  /**
  * Sets whether to bypass audio encoding and decoding.
  * @param value Whether to bypass audio encoding and decoding.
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
    // The value is clamped to 0..100. For example, 150 becomes 100 and -5 becomes 0.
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

  /**
   * This registers PCMU and PCMA at 8000 Hz, mono, with static payload types 0 and 8. A failure is
   * logged rather than thrown, so the class still loads.
   */
  static
  {
    try
    {
      // The factory returns null instead of throwing if construction fails.
      registerCodec(__pcmuEncodingName, 8000, 1, __pcmuPayloadType, new EmptyFunction<AudioCodec>() { public AudioCodec invoke() { try { return createPcmuCodec(); } catch (Exception ex) { return null; } } }, false);
      registerCodec(__pcmaEncodingName, 8000, 1, __pcmaPayloadType, new EmptyFunction<AudioCodec>() { public AudioCodec invoke() { try { return createPcmaCodec(); } catch (Exception ex) { return null; } } }, false);
    }
    catch(Exception ex)
    {
      Log.fatal("Could not register default audio stream formats.", ex);
    }
  }
}
