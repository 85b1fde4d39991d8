package unnamed;

import javax.microedition.media.Player;

public final class SoundPlayer {
	private static final String[] soundFiles;
	private static final int soundCount;
	public static Player[] players;
	public static int currentSound;

	public SoundPlayer() {
		SoundPlayer.currentSound = -1;
	}

	public static final void stopPlayer(final int index) {
		try {
			// 400 is Player.STARTED
			if (SoundPlayer.players[index] != null && SoundPlayer.players[index].getState() == 400) {
				SoundPlayer.players[index].stop();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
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
		SoundPlayer.players = new Player[SoundPlayer.soundCount];
		final String[][] mimeTypes = new String[][] { { "mid", "audio/midi" }, { "amr", "audio/amr" },
				{ "wav", "audio/x-wav" }, { "aac", "audio/3gp" } };
	}
}
