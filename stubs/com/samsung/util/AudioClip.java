package com.samsung.util;

/**
 * Stand-in for the handset maker's sound API, a device this host lacks: it keeps the clip and
 * whether it plays, and makes no sound.
 */
public class AudioClip {
	public int type;
	public byte[] data;
	public int offset;
	public int length;
	public boolean playing;

	public AudioClip(int type, byte[] data, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new IllegalArgumentException();
		}
		this.type = type;
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public void play(int loop, int volume) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
