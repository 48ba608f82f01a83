package ralrarex.android.ui;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One sound clip (OGG data) that plays on a SoundPlayer channel: 0 music, 1 effects.
 * Its state is 2 while it plays and 0 otherwise; a clip the device cannot play ends at once.
 */
public final class Sound implements Scene {
	private static int count;
	final int channel;
	private final byte[] data;
	private MediaPlayer player;
	private volatile int state;

	public Sound(byte[] data, int channel) {
		this.data = data;
		this.channel = channel;
	}

	@Override
	public int getState() {
		return state;
	}

	/** Starts the clip from its beginning at the volume (0-255). */
	void play(int volume) {
		stop();
		File file = null;
		try {
			file = new File(IApplication.getInstance().getCacheDir(), "sound" + (count++) + ".ogg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
			MediaPlayer mp = new MediaPlayer();
			player = mp;
			mp.setDataSource(file.getPath());
			mp.setLooping(channel == 0);
			mp.setOnCompletionListener(p -> stop());
			mp.prepare();
			setVolume(volume);
			state = 2;
			mp.start();
			file.delete();
		} catch (IOException | RuntimeException e) {
			stop();
			if (file != null) {
				file.delete();
			}
		}
	}

	void setVolume(int volume) {
		if (player != null) {
			player.setVolume(volume / 255f, volume / 255f);
		}
	}

	public void stop() {
		state = 0;
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
