package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	private static final String[] soundFiles;
	private static final int soundCount;
	public static Player[] players;
	public static int currentSound;
	public static String[] tracks;
	// per channel: started by play, cleared by stopPlayer
	public static boolean[] playing;
	// set when focus is lost on screen 55 in state 0; not read
	public static boolean suspended;
	private static String[][] mimes;

	public SoundPlayer() {
		SoundPlayer.currentSound = -1;
	}

	/**
	 * The player is stopped but kept, so the next play restarts it without creating a new one.
	 */
	public static final void stopPlayer(final int index) {
		SoundPlayer.playing[index] = false;
		try {
			// 400 is Player.STARTED
			if (SoundPlayer.players[index] != null && SoundPlayer.players[index].getState() == 400) {
				SoundPlayer.players[index].stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays track t on channel ch, looping. A host that cannot play leaves the game silent.
	 */
	public static final void play(final byte ch, final String t) {
		// set before trying, so a host that cannot play is not retried every frame
		SoundPlayer.playing[ch] = true;
		try {
			if (SoundPlayer.players[ch] == null) {
				String mime = null;
				for (int i = 0; i < SoundPlayer.mimes.length; i++) {
					if (t.endsWith(SoundPlayer.mimes[i][0])) {
						mime = SoundPlayer.mimes[i][1];
					}
				}
				// The MIME type comes from the last matching suffix. If no suffix matches, it is
				// null and Manager detects the type from the stream.
				SoundPlayer.players[ch] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/" + t), mime);
				// The player is made once per channel, reused on later calls, and loops until
				// stopped.
				SoundPlayer.players[ch].setLoopCount(-1);
			}
			SoundPlayer.players[ch].start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static final void playSelect() {
	}

	static {
		soundFiles = new String[] { "1.mid",
				"jianatt.wav",
				"jianbeatt.wav",
				"manhurt.wav",
				"womanhurt.wav",
				"quanjibeatt.wav",
				"quanjiatt.wav",
				"yangjianatt.wav" };
		soundCount = SoundPlayer.soundFiles.length;
		// There is one channel per file, so a channel must be below soundFiles.length.
		SoundPlayer.players = new Player[SoundPlayer.soundCount];
		SoundPlayer.mimes = new String[][] { { "mid", "audio/midi" }, { "amr", "audio/amr" },
				{ "wav", "audio/x-wav" }, { "aac", "audio/3gp" } };
		SoundPlayer.tracks = SoundPlayer.soundFiles;
		SoundPlayer.playing = new boolean[SoundPlayer.soundCount];
	}
}
