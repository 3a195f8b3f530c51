/*
 * Plays looping music and one-shot effects from the "tsnd" bank, using static state only. init
 * loads the bank and starts the tick thread. loadSounds must run before effects or setVolume are
 * used, because both read soundPlayers. Loop clips are built fresh for each playLoop, while effect
 * clips are built once per id and reused. Screen.volume serves as a shared slot: it is set to the
 * loop or effect volume just before each clip is created or has applyVolume called. hideNotify and
 * showNotify save and resume the current loop.
 */
package unnamed;

public final class SoundManager {

	private static SoundClip loopPlayer;
	/**
	 * A volume of 0 turns that channel off. playLoop and playEffect return at once, and stopEffect
	 * does nothing.
	 */
	private static int loopVolume = 30;
	private static SoundClip effectPlayer;
	private static int effectVolume = 30;

	/**
	 * soundIds lists effect ids in the same order as soundPlayers.
	 */
	private static int[] soundIds = null;
	private static SoundClip[] soundPlayers;// 声音播放器
	private static int savedSoundId = -1;
	private static int curSoundId = -1;// 当前播放的音乐文件Id

	private static ImageBank soundFile;// 音乐文件
	private static TickThread soundThread = null;

	public SoundManager() {
	}

	public static void hideNotify() {
		// The id is saved before stopLoop, because stopLoop resets curSoundId to -1.
		savedSoundId = curSoundId;
		new StringBuffer().append("hideNotify : curSoundFile = ").append(savedSoundId).toString();
		stopLoop();
		stopEffect();
	}

	public static void showNotify() {
		// If no loop was playing, the saved -1 fails playLoop's range check and nothing starts.
		playLoop(savedSoundId);
		new StringBuffer().append("showNotify : curLoopSound = ").append(
				savedSoundId).toString();
	}

	/**
	 * Type 0 always makes a new clip. Other types look the id up in soundIds and return null if it
	 * is absent, creating the clip only if its slot is still empty.
	 */
	private static SoundClip getSound(int id, int loopType) {
		if (loopType == 0) {
			// 循环
			return createPlayer(id, loopType);
		} else {
			// 音效
			int idx = -1;
			for (int i = 0; i < soundIds.length; i++) {
				if (soundIds[i] == id) {
					idx = i;
					break;

				}
			}
			if (idx == -1) {
				return null;
			}
			if (soundPlayers[idx] == null) {
				soundPlayers[idx] = createPlayer(id, loopType);
			}

			new StringBuffer().append("get sound:").append(idx).toString();
			Screen.volume = effectVolume;
			soundPlayers[idx].applyVolume();

			return soundPlayers[idx];
		}
	}

	private static SoundClip createPlayer(int id, int loopType) {
		SoundClip clip;
		try {
			clip = new SoundClip(soundFile.openFrameStream(id));
			Screen.volume = loopType == 0 ? loopVolume : effectVolume;
			// A clip whose play() fails is dropped, so callers must check for null.
			if (!clip.play()) {

				return null;

			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		return clip;
	}

	public static void playLoop(int id) {
		if (loopVolume == 0) {

			return;

		}
		if (id < 0 || id > 13) {

			return;
		}

		System.out.println(new StringBuffer().append("icur,id:").append(curSoundId)
				.append(",").append(id).toString());
		// Asking for the loop already playing leaves it running instead of restarting it.
		if (curSoundId == id) {

			return;

		}
		// The old loop's player is released before the new clip is built.
		stopLoop();
		try {
			loopPlayer = getSound(id, 0);
			if (loopPlayer != null) {
				loopPlayer.player.setLoopCount(10000);
				loopPlayer.player.start();
				curSoundId = id;
				System.out.println(new StringBuffer().append("icurSndId:")
						.append(curSoundId).toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void stopAll() {
		stopLoop();
		stopEffect();
	}

	/**
	 * Only the loop volume is clamped to 0..100. The effect field is written last, so stopEffect
	 * still sees the old value. For example, going from 30 to 0 does stop the current effect.
	 */
	public static void setVolume(int loopVolume, int effectVolume) {

		if (loopVolume < 0) {
			loopVolume = 0;
		}
		if (loopVolume > 100) {
			loopVolume = 100;
		}
		if (loopPlayer == null) {
			SoundManager.loopVolume = loopVolume;
		} else if ((SoundManager.loopVolume != 0) && (loopVolume == 0)) {
			SoundManager.loopVolume = loopVolume;
			stopLoop();
		} else {
			SoundManager.loopVolume = loopVolume;
			Screen.volume = loopVolume;
			loopPlayer.applyVolume();
		}
		if (effectVolume <= 0) {
			stopEffect();

		} else {
			for (int i = 0; i < soundPlayers.length; i++) {
				Screen.volume = effectVolume;
				if (soundPlayers[i] != null) soundPlayers[i].applyVolume();

			}
		}
		SoundManager.effectVolume = effectVolume;
	}

	private static void stopLoop() {
		if (loopPlayer != null) {
			try {
				SoundClip clip = loopPlayer;
				try {
					clip.buffer = null;
					clip.input = null;
					if (clip.player != null) {
						clip.player.stop();
						clip.player.deallocate();
						clip.player.close();
						clip.player = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} catch (Exception e) {

			}
			loopPlayer = null;
		}
		// This reset runs even when no loop exists, so showNotify after two hideNotify calls
		// restores nothing.
		curSoundId = -1;
	}

	public static void loadSounds(int[] ids) {
		soundIds = ids;
		soundPlayers = new SoundClip[soundIds.length];

		int oldVolume = Screen.volume;

		// A clip that throws leaves a null slot, which getSound later tries to create again.
		for (int i = 0; i < soundPlayers.length; i++) {
			try {
				Screen.volume = effectVolume;

				soundPlayers[i] = new SoundClip(soundFile.openFrameStream(soundIds[i]));
				soundPlayers[i].play();
			}

			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Restores the shared volume slot the loop above overwrote.
		Screen.volume = oldVolume;
	}

	public static void init() {
		soundFile = ImageBank.load("tsnd", 0);

		soundThread = new TickThread();
		soundThread.start();
	}

	/**
	 * Only hands the id to the tick thread and flags it. init must have started that thread first.
	 */
	public static void startBackground(int id) {
		soundThread.setValue(id);
		soundThread.pending = true;
	}

	protected static void playEffect(int id) {
		if (effectVolume == 0) {
			return;
		}

		if (id < 0 || id > 13) {
			return;
		}

		stopEffect();
		try {
			effectPlayer = getSound(id, 1);
			if (effectPlayer != null) {
				// Each effect stops the previous one and plays once.
				effectPlayer.player.setLoopCount(1);
				effectPlayer.player.start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void stopEffect() {
		if (effectVolume == 0) {
			return;
		}

		if (effectPlayer != null) {
			try {
				if (effectPlayer.player != null) {
					effectPlayer.player.stop();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			effectPlayer = null;
		}
	}

}
