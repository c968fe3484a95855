package com.galdavik;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the game's 16-bit PCM through one streaming AudioTrack.
 */
public class AudioEngine
{
	private static final int SAMPLE_RATE = 22050;

	private AudioTrack track;
	private byte[] buffer;

	public void start()
	{
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
	}

	public void stop()
	{
		if (track != null)
		{
			track.stop();
			track.release();
			track = null;
		}
	}

	public void pause()
	{
		if (track != null)
			track.pause();
	}

	public void resume()
	{
		if (track != null)
			track.play();
	}

	/**
	 * Writes bytes start .. start+length of the game's buffer; dspenum and mode are the game's
	 * own and not used here.
	 */
	public int mix(int start, int length, int dspenum, int mode)
	{
		if (track == null || buffer == null)
			return 0;
		return track.write(buffer, start, length);
	}

	/**
	 * Keeps samples as the game's buffer and writes it whole.
	 */
	public int playSample(int event, byte[] samples)
	{
		buffer = samples;
		return buffer == null ? 0 : mix(0, buffer.length, 0, 0);
	}
}
