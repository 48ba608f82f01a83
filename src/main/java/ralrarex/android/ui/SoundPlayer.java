package ralrarex.android.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Plays sounds on two channels, 0 music and 1 effects, each with a volume (0-255) and a mute.
 */
public final class SoundPlayer {
	private static final SoundPlayer instance = new SoundPlayer();
	/** Volume change per 50 ms step of a fade. */
	private static final int FADE_STEP = 16;

	private final int[] volumes = {255, 255};
	private final int[] targets = {255, 255};
	private final boolean[] muted = new boolean[2];
	private final Sound[] playing = new Sound[2];
	private Handler handler;

	private SoundPlayer() {
	}

	public static SoundPlayer getInstance() {
		return instance;
	}

	public synchronized void setVolume(int channel, int volume) {
		volumes[channel] = targets[channel] = volume;
		apply(channel);
	}

	public synchronized void setMuted(int channel, boolean mute) {
		muted[channel] = mute;
		apply(channel);
	}

	/** Moves the channel's volume to volume in steps, over up to about a second. */
	public synchronized void fade(int channel, int volume) {
		targets[channel] = volume;
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(() -> step(channel));
	}

	/** Plays the sound on its channel, ending what that channel played before. */
	public synchronized void play(Sound sound) {
		int ch = sound.channel;
		if (playing[ch] != null && playing[ch] != sound) {
			playing[ch].stop();
		}
		playing[ch] = sound;
		sound.play(muted[ch] ? 0 : volumes[ch]);
	}

	private synchronized void step(int channel) {
		int d = targets[channel] - volumes[channel];
		if (d != 0) {
			volumes[channel] += Math.max(-FADE_STEP, Math.min(FADE_STEP, d));
			apply(channel);
			handler.postDelayed(() -> step(channel), 50);
		}
	}

	private void apply(int channel) {
		if (playing[channel] != null) {
			playing[channel].setVolume(muted[channel] ? 0 : volumes[channel]);
		}
	}
}
