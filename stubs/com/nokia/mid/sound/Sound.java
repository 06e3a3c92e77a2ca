/*
 * Stand-in for the phone maker's sound API: plays nothing. A clip counts as playing from play()
 * until stop() or until its length, read from its WAV header, has passed.
 */
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int FORMAT_WAV = 5;
	private static final int SOUND_STOPPED = 1;

	/** Clip length in milliseconds */
	private long length;
	/** Time the clip stops playing */
	private long end;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	/** Reads the byte rate (offset 28) and data size (offset 40) of a plain 44-byte WAV header. */
	public void init(byte[] data, int type) {
		long byteRate = littleEndian(data, 28);
		length = byteRate > 0 ? littleEndian(data, 40) * 1000 / byteRate : 0;
		end = 0;
	}

	public void play(int loop) {
		end = System.currentTimeMillis() + length;
	}

	public void stop() {
		end = 0;
	}

	public int getState() {
		return System.currentTimeMillis() < end ? SOUND_PLAYING : SOUND_STOPPED;
	}

	private static long littleEndian(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
				| (data[offset + 2] & 0xFF) << 16 | (long) (data[offset + 3] & 0xFF) << 24;
	}
}
