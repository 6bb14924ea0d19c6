package fm.icelink.webrtc;

import fm.Log;

import java.util.ArrayList;

/**
 * A set of audio and video tracks. The track lists are guarded by one lock, so tracks can be added
 * while another thread reads or ends the stream.
 */
public class MediaStream
{
	private ArrayList<MediaStreamTrack> _audioTracks = new ArrayList<MediaStreamTrack>();
	private ArrayList<MediaStreamTrack> _videoTracks = new ArrayList<MediaStreamTrack>();
	private Object _tracksLock = new Object();

	/**
	 * Creates an empty media stream.
	 */
	public MediaStream()
	{
	}

	/**
	 * Adds an audio track.
	 * @param track The audio track.
	 */
	public void addAudioTrack(MediaStreamTrack track)
	{
		synchronized (_tracksLock)
		{
			_audioTracks.add(track);
		}
	}

	/**
	 * Adds a video track.
	 * @param track The video track.
	 */
	public void addVideoTrack(MediaStreamTrack track)
	{
		synchronized (_tracksLock)
		{
			_videoTracks.add(track);
		}
	}

	/**
	 * Gets the audio tracks, in the order added.
	 * @return A copy of the audio tracks; empty, never null.
	 */
	public MediaStreamTrack[] getAudioTracks()
	{
		synchronized (_tracksLock)
		{
			return _audioTracks.toArray(new MediaStreamTrack[0]);
		}
	}

	/**
	 * Gets the video tracks, in the order added.
	 * @return A copy of the video tracks; empty, never null.
	 */
	public MediaStreamTrack[] getVideoTracks()
	{
		synchronized (_tracksLock)
		{
			return _videoTracks.toArray(new MediaStreamTrack[0]);
		}
	}

	/**
	 * Ends every track and empties the stream. The tracks are ended outside the lock; one track's
	 * failure is logged and the others are still ended.
	 */
	public void end()
	{
		ArrayList<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>();
		synchronized (_tracksLock)
		{
			tracks.addAll(_audioTracks);
			tracks.addAll(_videoTracks);
			_audioTracks.clear();
			_videoTracks.clear();
		}

		for (MediaStreamTrack track : tracks)
		{
			try
			{
				track.end();
			}
			catch (Exception ex)
			{
				Log.error("Could not end media stream track.", ex);
			}
		}
	}
}
